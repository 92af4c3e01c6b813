/*
 * Wraps one user's JSON record and reads each profile field from it by key, returning empty text
 * or 0 when a key is absent, so a missing field never yields null. The setters write linked social
 * ids and the social picture back into the same object that getJSONObject hands out, so changes
 * made through either path are seen by both. Serialization stores the record as its JSON text
 * because the field holding it is transient.
 */
package com.alvelio.viss.account;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfile implements Serializable {

	private static final long serialVersionUID = 1485104974061147391L;
	/**
	 * JSONObject is not Serializable, so the profile is written and read as its JSON text.
	 */
	private transient JSONObject json = new JSONObject();

	UserProfile(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJSONObject() {
		return json;
	}

	public boolean hasFacebook() {
		// A Facebook id counts as linked only when it is non-empty and not the text "0"; a missing
		// key gives "" and so false.
		return getFacebookId().length() != 0 && !getFacebookId().equals("0");
	}

	public boolean hasSinaWeibo() {
		// getWeiboId gives 0 both when the key is missing and when it holds 0, so either case
		// means no Weibo link.
		return getWeiboId() != 0;
	}

	public boolean hasTencent() {
		// Same test as hasFacebook: non-empty and not "0".
		return getTencentId().length() != 0
				&& !getTencentId().equalsIgnoreCase("0");
	}

	public final String getCoverURL() {
		return json.optString("profile_pic");
	}

	public final String getEmail() {
		return json.optString("email");
	}

	public final String getFacebookId() {
		return json.optString("facebook_id");
	}

	public final void setFacebookId(String id) {
		// The only failure handling is printing the stack trace, so the caller is not told that
		// the write failed.
		try {
			json.put("facebook_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final String getName() {

		// Joins first and last name with one space even when one is empty, e.g. "Ann" and "" give
		// "Ann ".
		return String.format("%s %s", getFirstname(), getLastname());

	}

	public final String getFirstname() {
		return json.optString("first_name");
	}

	public final String getLastname() {
		return json.optString("last_name");
	}

	public final String getGender() {
		return json.optString("gender");
	}

	public final String getId() {
		return json.optString("user_id");
	}

	public final String getBadge() {
		return json.optString("badge");
	}

	public final String getLocation() {
		return json.optString("location");
	}

	public final String getProfileURL() {
		return json.optString("social_profile_pic");
	}

	public final String getTwitterId() {
		return json.optString("twitter_id");
	}

	public final long getWeiboId() {
		return json.optLong("weibo_id");
	}

	public final String getTencentId() {
		return json.optString("tencent_id");

	}

	public final String getLocationCode3() {
		return json.optString("locationCode3");

	}

	public final String getInstagramId() {
		return json.optString("instagram_id");

	}

	public final void setProfileURL(String profileURL) {
		try {
			json.put("social_profile_pic", profileURL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void setTwitterId(String id) {
		try {
			json.put("twitter_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void setWeiboId(long id) {
		try {
			json.put("weibo_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void setTencentId(String id) {
		try {
			json.put("tencent_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void setInstagramId(String id) {
		try {
			json.put("instagram_id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final String getUserToken() {
		return json.optString("user_token");
	}

	public final String getPhone() {
		return json.optString("phone");

	}

	public boolean isValid() {
		// Id, email, first name, last name and user token must all be non-empty; one missing key
		// makes the profile invalid.
		return getId().length() != 0 && getEmail().length() != 0
				&& getFirstname().length() != 0 && getLastname().length() != 0
				&& getUserToken().length() != 0;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields are written first and the JSON text second; readObject must read them
		// back in this same order.
		out.defaultWriteObject();
		out.writeObject(json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Deserializing does not run this class's field initializers or constructor, so json stays
		// null until it is assigned here from the stored text; text that is not a JSON object is
		// reported as InvalidObjectException.
		in.defaultReadObject();
		try {
			json = new JSONObject((String) in.readObject());
		} catch (JSONException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}

}
