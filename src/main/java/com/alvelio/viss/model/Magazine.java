/*
 * Wraps one magazine JSON object and fetches magazine lists from a separate endpoint that
 * AppData.isProductionBuild() chooses, instead of the ServiceRequest paths the other models use.
 * The query is built by hand from action, optional category, page and limit. MagazineListCallback
 * turns each array element into a Magazine.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.AppData;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;

import org.json.JSONObject;

/**
 * Object class of magazine
 *
 */
public class Magazine {
    //Network
    private static final String OBJECT = "Magazine";
    private JSONObject json;

    public JSONObject getJSONObject() {
        return json;
    }

    public Magazine(JSONObject json) {
        this.json = json;
    }

    public static final String getCheckoutDomain(){
        return AppData.isProductionBuild()? "http://service.example/api/magazine" : "http://demo.service.example/api/magazine";
    }

    public static JSONRequest requestMagazine(String action, String category, int page, int limit, MagazineListCallback callback) {
        RequestQuery query = new RequestQuery();
        query.append("action", action);
        // When category is null, the parameter is left out entirely.
        if(category != null)
            query.append("category",category);
        // Paging is by page number rather than by offset as in the other models.
        query.append("page", page);
        query.append("limit", limit);
        return JSONRequest.executeRequestAsync(getCheckoutDomain(), false, query, null, callback);
    }

    public String getBannerURL(){
        // Falls back to "" when the banner path is absent.
        return JPath.parse(json, "banner_image/retina/url", "");
    }

    public String getAdPlacementID(){
        return JPath.parse(json, "android_ad_placement_id", "");
    }

    public String getName(){
        return json.optString("name");
    }

    public String getKey(){
        return json.optString("key");
    }

    public static abstract class MagazineListCallback extends SimpleJSONArrayCallback<Magazine> {
        @Override
        public Magazine getObject(JSONObject object) {
            return new Magazine(object);
        }
    }
}
