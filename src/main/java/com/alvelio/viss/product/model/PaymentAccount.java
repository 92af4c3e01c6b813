/*
 * Holds one payment card as a JSONObject: type, holder, number, expiry and security code.
 * requestMyCreditCard fetches the signed-in user's stored accounts from the "payment_accounts"
 * service object, and PaymentAccountListCallback wraps each array element. Order.create attaches
 * this object's JSON whole as "credit_card", so every field set here, including the full number
 * and security code, is sent with the order. Setters print a JSONException and keep the old value.
 */
package com.alvelio.viss.product.model;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAccount 
{
	private static final String OBJECT = "payment_accounts";

	private JSONObject json;

	public JSONObject getJSONObject()
	{
		return json;
	}

	public PaymentAccount(JSONObject card)
	{
		this.json = card;
	}

	/*********************************************************************************
	 * Static Methods
	 *********************************************************************************/
	public static final void requestMyCreditCard(PaymentAccountListCallback callback)
	{
		String function = "get";
		
		// The user id is read from AccountManager when the request is built.
		RequestQuery query = ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, null, "user_id", AccountManager.getInstance().getUserProfile().getId());
		JSONRequest.executeRequestAsync(ServiceRequest.getCheckoutPath(OBJECT), false, query, null, callback);
	}
	
	public static abstract class PaymentAccountListCallback extends SimpleJSONArrayCallback<PaymentAccount>
	{
		@Override
		public PaymentAccount getObject(JSONObject object) 
		{
			return new PaymentAccount(object);
		}
	}

	/*********************************************************************************
	 * Get Methods
	 *********************************************************************************/
	public String getCardType()
	{
		return json.optString("account_type");
	}
	
	public void setCardType(String type)
	{
		try {
			json.put("account_type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getAccountId()
	{
		// Returns 0 when account_id is absent.
		return json.optInt("account_id");
	}
	
	public void setAccountNumber(String account)
	{
		try {
			// The full number is stored under "number" and the masked form under "account".
			// getAccountNumber and getMaskedAccountNumber read these two keys separately.
			json.put("number", account);
			// Needs at least 6 characters. A shorter value throws StringIndexOutOfBoundsException
			// and null throws NullPointerException, and neither is caught here. The first 6 and the
			// last 4 characters are kept, with six asterisks between them, as the server masks a
			// stored card. For example, "1234567890123456" becomes "123456******3456".
			json.put("account", account.substring(0, 6) + "******" + account.substring(account.length() - 4));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getAccountNumber()
	{
		return json.optString("number");
	}
	
	public String getMaskedAccountNumber()
	{
		// Holds only what setAccountNumber or the server wrote under "account". Setting the number
		// later does update it.
		return json.optString("account");
	}
	
	public String getCardHolder()
	{
		return json.optString("holder_name");
	}
	
	public void setCardHolder(String holder)
	{
		try {
			json.put("holder_name", holder);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getExpiryYear()
	{
		return json.optString("expiry_year");
	}
	
	
	public void setExpiryYear(String expiry)
	{
		try {
			json.put("expiry_year", expiry);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String getExpiryMonth()
	{
		return json.optString("expiry_month");
	}
	
	
	public void setExpiryMonth(String month)
	{
		try {
			json.put("expiry_month", month);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String getSecurityCode()
	{
		return json.optString("security_code");
	}
	
	public void setSecurityCode(String code)
	{
		try {
			// Stored in the same JSON that Order.create sends, so the code goes with the card
			// data.
			json.put("security_code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
