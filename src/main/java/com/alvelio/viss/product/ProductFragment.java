/*
 * Shows a list of products as swipeable pages and decides what the buy action on a page does. Each
 * page is a ProductPageView built from one JSON object in the array, with this fragment as its
 * adapter. Page clicks therefore land in onCheckout and onProductClose here and are passed on to
 * the outer adapter when one is set. The array and starting page are set before the fragment is
 * added and are saved as a JSON string and an index across recreation. curPos keeps the last page
 * across view teardown.
 */
package com.alvelio.viss.product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.Analytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ProductFragment extends Fragment implements ProductPageView.ProductAdapter {
    private static final String KEY_PRODUCTS = "products";
    private static final String KEY_POSITION = "position";

    /**
     * Outer receiver of checkout and close; null until setAdapter is called, and while null those
     * actions are dropped.
     */
    private ProductPageView.ProductAdapter adapter = null;

    ViewPager pager;
    ProductPagerAdapter pagerAdapter;
    private JSONArray products = null;
    private int curPos = 0;
    private String merchantId = null;

    public ProductFragment() {

    }

    public void setAdapter(ProductPageView.ProductAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckout(Product product) {
        // optString gives an empty string when there is no link, so an empty link means there is
        // no affiliate route.
        final String link = product.getJSONObject().optString("link");
        boolean hasAffiliate = link.length() != 0;

        boolean hasInventories = false;
        JSONArray inventories = product.getInventories();
        // Stops at the first inventory with a non-zero quantity; missing quantities count as 0.
        // For quantities [0, 3] index 0 is skipped and the flag is set at index 1.
        for (int i = 0; i < inventories.length(); ++i) {
            int quantity = JPath.parse(inventories, String.format("[%d]/quantity", i), 0);
            if (quantity != 0) {
                hasInventories = true;
                break;
            }
        }

        boolean hasShipping = product.getShippingMethod().length() != 0;

        String result;
        boolean isAffiliate = false;

        // In-app checkout needs both stock and shipping. Failing that, an affiliate link opens in
        // the browser even when out of stock. With no link, no stock reports out of stock and
        // stock without shipping reports unavailable: quantity 5, no shipping method and no link
        // gives Unavailable.
        if (hasInventories && hasShipping) {
            if (adapter != null) {
                adapter.onCheckout(product);
            }
            result = "Checkout";
        } else if (hasAffiliate) {
            isAffiliate = true;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            result = "Affiliate";
        } else if (!hasInventories) {
            Toast.makeText(getActivity(), R.string.message_out_of_stock, Toast.LENGTH_LONG).show();
            result = "Out of stock";
        } else {
            Toast.makeText(getActivity(), R.string.message_product_unavailable, Toast.LENGTH_LONG).show();
            result = "Unavailable";
        }

        // Every outcome is tracked under the same event; the link and the merchant are added only
        // when they apply.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ID", product.getId());
        params.put("Result", result);
        params.put("Has Inventories", hasInventories);
        params.put("Has Shipping", hasShipping);
        if (isAffiliate) params.put("Affiliate URL", link);
        if (merchantId != null) params.put("Merchant", merchantId);

        Analytics.trackCriticalEvent("Product BuyNow Click", params);
    }

    @Override
    public void onProductClose() {
        if (adapter != null) {
            adapter.onProductClose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state replaces whatever setProducts supplied, since the activity does not call
        // it again on recreation.
        if (savedInstanceState != null) {
            try {
                products = new JSONArray(savedInstanceState.getString(KEY_PRODUCTS));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            curPos = savedInstanceState.getInt(KEY_POSITION);
        }

        // One adapter lives for the fragment's whole life and is reattached each time the view is
        // rebuilt.
        pagerAdapter = new ProductPagerAdapter();
    }

    public void setProducts(JSONArray products, int position) {
        this.products = products;
        curPos = position;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_POSITION, curPos);
        if (products != null) {
            outState.putString(KEY_PRODUCTS, products.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = (ViewPager)inflater.inflate(R.layout.product_fragment, container, false);
        return pager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The page is set after the adapter so the pager has pages to select from.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(curPos);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving the page before detaching lets onActivityCreated return to it when the view is
        // rebuilt.
        curPos = pager.getCurrentItem();
        pager.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pagerAdapter = null;
    }

    public void setMerchantId(String merchant) {
        this.merchantId = merchant;
    }

    private class ProductPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return products == null ? 0 : products.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is what matches
            // a view to its page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // optJSONObject yields null for a position outside the array or an entry that is not
            // an object, and the page view receives that null as it is.
            JSONObject productJSON = products.optJSONObject(position);

            ProductPageView pageView = ProductPageView.inflateInto(container.getContext(), container, productJSON);
            pageView.setAdapter(ProductFragment.this);
            pageView.onPageAttached();
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned as the page's key.
            container.removeView((View)object);
        }
    }
}
