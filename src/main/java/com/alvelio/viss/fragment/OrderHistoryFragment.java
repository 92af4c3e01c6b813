/*
 * Lists the user's orders in a ListFragment whose adapter shows a single load-more row until the
 * orders arrive. The adapter implements the LoadMoreAdapterViewHelper's LoadMoreListAdapter
 * interface: while orders is null it reports one load-more row, and performLoadMore fetches
 * Order.getMyOrders, stores the result and refreshes. Tapping an order adds its position to
 * expandedRow, which reveals that row's detail section and disables further clicks on it. Tapping
 * a product image flattens every order's products into one JSON array, saves it under the class
 * name and opens a product viewer at the clicked order's first product.
 */
package com.alvelio.viss.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.commons.AdapterViewUtil;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.product.model.Order;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.product.view.ProductInfoView;
import com.alvelio.viss.util.LoadMoreAdapterViewHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends ListFragment implements
		ProductInfoView.OnImageClickListener {

	OrderHistoryAdapter listAdapter = new OrderHistoryAdapter();
	/**
	 * Null until the first non-null fetch result; null is what makes the adapter show the single
	 * load-more row.
	 */
	List<Order> orders;
	/**
	 * Positions of expanded rows; this code only adds to it, so a row stays expanded once tapped.
	 */
	private Set<Integer> expandedRow = new HashSet<Integer>();

	private class OrderHistoryAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener,
			LoadMoreAdapterViewHelper.LoadMoreListAdapter {
		private final int ItemViewTypeLoadMore = 0;
		private final int ItemViewTypeOrder = 1;
		private LoadMoreAdapterViewHelper loadMoreHelper;

		private OrderHistoryAdapter() {
			loadMoreHelper = new LoadMoreAdapterViewHelper(this);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The load-more type applies only to position 0 while orders is null; every other row
			// is an order.
			return orders == null && position == 0 ? ItemViewTypeLoadMore
					: ItemViewTypeOrder;
		}

		@Override
		public int getCount() {
			// One load-more row while orders is null; an empty fetched list gives zero rows and no
			// load-more row.
			return orders == null ? 1 : orders.size();
		}

		@Override
		public Order getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			if (type == ItemViewTypeLoadMore) {
				view = loadMoreHelper.getLoadMoreView(parent.getContext(),
						convertView);
			} else if (type == ItemViewTypeOrder) {
				// The listener and transparent spinner background are set only when a row view is
				// inflated; recycled views keep them, and every order field below is rebound on
				// each call.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.order_info_view, null);
					ProductInfoView productView = (ProductInfoView) convertView
							.findViewById(R.id.ProductInfoView1);
					productView.setOnImageClickListener(
							OrderHistoryFragment.this);
					convertView.findViewById(R.id.SpinnerInventory)
							.setBackgroundColor(Color.TRANSPARENT);
				}

				Order order = getItem(position);

				TextView textView = (TextView) convertView
						.findViewById(R.id.textViewOrderNumber);
				textView.setText(getString(R.string.order_id) + " "
						+ order.getOrderNumber());

				ProductInfoView productView = (ProductInfoView) convertView
						.findViewById(R.id.ProductInfoView1);
				productView.setOrder(order);

				textView = (TextView) convertView
						.findViewById(R.id.textViewStatus);
				textView.setText(order.getStatus());

				textView = (TextView) convertView
						.findViewById(R.id.TextViewOrderTime);
				textView.setText(order.getOrderTime());

				String paymentMethod = order.getPaymentMethod();
				// "cod" in any letter case shows the cash-on-delivery label; any other value,
				// including null, shows the credit-card label.
				if ("cod".equalsIgnoreCase(paymentMethod)) {
					paymentMethod = getString(R.string.cash_on_delivery);
				} else {
					paymentMethod = getString(R.string.credit_card);
				}
				textView = (TextView) convertView
						.findViewById(R.id.TextViewPaymentMethod);
				textView.setText(paymentMethod);

				textView = (TextView) convertView
						.findViewById(R.id.textViewDetail);
				textView.setText(getOrderDetailText(order));

				// Expanded rows hide the detail icon but keep its space (INVISIBLE) and show the
				// OrderDetail block; collapsed rows remove that block entirely (GONE).
				convertView.findViewById(R.id.imageViewDetail).setVisibility(
						isRowExpanded(position) ? View.INVISIBLE : View.VISIBLE);
				convertView.findViewById(R.id.OrderDetail).setVisibility(
						isRowExpanded(position) ? View.VISIBLE : View.GONE);

				view = convertView;
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// The load-more row and rows already expanded are disabled, so only collapsed order
			// rows react to clicks.
			return getItemViewType(position) != ItemViewTypeLoadMore && !isRowExpanded(position);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			expandRow(position);
		}

		@Override
		public void performLoadMore() {
			Order.getMyOrders(new Order.OrderListCallback() {
				@Override
				public void onComplete(List<Order> orders, JSONResult result,
						JSONRequest request) {
					// The parameter shadows the field; a null result leaves the field null, so the
					// load-more row stays.
					if (orders != null) {
						OrderHistoryFragment.this.orders = orders;
						listAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public boolean isLoadMoreRow(int position) {
			return orders == null && position == 0;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The profile_follow_fragment layout is reused, with its title set to the order list text.
		View view = inflater.inflate(R.layout.profile_follow_fragment, null);
		TextView textView = (TextView) view.findViewById(R.id.textViewTitle);
		textView.setText(R.string.order_list);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is attached here, once the list view exists, and also serves as its click
		// listener.
		setListAdapter(listAdapter);
		getListView().setOnItemClickListener(listAdapter);
	}

	private String getOrderDetailText(Order order) {
		// Builds "first last", a newline and the email, then adds the phone and the address on
		// their own lines only when present; the phone must not be null, since its length is read.
		StringBuilder sb = new StringBuilder(String.format("%s %s\n%s",
				order.getFirstname(), order.getLastname(), order.getEmail()));
		if (order.getPhone().length() != 0) {
			sb.append(String.format("\n%s", order.getPhone()));
		}
		if (order.getAddress() != null) {
			sb.append(String.format("\n%s",
					order.getAddress().getSingleLineText()));
		}
		return sb.toString();
	}

	private boolean isRowExpanded(int pos) {
		return expandedRow.contains(pos);
	}

	private void expandRow(int pos) {
		expandedRow.add(pos);
		// Only the tapped row is redrawn, from pos to pos, instead of the whole list.
		AdapterViewUtil.updateRow(getListView(), pos, pos);
	}

	@Override
	public void onImageClick(Product product, Order container) {
		if (container != null) {
			JSONArray jsonArray = new JSONArray();
			int index = 0;
			// The index is the array length when the clicked order is reached (matched by
			// reference), e.g. orders with 2 and 3 products and a click on the second give index
			// 2.
			for (Order order : orders) {
				if (order == container) index = jsonArray.length();
				ArrayList<Product> products = order.getProducts();
				if (products.size() != 0) {
					for (Product product1 : products) {
						JSONObject jsonObject = product1.getJSONObject();
						try {
							// Each product's "product_id" is copied into "id" in the product's
							// JSON object before it is added to the array.
							jsonObject.put("id",
									jsonObject.optString("product_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsonArray.put(jsonObject);
					}
				}
			}
			if (jsonArray.length() > 0) {
				// The class name is both the save key and the key passed to showProducts. The
				// index passed is that of the clicked order's first product in the array.
				String name = getClass().getName();
				Product.save(name, jsonArray);
				RouteHelper.getInstance().showProducts(getActivity(), name,
						index);
			}
		}
	}
}
