/*
 * Wraps one product as a JSONObject, and reads nested values such as price, merchant name and
 * shipping fees through JPath with empty or zero defaults. requestProduct fetches one product
 * through ProductCallback. requestProductByMerchant pages through a merchant's products with
 * optional extra filter parameters through ProductListCallback. Payment methods are looked up per
 * shipping fee, by the same index used in getShippingMethodList. A static map lets callers park
 * product arrays under a key and read them back later through save, get and remove.
 */
package com.alvelio.viss.product.model;

import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.commons.network.SimpleJSONObjectCallback;
import com.alvelio.viss.util.ServiceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product 
{
	private static final String OBJECT = "products";
    /**
     * Shared process-wide cache, created lazily by save. It stays null until the first save, which
     * get and remove check for.
     */
    private static HashMap<String, JSONArray> list = null;
    
	/***********************************************************************************
	 * Global Properties
	 ***********************************************************************************/	
	private JSONObject json = null; 
	
	
	public JSONObject getJSONObject()
	{
		return json;
	}
	
	public void setJSONObject(JSONObject json)
	{
		this.json = json;
	}
	
	public Product(JSONObject productJSON)
	{
		this.json = productJSON;
	}
	
	/*********************************************************************************
	 * Static Methods
	 *********************************************************************************/
	
	//Get Product Single
	public static final void requestProduct(String productId, ProductCallback callback)
	{
		String function = "get";
		// productId goes into both the request path and the default query.
		String path = ServiceRequest.getCheckoutPath(OBJECT, productId);
		
		JSONRequest.executeRequestAsync(
				path,
				false,
				ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, productId), null, callback);
	}

	/****
	 * 
	 * @param merchantId
	 * @param filter
	 * @param offset
	 * @param limit
	 * @param callback
	 */
	public static JSONRequest requestProductByMerchant(String merchantId, JSONObject filter, int offset, int limit, ProductListCallback callback)
	{
		//                                                  String function, String id,       String... queries
		RequestQuery query = ServiceRequest.getCheckoutDefaultQuery(OBJECT, "getByMerchant", null,
			"merchant_id", merchantId, "offset", String.valueOf(offset), "limit", String.valueOf(limit));
		
		if(filter != null)
		{
			Iterator<String> it = filter.keys();
			while(it.hasNext())
			{
				String key = it.next();
				// Filter entries are added after merchant_id, offset and limit, using the raw
				// values from opt. A null filter sends only those three parameters.
				query.append(key, filter.opt(key));
			}
		}
		
		// Unlike the other requests, this one goes through executeGETAsync and returns its request
		// object.
		return JSONRequest.executeGETAsync(ServiceRequest.getCheckoutPath(OBJECT), query, callback);
	}
	
	/*********************************************************************************
	 * Get Methods
	 *********************************************************************************/ 

	public String getTitle()
	{ 
		String title = json.optString("title");
		// Falls back to "name" when "title" is missing or empty. optString yields "" for a missing
		// key, so a product with neither key gets "".
		if(title == null || title.length() == 0)
		{
			title = json.optString("name");
		}
		if(title == null)
		{
			title = "";
		} 
		return title;
	}

	public String getPriceText() 
	{ 
		return json.optString ("price_label", ""); 
	}

	public JSONArray getMedia()
	{ 
		return JPath.parse(json, "media", new JSONArray()); 
	}

	@Override
	public String toString() 
	{
		return json.toString();
	}
	
	public boolean isAddedToWishlist() 
	{ 
		return json.optBoolean("wishlisted"); 
	}
	
	public JSONArray getInventories() 
	{ 
		return  JPath.parse(json, "inventories", new JSONArray()); 
	}
	
	public JSONArray getShippingMethod() 
	{ 
		return JPath.parse(json, "merchant/shipping_fees", new JSONArray()); 
	}
	public List<JSONObject> getShippingMethodList() 
	{ 
		JSONArray array = getShippingMethod();
		List<JSONObject> list = new ArrayList<JSONObject>();
		
		for(int i = 0; i < array.length(); i++)
		{
			// optJSONObject gives null for an entry that is not an object, so the list can hold
			// nulls but keeps the array's indexes.
			list.add(array.optJSONObject(i));
		}
		
		return list;
	}
	
	public String getDescription() 
	{
		return json.optString("description", ""); 
	}
	
	public String getSource() 
	{ 
		return JPath.parse(json, "merchant/name", ""); 
	}
	
	public String getCurrency() 
	{ 
		return JPath.parse(json, "price/currency_iso", ""); 
	}
	
	public int getPriceInCent()
	{ 
		return JPath.parse(json, "price/cents", 0); 
	}
	
	public String getId()
	{
		// Chooses product_id whenever that key exists, even if its value is empty, and only
		// otherwise uses _id.
		return json.has("product_id") ? json.optString("product_id") : json.optString("_id"); 
	}
	
	public boolean isShippingRequired()
	{
		return json.optBoolean("requires_shipping");
	}
	
	public boolean isFeatured()
	{
		return json.optBoolean("featured");
	}
	
	/**
	 * Get all selectable payment method
	 * 
	 * @return JSONArray
	 */
	public JSONArray getPaymentMethods(int shippingMethodIndex)
	{
	    // shippingMethodIndex indexes the same merchant/shipping_fees array as
	    // getShippingMethodList. An out-of-range index makes optJSONObject return null before
	    // JPath is called.
	    JSONObject shippingModel = getShippingMethod().optJSONObject(shippingMethodIndex);
	    JSONArray jsonArray = JPath.parse(shippingModel, "payment_method_keys", new JSONArray());
	    return jsonArray;
	}
	
	/*********************************************************************************
	 * Static Field
	 *********************************************************************************/
	/*****************
	 * Prefetch Product List 
	 *****************/
    public static final void save(String key, JSONArray products)
    {
        if(list == null)
        {
            list = new HashMap<String, JSONArray>();
        }
        
        // Only the first save for a key is stored, and later saves with the same key are ignored.
        // Call remove first to replace an entry.
        if(!list.containsKey(key))
        {
            list.put(key, products);
        }
    }
    
    public static final JSONArray get(String key)
    {
        // Returns null both before any save and for a key that was never saved or was removed.
        return list == null ? null : list.get(key);
    }
    
    public static final void remove(String key)
    {
        if(list != null)
        {
            list.remove(key);
        }
    }
    
	/*********************************************************************************
	 * Async Call Back Classes
	 *********************************************************************************/
	public static abstract class ProductCallback extends SimpleJSONObjectCallback<Product>
	{
		@Override
		public Product getObject(JSONObject json) 
		{
			return new Product(json);
		}
	}

	public static abstract class ProductListCallback extends SimpleJSONArrayCallback<Product>
	{
		@Override
		public Product getObject(JSONObject object) 
		{
			return new Product(object);
		} 
	} 
}
