/*
 * Shows either one product or the first item of an order: image, title, source, price, featured
 * badge and an inventory spinner. setProduct and setOrder each store their model, clear the other,
 * and fill the views only after onAttachedToWindow has looked them up. onAttachedToWindow then
 * replays whichever model was stored. The inner adapter reads the same product and order fields,
 * so the spinner's entries follow the current mode. Spinner selections and image clicks go to
 * optional listeners.
 */
package com.alvelio.viss.product.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.product.model.Order;
import com.alvelio.viss.product.model.Product;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductInfoView extends RelativeLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	ImageView productIv;
	TextView titleTv;
	TextView sourceTv;
	TextView priceTv;
	Spinner inventorySpinner;

	ImageView featuredIv;
	Product product;
	Order order;

	/**
	 * Set once the child views have been looked up; until then setProduct and setOrder only store
	 * their argument.
	 */
	boolean initialized = false;
	ImageDownloader downloader = new ImageDownloader(getContext());
	private OnInventorySelectListener inventoryListener;
	private OnImageClickListener imageListener;
	/**
	 * Reads the outer product and order fields on every call, so it needs no refresh when the mode
	 * changes.
	 */
	InventoryArrayAdapter inventoryAdapter = new InventoryArrayAdapter();
	
	public ProductInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.product_info_view, this);
	}

	/**
	 * Stores the listener that onItemSelected notifies with the chosen spinner position.
	 */
	public void setAdapter(OnInventorySelectListener adapter) {
		inventoryListener = adapter;
	}

	public void setOnImageClickListener(OnImageClickListener listener) {
		imageListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		productIv = (ImageView) findViewById(R.id.imageViewProduct);
		productIv.setOnClickListener(this);

		titleTv = (TextView) findViewById(R.id.textViewTitle);
		sourceTv = (TextView) findViewById(R.id.textViewSource);
		priceTv = (TextView) findViewById(R.id.textViewPrice);
		inventorySpinner = (Spinner) findViewById(R.id.SpinnerInventory);
		inventorySpinner.setOnItemSelectedListener(this);

		featuredIv = (ImageView) findViewById(R.id.imageViewFeatured);

		initialized = true;

		// A model set before attachment is applied now; the setters keep at most one of product
		// and order non-null.
		if (product != null) {
			setProduct(product);
		}
		else if (order != null) {
			setOrder(order);
		}
	}

	public void setProduct(Product product) {
		this.product = product;
		order = null;

		if (initialized) {
			loadProduct(product);
			loadTransactionData(product);

			// A single entry with a blank name, such as one inventory named "" or "  ", hides the
			// spinner instead of showing an empty choice.
			if (inventoryAdapter.getCount() == 1 && inventoryAdapter.getItem(0).trim().length() == 0) {
				inventorySpinner.setVisibility(View.INVISIBLE);
			}
			else {
				// In product mode the spinner accepts taps so an inventory can be picked.
				inventorySpinner.setClickable(true);
				inventorySpinner.setAdapter(inventoryAdapter);
			}
		}
	}

	public void setOrder(Order order) {
		this.product = null;
		this.order = order;

		if (initialized) {
			// Only the first product of the order is shown; an order with no products leaves the
			// views as they were.
			ArrayList<Product> products = order.getProducts();

			if (products.size() != 0) {
				Product product = products.get(0);

				// The price comes from the order's own line item, while title, image, source and
				// featured flag come from its nested product_data object, defaulting to an empty
				// object when absent.
				loadTransactionData(product);
				loadProduct(new Product(JPath.parse(product.getJSONObject(), "product_data", new JSONObject())));

				if (inventoryAdapter.getCount() == 1 && inventoryAdapter.getItem(0).trim().length() == 0) {
					inventorySpinner.setVisibility(View.INVISIBLE);
				}
				else {
					// In order mode the adapter has one entry, the first item's
					// product_inventory_name, and the spinner is made non-clickable so it only
					// displays it.
					inventorySpinner.setClickable(false);
					inventorySpinner.setAdapter(inventoryAdapter);
					// A reused order row may have hidden it for an earlier order.
					inventorySpinner.setVisibility(View.VISIBLE);
				}

				// Runs after loadProduct so it overrides the featured badge that call set from
				// product_data.
				featuredIv.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void loadProduct(Product product) {
		// Clears the previous bitmap so an old image is not shown while the new one loads;
		// cancelling pending downloads keeps an earlier request from landing on this view later.
		productIv.setImageBitmap(null);

		// Takes the thumbnail URL of the first media entry, or an empty string when any step of
		// that path is missing.
		String imagePath = JPath.parse(product.getMedia(), "[0]/images/thumb/url", "");

		downloader.cancelAllDownload();
		downloader.download(imagePath, new SimpleImageDownloader.ImageDownloaderAdapter() {

			@Override
			public void onImageDownloaded(Bitmap bitmap) {
				productIv.setImageBitmap(bitmap);
			}
		});

		titleTv.setText(product.getTitle());
		sourceTv.setText(getContext().getString(R.string.product_source, product.getSource()));

		featuredIv.setVisibility(product.isFeatured() ? View.VISIBLE : View.INVISIBLE);
	}

	private void loadTransactionData(Product product) {
		priceTv.setText(product.getPriceText());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (inventoryListener != null) {
			inventoryListener.onInventorySelect(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	@Override
	public void onClick(View v) {
		// Both models are passed; the setters leave one of them null, and both are null if neither
		// setter has run.
		if (v == productIv) {
			if (imageListener != null) {
				imageListener.onImageClick(product, order);
			}
		}
	}

	private class InventoryArrayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Without a product the view is in order mode and shows exactly one entry.
			return product != null ? product.getInventories().length() : 1;
		}

		@Override
		public String getItem(int position) {
			String name;

			if (product != null) {
				// optString gives an empty string when an inventory entry has no name, which the
				// blank-name check in the setters relies on.
				name = product.getInventories().optJSONObject(position).optString("name");
			}
			else {
				ArrayList<Product> products = order.getProducts();
				name = products.size() == 0 ? "" : products.get(0).getJSONObject().optString("product_inventory_name");
			}

			return name;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent from the platform's simple spinner layout; a reused
				// convertView only has its text reset.
				convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
			}

			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(getItem(position));

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Same reuse pattern as getView, using the platform's drop-down row layout.
				convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			}

			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(getItem(position));

			return convertView;
		}
	}

	public interface OnInventorySelectListener {
		public void onInventorySelect(int position);
	}

	public interface OnImageClickListener {
		public void onImageClick(Product product, Order order);
	}
}
