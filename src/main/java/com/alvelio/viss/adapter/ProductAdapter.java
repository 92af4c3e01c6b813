/*
 * Feeds a grid of product thumbnails. getView reuses row views through a ViewHolder kept in the
 * view's tag and resets each image to a placeholder. It then asks the shared Universal Image
 * Loader instance to fetch the thumbnail URL read from the product's JSON at images/thumb/url.
 */
package com.alvelio.viss.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.loader.LoaderHelper;
import com.alvelio.viss.product.model.Product;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

	private List<Product> products;
	private Context mContext;
	private LayoutInflater mInflater;
	ImageLoader mimageLoader = ImageLoader.getInstance();
	DisplayImageOptions options ;
	private LoaderHelper loaderHelper;

	public ProductAdapter(Context context, List<Product> products) {
		 
		this.mInflater = LayoutInflater.from(context);
		mContext = context;
		this.products = products;
		// The item_default drawable covers loading, an empty URI and failure. Images are cached in
		// memory and on disk, and RGB_565 uses 2 bytes per pixel instead of the 4 that ARGB_8888
		// needs.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.item_default)
                .showImageForEmptyUri(R.drawable.item_default).showImageOnFail(R.drawable.item_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

	}

	@Override
	public int getCount() {
		
		return products == null ? 0 : products.size();
	}

	@Override
	public Object getItem(int position) {

		// A null list gives null, but an index outside a non-null list still throws.
		return products == null ? null : products.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.product_grid_list_item,
					null);
			holder = new ViewHolder();
			holder.product_thumbnail = (ImageView) convertView
					.findViewById(R.id.product_thumbnail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset before loading so a recycled view does not keep the previous product's image while
		// the new one arrives.
		holder.product_thumbnail.setImageResource(R.drawable.item_default);
		holder.product_thumbnail.setTag(position);
		Product product = products.get(position);
		// A null product keeps the placeholder.
		if (product != null) {
			String url = JPath.parse(product.getJSONObject(), "images/thumb/url", "");
			mimageLoader.displayImage(url, holder.product_thumbnail, options);
			

		}

		return convertView;

	}

	private class ViewHolder {

		ImageView product_thumbnail;
	}
}
