/*
 * Holds one checkout order as a JSONObject, with typed accessors over its customer, shipping,
 * payment, product and total fields. create posts an order, with an optional card, to the "orders"
 * service object and hands the reply to OrderCallback. getMyOrders lists the signed-in user's
 * orders through OrderListCallback. Shipping fields are stored flat on the order and are converted
 * to and from Address by getAddress and setAddress. getProducts and getOrderTime read nested data
 * through JPath with empty defaults.
 */
package com.alvelio.viss.product.model;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.commons.network.SimpleJSONObjectCallback;
import com.alvelio.viss.util.ServiceRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order 
{
	private static final String OBJECT = "orders";

	private JSONObject json;

	public JSONObject getJSONObject()
	{
		return json;
	}

	public Order(JSONObject json)
	{
		this.json = json;
	}
	
	/**
	 * Flattens an object into query fragments, one "&name[key]=value" per key, in the order keys()
	 * yields them. For example, name "order" with {"id":7,"qty":2} gives
	 * "&order[id]=7&order[qty]=2". Values are written with toString, and an empty object gives "".
	 */
	public static final String getQueryString(String name, JSONObject json)
	{
		String result = "";
		
		Iterator<String> it = json.keys();
		StringBuilder sb = new StringBuilder();

		while (it.hasNext()) 
		{
			String key = it.next().toString();
			sb.append(String.format("&%s[%s]=%s", name, key,json.opt(key).toString()));
		}

		result = sb.toString();
		
		return result;
	}
	
	/*********************************************************************************
	 * Static Methods
	 *********************************************************************************/
	
	public static void create(Order order, PaymentAccount account, OrderCallback callback)
	{
		String function = "create";

		JSONObject orderJson = order.getJSONObject();

		// Sends the order's whole JSON under "order". The card object is appended as "credit_card"
		// only when an account is given, so a null account submits the order without card data.
		RequestQuery query = ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, null);
		query.append("order", orderJson);
		if(account != null)
		{
			query.append("credit_card", account.getJSONObject());
		}
		
		JSONRequest.executeRequestAsync(ServiceRequest.getCheckoutPath(OBJECT), true, query, null, callback);
	}
	
	//User Orders
	public static void getMyOrders(OrderListCallback callback)
	{
		String function = "get";

		// The user id is read from AccountManager when the request is built.
		RequestQuery query = ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, null, "user_id", AccountManager.getInstance().getUserProfile().getId());
		JSONRequest.executeRequestAsync(ServiceRequest.getCheckoutPath(OBJECT), false, query, null, callback);
	}

	/*********************************************************************************
	 * Get Methods
	 *********************************************************************************/
	
	public String getFirstname()
	{
		return json.optString("customer_first_name");
	}
	
	public void setFirstname(String firstname)
	{
		try {
			json.put("customer_first_name", firstname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getLastname()
	{
		return json.optString("customer_last_name");
	}

	public void setLastname(String lastname)
	{
		try {
			json.put("customer_last_name", lastname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public String getEmail()
	{
		return json.optString("customer_email");
	}

	public void setEmail(String email)
	{
		try {
			json.put("customer_email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public String getPhone()
	{
		return json.optString("customer_phone");
	}

	public void setPhone(String phone)
	{
		try {
			json.put("customer_phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Address
	public Address getAddress() 
	{
		Address address = null;
		// optString never returns null, so a missing shipping_address_id reads as "". That value
		// passes the check below and still produces an Address; only the exact value "-1" yields
		// null.
		String addressID = json.optString("shipping_address_id");
		
		if(addressID != null && !"-1".equalsIgnoreCase(addressID))
		{
			// The fields are copied into a fresh JSONObject, so editing the returned Address does
			// not change this order.
			address = new Address(new JSONObject());
			
			address.setAddress1(json.optString("shipping_address_1"));
			address.setAddress2(json.optString("shipping_address_2"));
			address.setCity(json.optString("shipping_city"));
			address.setCountry(json.optString("shipping_country"));
			address.setCountryCode(json.optString("shipping_country_code"));
			address.setPostCode(json.optString("shipping_postcode"));
		}
		
		return address;
	}
	
	public void setAddress(Address address) 
	{
		// address must not be null, because a null value throws a NullPointerException that is not
		// caught here. The six shipping fields are overwritten, and shipping_address_id is left
		// untouched.
		try 
		{
			json.put("shipping_address_1", address.getAddress1());
			json.put("shipping_address_2", address.getAddress2());
			json.put("shipping_city", address.getCity());
			json.put("shipping_country", address.getCountry());
			json.put("shipping_country_code", address.getCountryCode());
			json.put("shipping_postcode", address.getPostCode());
		} catch (JSONException e) { e.printStackTrace();}
	}

	
	public int getPaymentAccountId()
	{
		return json.optInt("paydollar_account_id");
	}

	public void setPaymentAccountId(int accountId)
	{
		try {
			json.put("paydollar_account_id", accountId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public String getProductId()
	{
		return json.optString("product_id");
	}

	public void setProductId(String productId)
	{
		try {
			json.put("product_id", productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public int getInventoryId()
	{
		return json.optInt("product_inventory_id");
	}

	public void setInventoryId(int inventoryId)
	{
		try {
			json.put("product_inventory_id", inventoryId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public String getShippingMethodId()
	{
		return json.optString("shipping_fee_id");
	}

	public void setShippingMethodId(String shippingId)
	{
		try {
			json.put("shipping_fee_id", shippingId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public int getPriceInCent()
	{
		// optInt gives 0 when total_cents is absent, so 0 also covers an unset total.
		return json.optInt("total_cents");
	}

	public void setPriceInCent(int cents)
	{
		try {
			json.put("total_cents", cents);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCurrency()
	{
		return json.optString("currency_iso");
	}

	public void setCurrency(String currency)
	{
		try {
			json.put("currency_iso", currency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getQuantity() { return json.optInt("product_quantity"); }
	
	public void setQuantity(int quantity) {
		try {
			json.put("product_quantity", quantity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return json.toString();
	}
	
	public String getOrderNumber()
	{
		return json.optString("order_number");
	}
	
	public ArrayList<Product> getProducts()
	{
		ArrayList<Product> products = new ArrayList<Product>();
		// A missing "products" key falls back to an empty array, giving an empty list. A
		// non-object entry becomes a Product whose JSON is null.
		JSONArray arr = JPath.parse(json, "products", new JSONArray());
		for(int i = 0; i < arr.length(); i++)
		{
			products.add(new Product(arr.optJSONObject(i)));
		}
		return products;
	}
	
	public String getStatus() { return json.optString("order_status_key"); }

	public String getCustomerId() { return json.optString("customer_id"); }
	public void setCustomerId(String id) 
	{
		try {
			json.put("customer_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*********************************************************************************
	 * Async Call Back Classes
	 *********************************************************************************/
	public static abstract class OrderListCallback extends SimpleJSONArrayCallback<Order>
	{
		@Override
		public Order getObject(JSONObject object) 
		{
			return new Order(object);
		}
	}

	public static abstract class OrderCallback extends SimpleJSONObjectCallback<Order>
	{
		@Override
		public Order getObject(JSONObject json) 
		{
			return new Order(json);
		}
	}

	//Payment String
	public void setPaymentMethod(String method) 
	{
		try {
			json.put("payment_method", method);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getPaymentMethod()
	{
		return json.optString("payment_method");
	}
	
	//Order Time
	public String getOrderTime()
	{
		String result = "";
		// Reads the nested created_at then date value with "" as the default and returns the raw
		// string without parsing it.
		String dateStr = JPath.parse(json, "created_at/date", "");
		
		result = dateStr;
		return result;
	}
}
