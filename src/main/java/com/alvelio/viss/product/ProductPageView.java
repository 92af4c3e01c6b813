/*
 * Shows one product in a scrolling page. The JSON handed to inflateInto carries an id, which
 * loadProduct uses to request the full Product. On success, loadProductDetail fills the image
 * pager, title, price, source, HTML description, inventory-name keywords and the buy and wishlist
 * buttons. Child views are looked up in onAttachedToWindow, which sets the attached flag that the
 * asynchronous product and image callbacks check before touching views; onDetachedFromWindow
 * clears that flag and drops the pager adapter. The host calls onPageAttached to draw details that
 * arrived earlier and to size the pager, and receives buy and close taps through a ProductAdapter.
 */
package com.alvelio.viss.product;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.LinePageIndicator;
import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.login.LoginActivity;
import com.alvelio.viss.product.model.Box;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.view.KeywordFlowLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPageView extends ScrollView implements View.OnClickListener {
    /**
     * Host callbacks. The buy button becomes visible only in loadProductDetail, which needs a
     * product, so onCheckout receives the loaded product.
     */
    public interface ProductAdapter {
        public void onCheckout(Product product);
        public void onProductClose();
    }

    /**
     * Null until the request started in loadProduct succeeds; getCount, getProduct and
     * getProductId all branch on it.
     */
    Product product;
    /**
     * The JSON given to inflateInto; loadProduct may overwrite its "_id" with the value of
     * "product_id".
     */
    JSONObject json;
    ViewPager viewPager;
    /**
     * Built at field init for the first attach, and rebuilt in onAttachedToWindow after
     * onDetachedFromWindow has set it to null.
     */
    ProductPagerAdapter pagerAdapter = new ProductPagerAdapter();
    LinePageIndicator pageIndicator;
    ImageButton buyNowBtn, wishlistIb, closeIb;
    TextView titleTv, priceTv, sourceTv;
    WebView descriptionWebView;
    KeywordFlowLayout styleFl;
    private ProductAdapter adapter;
    /**
     * True from the end of onAttachedToWindow (outside edit mode) until onDetachedFromWindow; read
     * through isAdded.
     */
    boolean attached = false;
    LinearLayout imageContainer;
    /**
     * Field initializers run after the ScrollView constructor, so getContext() already returns the
     * view's context here.
     */
    ImageDownloader imageDownloader = new ImageDownloader(getContext());

    /**
     * The layout root must be a ProductPageView for the casts to hold. The view is inflated
     * without attaching, then added to parent only when one is given; with a null parent the
     * caller must add it.
     */
    public static ProductPageView inflateInto(Context context, ViewGroup parent, JSONObject productJSON) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.product_page_view, parent, false);
        ((ProductPageView) view).setJSONObject(productJSON);
        if (parent != null)
            parent.addView(view);
        return (ProductPageView) view;
    }

    public ProductPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setJSONObject(JSONObject json) {
        this.json = json;
        loadProduct();
    }

    /**
     * While the request is pending or has failed, returns a Product built straight from the
     * inflate JSON; that fallback is built anew on each call and never stored.
     */
    public Product getProduct() {
        return (product != null) ? product : new Product(json);
    }

    /**
     * Does nothing without an id. When "product_id" is present it replaces "_id", so both the
     * request and the analytics event use it; e.g. {"product_id":"p1","_id":"x"} requests "p1".
     */
    private void loadProduct() {
        if (json != null && (json.has("_id") || json.has("product_id"))) {
            if (json.has("product_id")) {
                try {
                    json.put("_id", json.optString("product_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The product is stored even when the view is detached, so onPageAttached can draw it
            // later; views are touched only while attached.
            Product.requestProduct(json.optString("_id"), new Product.ProductCallback() {
                @Override
                public void onComplete(Product product, JSONResult result, JSONRequest request) {
                    if (!result.hasError()) {
                        if (product != null) {
                            ProductPageView.this.product = product;
                            if (isAdded()) {
                                loadProductDetail();
                                ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
                                sv.setVisibility(View.VISIBLE);
                                // Resets the scroll position to the top for the newly filled
                                // content.
                                sv.fullScroll(ScrollView.FOCUS_UP);
                            }
                        } else {
                            // A response without an error but also without a product is reported
                            // the same way as a failed request.
                            onProductLoadFailed();
                        }
                    } else {
                        onProductLoadFailed();
                    }
                }
            });
            // Logged as soon as the request is issued, whether or not it later succeeds.
            Analytics.trackCriticalEvent("Product View", "Id", json.optString("_id"));
        }
    }

    /**
     * The toast appears whether or not the view is attached.
     */
    private void onProductLoadFailed() {
        Toast.makeText(getContext(), R.string.error_product_load_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * pagerAdapter stays null until onAttachedToWindow makes a new one. Clearing attached makes
     * pending product and image callbacks skip their view work.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        viewPager.setAdapter(null);
        pagerAdapter = null;
        attached = false;
    }

    /**
     * With no adapter set, buy and close taps do nothing.
     */
    public void setAdapter(ProductAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Reports the attached flag kept by this class, not the view's own window state.
     */
    private boolean isAdded() {
        return attached;
    }

    /**
     * Child views are looked up on every attach, so those fields stay null until the first one. In
     * edit mode (layout preview) nothing is wired and attached stays false.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            viewPager = (ViewPager) findViewById(R.id.ViewPager);
            if (pagerAdapter == null) pagerAdapter = new ProductPagerAdapter();
            viewPager.setAdapter(pagerAdapter);

            pageIndicator = (LinePageIndicator) findViewById(R.id.linePageIndicator);
            pageIndicator.setViewPager(viewPager);
            // Page events are registered on the indicator, which takes over the pager after
            // setViewPager and forwards them.
            pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Once a swipe has moved the page more than 10 px, the scrollView group and
                    // its ancestors stop intercepting the gesture, so vertical scrolling cannot
                    // take over a horizontal swipe; an offset of 4 px keeps interception, 11 px
                    // ends it.
                    if (Math.abs(positionOffsetPixels) > 10)
                        ((ViewGroup) findViewById(R.id.scrollView)).requestDisallowInterceptTouchEvent(true);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            buyNowBtn = (ImageButton) findViewById(R.id.imageButtonBuyNow);
            buyNowBtn.setOnClickListener(this);
            // Buy and wishlist stay hidden until loadProductDetail has the data they need.
            buyNowBtn.setVisibility(View.INVISIBLE);

            wishlistIb = (ImageButton) findViewById(R.id.imageButtonWishlist);
            wishlistIb.setOnClickListener(this);
            wishlistIb.setVisibility(View.INVISIBLE);

            closeIb = (ImageButton) findViewById(R.id.imageButtonClose);
            closeIb.setOnClickListener(this);

            titleTv = (TextView) findViewById(R.id.textViewTitle);
            priceTv = (TextView) findViewById(R.id.textViewPrice);

            descriptionWebView = (WebView) findViewById(R.id.webViewDescription);
            // Routes link taps out of the description WebView.
            descriptionWebView.setWebViewClient(new BlankWebViewClient());

            WebSettings settings = descriptionWebView.getSettings();
            // Lets the description page zoom out to fit the WebView's width.
            settings.setLoadWithOverviewMode(true);
            sourceTv = (TextView) findViewById(R.id.textViewSource);
            styleFl = (KeywordFlowLayout) findViewById(R.id.StyleKeywords);
            // Visible right away only if a product had already loaded before this attach.
            setVisibility((product == null) ? View.INVISIBLE : View.VISIBLE);
            // Set last, so callbacks that see attached as true find every view field assigned.
            attached = true;
        }
    }

    /**
     * Needs a prior attach, since viewPager is set in onAttachedToWindow. The pager's height is
     * set to the display width so images sit in a square; e.g. a 1080 px wide display gives a 1080
     * px tall pager.
     */
    public void onPageAttached() {
        if (product != null)
            loadProductDetail();
        int width = (int) DisplayUtil.getDisplayWidth(getContext());
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        params.height = width;
        viewPager.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Repeats the square sizing, since a rotation changes the display width.
        int width = (int) DisplayUtil.getDisplayWidth(getContext());
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        params.height = width;
        viewPager.setLayoutParams(params);
    }

    /**
     * Needs a loaded product and the view fields from onAttachedToWindow; its callers check
     * product, and the request callback also checks attachment.
     */
    void loadProductDetail() {

        // Makes the pager query getCount again, which returned 0 while product was null.
        pagerAdapter.notifyDataSetChanged();
        titleTv.setText(product.getTitle());
        priceTv.setText(product.getPriceText());
        sourceTv.setText(getContext().getString(R.string.product_source, product.getSource()));

        loadDescriptionWebView();

        // populate style keywords
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < product.getInventories().length(); i++) {
            // A missing name becomes "", so the list always has one entry per inventory.
            String name = JPath.parse(product.getInventories(), String.format("[%d]/name", i), "");
            names.add(name);
        }
        // hide flow layout if it does not provide valuable information
        if (names.size() == 1 && names.get(0).trim().length() == 0) {
            findViewById(R.id.StyleContainer).setVisibility(View.GONE);
        } else {
            // Any other list arrives here, including an empty list when there are no inventories
            // and a list of several blank names.
            styleFl.setKeywords(names);
        }

        wishlistIb.setVisibility(View.VISIBLE);
        wishlistIb.setSelected(product.isAddedToWishlist());
        // change buy button to reserve if cod is the first payment method of every shipping method
        boolean reserveOnly = false;
        JSONArray shippings = product.getShippingMethod();
        // With no shipping methods the label stays buy now. Otherwise every method's first payment
        // must be "cod", case ignored; e.g. payments [cod, card] and [COD] give reserve, but a
        // method with [card, cod] or no payments turns it back to buy now.
        if (shippings.length() > 0) {
            reserveOnly = true;
            for (int i = 0; i < shippings.length(); i++) {
                JSONArray payments = product.getPaymentMethods(i);
                if (!(payments.length() > 0 && "cod".equalsIgnoreCase(payments.optString(0)))) {
                    reserveOnly = false;
                }
            }
        }

        ((TextView) findViewById(R.id.textViewBuyNow)).setText(reserveOnly ? R.string.reserve
                : R.string.buy_now);
        buyNowBtn.setVisibility(View.VISIBLE);

    }

    /**
     * The WebView is detached, loaded, then re-added with a reload 500 ms later. The delay is posted
     * on this view, since a detached WebView runs nothing posted to it. If this view detaches within
     * those 500 ms, the WebView is re-added without the reload. A second load within those 500 ms
     * finds the WebView still out, and the first load's re-add brings it back.
     */
    private void loadDescriptionWebView() {
        final ViewGroup vg = (ViewGroup) descriptionWebView.getParent();
        // The parent is captured before removal so the delayed runnable can put the WebView back;
        // a WebView that had no parent is loaded but never added anywhere.
        if (vg != null) vg.removeView(descriptionWebView);
        // loadData takes the HTML string itself, with no base URL.
        descriptionWebView.loadData(product.getDescription(), "text/html; charset=utf-8", "UTF-8");
        // re-attach the web view after a short delay
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    descriptionWebView.reload();
                }
                // addView without an index appends, so the WebView ends up after vg's other
                // children.
                if (vg != null) vg.addView(descriptionWebView);
            }
        }, 500);
    }

    /**
     * Reads the "_id" key from the loaded product if there is one, otherwise from the JSON given to
     * inflateInto.
     */
    private String getProductId() {
        return (product != null) ? product.getJSONObject().optString("_id") : json
                .optString("_id");
    }

    @Override
    public void onClick(View v) {
        if (v == buyNowBtn) {
            onBuyNowButtonClicked(v);
        } else if (v == wishlistIb) {
            // Without an account the tap only opens login; the wishlist state is unchanged.
            if (!AccountManager.getInstance().hasAccount()) {
                getContext().startActivity(new Intent(getContext(), LoginActivity.class));
            } else {
                // The icon and toast change at once; with a null callback, the result of
                // requestAddWishlist is not reported back here.
                boolean addOrRemove = !wishlistIb.isSelected();
                // getProductId also works before the product has loaded, by falling back to the
                // inflate JSON.
                Box.requestAddWishlist(getProductId(), addOrRemove, null);
                wishlistIb.setSelected(addOrRemove);
                Toast.makeText(
                        getContext(),
                        (addOrRemove) ? R.string.post_added_closet_toast_message
                                : R.string.post_removed_closet_toast_message,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == closeIb) {
            if (adapter != null)
                adapter.onProductClose();
        }
    }

    private void onBuyNowButtonClicked(View v) {
        if (adapter != null)
            adapter.onCheckout(product);
    }

    /**
     * Returns true for every URL, so the WebView always stays on the loaded description.
     */
    class BlankWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // open valid links outside of the web view
            try {
                // Built only to test the string; a string with no protocol, or one Java has no
                // handler for, throws and the tap is dropped.
                new URL(url);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException ex) {
                // If no app can open the link, the tap is dropped.
                ex.printStackTrace();
            }
            return true;
        }
    }

    /**
     * One page per media entry. Each page is a FrameLayout holding the image and, for video
     * entries, a play button over it.
     */
    private class ProductPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // 0 before the product loads, so the pager starts empty until notifyDataSetChanged.
            return (product == null) ? 0 : product.getMedia().length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page frame itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            int imageMargin = DisplayUtil.dipToPx(container.getContext(), 50);
            final ImageView iv = new ImageView(container.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
            params.gravity = Gravity.LEFT;
            iv.setLayoutParams(params);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            JSONObject media = product.getMedia().optJSONObject(position);

            // prefer the youtube thumbnail over the large image
            String imagePath = JPath.parse(media, "youtube/images/thumb/url", "");
            if ("".equals(imagePath)) {
                imagePath = JPath.parse(media, "images/large/url", "");
            }

            imageDownloader.download(imagePath, new SimpleImageDownloader.ImageDownloaderAdapter() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    // The bitmap is set only if the view is still attached when the download
                    // returns; otherwise the page stays blank.
                    if (isAdded())
                        iv.setImageBitmap(bitmap);
                }
            });
            FrameLayout frame = new FrameLayout(container.getContext());
            frame.addView(iv);

            final String youtubeId = JPath.parse(product.getMedia().optJSONObject(position),
                    "youtube/id", "");
            // Only entries with a video id get the play button, with the same margins so it covers
            // the image area.
            if (!"".equals(youtubeId)) {

                ImageButton ib = new ImageButton(container.getContext());
                ib.setImageResource(R.drawable.ui__listitem_playicon);
                FrameLayout.LayoutParams ibParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
                ibParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
                frame.addView(ib, ibParams);
                ib.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the video with ACTION_VIEW, then logs the video and product ids.
                        getContext()
                                .startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("http://www.youtube.com/watch?v="
                                                        + youtubeId)));
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("Video_ID", youtubeId);
                        params.put("Product_ID", product.getJSONObject().optString("_id"));
                        Analytics.logEvent("Youtube_Play", params, false);
                    }
                });
            }
            container.addView(frame);
            return frame;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

    }

}
