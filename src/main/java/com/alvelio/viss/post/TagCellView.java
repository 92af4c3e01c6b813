/*
 * Shows one tag, or a post passed to setPostObject, as a tappable label with an optional row of
 * product thumbnails, and passes taps to an OnTagItemClickListener. onAttachedToWindow looks up
 * the child views and binds the data. After that, setTagObject and setPostObject rebind at once;
 * data set before attachment is kept and shown when the view attaches. loadTag shows or hides the
 * label, buy-now button and product row depending on whether the data has products or a buy URL.
 * loadProducts reuses existing product cells and adds new ones as needed. The showsPost flag, set
 * by the two setters, picks the label styling and which callback a label tap fires.
 */
package com.alvelio.viss.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.feed.FeedGridView;
import com.alvelio.viss.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagCellView extends RelativeLayout implements View.OnClickListener {
	/**
	 * The bound tag or post JSON; when null, loadTag hides every child view.
	 */
	JSONObject tag;
	ViewGroup productContainer;
	OnTagItemClickListener tagItemClickListener;
	View tagView;
	View buyNowView;
	ImageDownloader imageDownload;
	/**
	 * True after setPostObject and false after setTagObject; it switches the label styling and the
	 * label's click callback.
	 */
	private boolean showsPost;

	public interface OnTagItemClickListener {
		public void onTagItemSelect(JSONObject tag);

		public void onTagItemBuyNowClick(JSONObject tag);

		public void onTagItemProductClick(JSONObject product, JSONObject tag);

		public void onTagItemPostBuyNowClick();
	}

	/**
	 * The layout is inflated unattached and then added only when parent is non-null, so callers
	 * passing null must add the view themselves; the cast requires the layout's root to be a
	 * TagCellView.
	 */
	public static final TagCellView inflateInto(Context context, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View child = li.inflate(R.layout.tag_cell_view, parent, false);
		if (parent != null) {
			parent.addView(child);
		}
		return (TagCellView) child;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// productContainer also marks that the views are ready, because the setters call loadTag
		// only once it is non-null.
		productContainer = (ViewGroup) findViewById(R.id.productContainer);
		tagView = findViewById(R.id.imageButtonTag);
		tagView.setOnClickListener(this);
		buyNowView = findViewById(R.id.imageButtonBuyNow);
		buyNowView.setOnClickListener(this);
		loadTag();
	}

	@Deprecated
	public TagCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageDownload = new ImageDownloader(context);
		// Inside a layout editor preview, a built-in sample tag with one product is bound so the
		// layout renders with content.
		if (isInEditMode()) {
			try {
				setTagObject(new JSONObject("{'_id':'50e87e1829d6b32c0900004e','buy_now':{'url':'http://affiliate.example/scripts/click.php?a_aid=AFFILIATE_ID&a_cid=CAMPAIGN_ID&desturl=http%3A%2F%2Fwww.shop.example%2Findex.php%3Froute%3Dproduct%2Fproduct%26path%3D59_85%26product_id%3D59','dest_url':'http://www.shop.example/index.php?route=product/product&path=59_85&product_id=59'},'created_by':{'_id':'50e54c5f29d6b3dc2b000061','email':'user1@example.com','gender':'m','name':'Jane Doe','social_profile_pic':'http://www.site.example/images/sharing_user.png','profile_pic':'','badge':'','location':'HKG','location_code3':'HKG'},'created_time':1357413912,'info':{'tag_value':{'_id':'50e6882029d6b3b72b000046','name':'Jane Doe'},'position':{'rel_image_width':720,'rel_image_height':959,'pos_y':408,'pos_x':360},'tag_type':'user'},'status':'active','updated_time':1357413912,'products':[{'_id':'50ee95595c31db8d2c000016','product_id':'50ee95595c31db8d2c000015','images':{'source':{'width':151,'height':205,'url':'http://img.example/products/images_clips/50ee95595c31db8d2c000015/source.jpg?1357813080'},'thumb':{'width':100,'height':100,'url':'http://img.example/products/images_clips/50ee95595c31db8d2c000015/thumb.jpg?1357813080'},'medium':{'width':151,'height':205,'url':'http://img.example/products/images_clips/50ee95595c31db8d2c000015/medium.jpg?1357813080'},'large':{'width':151,'height':205,'url':'http://img.example/products/images_clips/50ee95595c31db8d2c000015/large.jpg?1357813080'}},'title':'Steve Madden Flight Combat Boot In Brown','link':'http://api.shopstyle.com/action/apiVisitRetailer?id=377454441&pid=uid4484-8618522-45','price':'HK$462'}]}"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnTagClickListener(OnTagItemClickListener listener) {
		tagItemClickListener = listener;
	}

	public void setTagObject(JSONObject o) {
		// Rebinding as a tag always clears post mode, even on a view that earlier showed a post.
		showsPost = false;
		tag = o;
		if (productContainer != null) {
			loadTag();
		}
	}

	private void loadTag() {
		if (tag == null) {
			// With no data, every direct child is hidden; the else branch makes them all visible
			// again before hiding parts selectively.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(View.GONE);
			}
		} else {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(View.VISIBLE);
			}
			JSONArray products = JPath.parse(tag, "products", new JSONArray());
			
			loadProducts(products);

			TextView tagTv = (TextView) tagView.findViewById(R.id.textViewTag);
			boolean hasInfo = tag.has("info");
			// Tags with an "info" object keep their label under info/tag_value/name, otherwise
			// under tag_value; the buy_now string is the fallback when neither path resolves.
			tagTv.setText(JPath.parse(tag, hasInfo ? "info/tag_value/name" : "tag_value",
					getContext().getString(R.string.buy_now)));
			boolean hasProducts = hasProduct();
			// A buy URL is looked for only when "info" exists, and an empty URL counts as none.
			boolean hasBuyURL = hasInfo ? !JPath.parse(tag, "buy_now/url", "").equals("") : false;
			ImageView tagTypeIv = (ImageView)tagView.findViewById(R.id.imageViewTagType);
			ImageView shoppingBagIv = (ImageView)tagView.findViewById(R.id.imageViewBuyProduct);
			if(showsPost)
			{
				tagTv.setTextColor(Color.WHITE);
				tagView.setBackgroundColor(getResources().getColor(R.color.buy_now_bg));
				tagTypeIv.setVisibility(View.GONE);
				shoppingBagIv.setVisibility(View.VISIBLE);
			}else
			{
				// Without products the label is black text on white with the "dark" icon; with
				// products it is white text on buy_now_bg with the "white" icon and the shopping
				// bag.
				tagTv.setTextColor(hasProducts ? Color.WHITE : Color.BLACK);
				tagTypeIv.setImageResource(Util.getTagIconResource(getContext(),
						JPath.parse(tag, hasInfo?"info/tag_type":"tag_type", ""), "l", hasProducts ?"white":"dark"));
				tagTypeIv.setVisibility(View.VISIBLE);
				tagView.setBackgroundColor(getResources().getColor(hasProducts ? R.color.buy_now_bg : android.R.color.white));
				shoppingBagIv.setVisibility(hasProducts ? View.VISIBLE : View.GONE);
			}
			productContainer.setVisibility(hasProducts ? View.VISIBLE : View.GONE);

			// The buy-now button appears only when there is a URL and no products, so products
			// take priority over the URL.
			buyNowView.setVisibility(hasBuyURL && !hasProducts ? View.VISIBLE : View.GONE);
		}
	}
	public void setPostObject(JSONObject postObject)
	{
		showsPost = true;
		tag = postObject;
		if (productContainer != null) {
			loadTag();
		}
	}
	private boolean hasProduct() {
		// Reads the current data on each call, so it reflects the latest setter call.
		return JPath.parse(tag, "products", new JSONArray()).length() != 0;
	}

	private FeedGridView createProductView() {
		FeedGridView gv = FeedGridView.inflateInto(getContext(), null);
		gv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index comes from the view tag set by configureProductView. The product is
				// looked up in the current tag at click time, so a reused cell reports the product
				// it currently shows. An index past the end yields an empty object and the tap is
				// ignored.
				int idx = (Integer) v.getTag();
				JSONObject product = JPath.parse(tag, String.format("products/[%d]", idx), new JSONObject());
				if (product.length() != 0) {
					onProductClick(product);
				}
			}
		});
		gv.findViewById(R.id.ImageViewBuyNow).setVisibility(View.GONE);
		((TextView) gv.findViewById(R.id.textViewName)).setGravity(Gravity.LEFT);
		return gv;
	}

	private void configureProductView(View productView, final int index, JSONArray products) {
		// The index is stored even when the cell is hidden, so the click handler always has an
		// Integer to read.
		productView.setTag(index);
		JSONObject product = products.optJSONObject(index);
		if (product != null) {
			productView.setVisibility(View.VISIBLE);
			TextView textViewName = (TextView) productView.findViewById(R.id.textViewName);
			// The price is shown in the name field.
			textViewName.setText(product.optString("price"));
			final ImageView iv = (ImageView) productView.findViewById(R.id.imageViewFeed);
			final String url = JPath.parse(product, "images/thumb/url", "");
			// The image view carries the thumbnail url, so a late download for an earlier binding
			// (the same index in other data) does not overwrite the current image.
			iv.setTag(url);
			imageDownload.download(url, new SimpleImageDownloader.ImageDownloaderAdapter() {
				@Override
				public void onImageDownloaded(Bitmap bm) {
					// skip if the view was rebound to another product meanwhile
					if (url.equals(iv.getTag())) {
						iv.setImageBitmap(bm);
					}
				}
			});
		} else {
			productView.setVisibility(View.GONE);
		}
	}

	private void loadProducts(JSONArray products) {
		// Cells are never removed, only hidden. For example, with 3 cells and 1 product, cell 0 is
		// reconfigured and cells 1 and 2 are hidden. With 1 cell and 3 products, cell 0 is reused
		// and two new cells are appended.
		int childCount = productContainer.getChildCount();
		int productCount = products == null ? 0 : products.length();
		for (int i = 0; i < Math.max(childCount, productCount); i++) {
			View productView = null;
			if (i < childCount) {
				if (i < productCount) {
					productView = productContainer.getChildAt(i);
				} else {
					productContainer.getChildAt(i).setVisibility(View.GONE);
					continue;
				}
			}
			if (productView == null) {
				productView = createProductView();
				float dimension = getResources().getDimension(R.dimen.product_image_dimension);
				// New cells are square, with the product_image_dimension resource rounded to whole
				// pixels for both width and height.
				productContainer.addView(productView, Math.round(dimension), Math.round(dimension));
			}
			configureProductView(productView, i, products);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == tagView) {
			// The label reacts only when there are no products. In post mode it fires
			// onTagItemPostBuyNowClick; otherwise it passes the tag to onTagItemSelect.
			if (!hasProduct() && tagItemClickListener != null) {
				if(showsPost)
					tagItemClickListener.onTagItemPostBuyNowClick();
				else
					tagItemClickListener.onTagItemSelect(tag);
			}
		} else if (v == buyNowView) {
			if (tagItemClickListener != null) {
				tagItemClickListener.onTagItemBuyNowClick(tag);
			}
		}
	}

	public void onProductClick(JSONObject product) {
		// Product cells call this too, pairing the tapped product with the whole bound tag.
		if (tagItemClickListener != null) {
			tagItemClickListener.onTagItemProductClick(product, tag);
		}
	}
}
