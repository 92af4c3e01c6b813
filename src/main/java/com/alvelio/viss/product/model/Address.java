/*
 * Wraps a shipping address held as a JSONObject with shipping_* keys, reading and writing those
 * keys directly. Order copies the same keys in its getAddress and setAddress methods.
 * requestMyAddress asks the checkout service for the signed-in user's addresses.
 * AddressListCallback turns each element of the returned array into an Address. Each setter prints
 * a JSONException and leaves the object unchanged.
 */
package com.alvelio.viss.product.model;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Address 
{
	/**
	 * Every getter and setter works on this instance directly. getJSONObject returns the same
	 * reference, so changes made through it show up here.
	 */
	private JSONObject json;

	public JSONObject getJSONObject()
	{
		return json;
	}
	
	public Address(JSONObject address)
	{
		json = address;
	}
	
	/*********************************************************************************
	 * Static Methods
	 *********************************************************************************/
	private static String OBJECT = "addresses";
	
	public static void requestMyAddress(AddressListCallback callback)
    {
        String function = "get";
    		
    	// The user id is read from AccountManager when the request is built, not when the response
    	// arrives.
    	RequestQuery query = ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, null, "user_id", AccountManager.getInstance().getUserProfile().getId());
    	JSONRequest.executeRequestAsync(ServiceRequest.getCheckoutPath(OBJECT), false, query, null, callback);
    }
	
	/*********************************************************************************
	 * Get Methods
	 *********************************************************************************/
	
	//Shipping address
	public String getAddress1()
	{
		return json.optString("shipping_address_1");
	}
	
	public void setAddress1(String address1)
	{
		try {
			// Passing null removes the key in org.json, after which getAddress1 returns an empty
			// string.
			json.put("shipping_address_1", address1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//Address 2
	public String getAddress2()
	{
		return json.optString("shipping_address_2");
	}
	
	public void setAddress2(String address2)
	{
		try {
			json.put("shipping_address_2", address2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//City
	public String getCity()
	{
		return json.optString("shipping_city");
	}
	
	public void setCity(String city)
	{
		try {
			json.put("shipping_city", city);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//Post code
	public String getPostCode()
	{
		return json.optString("shipping_postcode");
	}
	
	public void setPostCode(String postCode)
	{
		try {
			json.put("shipping_postcode", postCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//Country
	public String getCountry()
	{
		return json.optString("shipping_country");
	}
	
	public void setCountry(String country)
	{
		try {
			json.put("shipping_country", country);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getCountryCode()
	{
		return json.optString("shipping_country_code");
	}
	
	public void setCountryCode(String code)
	{
		try {
			json.put("shipping_country_code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getSingleLineText()
	{
		// Post code and country code are left out. An empty second line still keeps its separator,
		// so "1 Main St", "", "Springfield", "France" gives "1 Main St, , Springfield, France".
		return String.format("%s, %s, %s, %s", getAddress1(), getAddress2(), getCity(), getCountry());
	}
	
	public String getParagraphedText()
	{
		// Uses the same four fields over three lines, with city and country sharing the last line.
		// An empty address2 leaves a blank middle line.
		return String.format("%s\n%s\n%s, %s", getAddress1(), getAddress2(), getCity(), getCountry());
	}
	
	@Override
	public String toString() 
	{
		return json.toString();
	}
	
	/*********************************************************************************
	 * Async Call Back Classes
	 *********************************************************************************/
	public static abstract class AddressListCallback extends SimpleJSONArrayCallback<Address>
	{
		@Override
		public Address getObject(JSONObject object) 
		{
			return new Address(object);
		}
	}
}
