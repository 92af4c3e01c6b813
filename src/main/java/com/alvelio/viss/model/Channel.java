/*
 * Wraps one channel JSON object and exposes its banner URL, ad placement id, name and key. It also
 * fetches the full channel list through the checkout service path, with ChannelListCallback
 * building one Channel per array element.
 */
package com.alvelio.viss.model;

import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONObject;

/**
 * Object class of channel
 *
 */
public class Channel {
    //Network
    private static final String OBJECT = "channels";
    private JSONObject json;

    public JSONObject getJSONObject() {
        return json;
    }

    public Channel(JSONObject json) {
        this.json = json;
    }

    public static void requestChannels(ChannelListCallback callback) {
        String function = "get";
        // The request has no paging parameters: the checkout query gets only the object and
        // function, with null as its third argument.
        JSONRequest.executeRequestAsync(ServiceRequest.getCheckoutPath(OBJECT), false, ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, null), null, callback);
    }

    public String getBannerURL(){
        // Reads the nested path banner_image, retina, url and falls back to "" when it is absent.
        return JPath.parse(json, "banner_image/retina/url", "");
    }

    public String getAdPlacementID(){
        return JPath.parse(json, "android_ad_placement_id", "");
    }

    public String getName(){
        return json.optString("name");
    }

    /**
     * ChannelFeedLoadCommand sends this value as the feed query's "key".
     */
    public String getKey(){
        return json.optString("key");
    }

    public static abstract class ChannelListCallback extends SimpleJSONArrayCallback<Channel> {
        @Override
        public Channel getObject(JSONObject object) {
            return new Channel(object);
        }
    }
}
