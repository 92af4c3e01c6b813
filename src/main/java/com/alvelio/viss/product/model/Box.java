/*
 * Wraps one wishlist element as a JSONObject and exposes it as a Product. The two static requests
 * target the checkout service's "boxes" object for the signed-in user, always with type "product".
 * requestMyWishlist lists the wishlist and passes each array element through BoxListCallback.
 * requestAddWishlist adds or removes one product and passes the response object through
 * BoxCallback.
 */
package com.alvelio.viss.product.model;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.RequestQuery;
import com.alvelio.viss.commons.network.SimpleJSONArrayCallback;
import com.alvelio.viss.commons.network.SimpleJSONObjectCallback;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONObject;

public class Box 
{
    /**
     * Names the service object in both the default query and the checkout path.
     */
    private static String OBJECT = "boxes";

    private JSONObject json;

    public JSONObject getJSONObject()
    {
        return json;
    }
    
    public Box(JSONObject json)
    {
        this.json = json;
    }
    
    @Override
    public String toString() 
    {
        return json.toString();
    }

    /*********************************************************************************
     * Static Methods
     *********************************************************************************/
    public static JSONRequest requestMyWishlist(BoxListCallback callback)
    {
        String function = "getElements";

        RequestQuery params = ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, null,
            "user_id", AccountManager.getInstance().getUserProfile().getId(),
            "type", "product");

        // Unlike requestAddWishlist, this returns the request object produced by
        // executeRequestAsync to the caller.
        return JSONRequest.executeRequestAsync(ServiceRequest.getCheckoutPath(OBJECT), false, params, null, callback);
    }
     
    public static void requestAddWishlist(String productId, boolean addOrRemove, BoxCallback callback)
    {
        // One flag serves both directions: true sends addElement and false sends removeElement,
        // with productId sent as item_id.
        String function = (addOrRemove ? "addElement" : "removeElement");

        RequestQuery params = ServiceRequest.getCheckoutDefaultQuery(OBJECT, function, null,
            "user_id", AccountManager.getInstance().getUserProfile().getId(),
            "type", "product", "item_id", productId);
        
        JSONRequest.executeRequestAsync(ServiceRequest.getCheckoutPath(OBJECT), false, params, null, callback);
    }
    
    public Product getProduct()
    {
        // The Product wraps this same JSONObject rather than a copy, so an edit made through
        // either object is visible through the other.
        return new Product(json);
    }
    
    /*********************************************************************************
     * Async Call Back Classes
     *********************************************************************************/
    public static abstract class BoxCallback extends SimpleJSONObjectCallback<Box>
    {
        @Override
        public Box getObject(JSONObject json) 
        {
            return new Box(json);
        }
    }
    
    public static abstract class BoxListCallback extends SimpleJSONArrayCallback<Box>
    {
        @Override
        public Box getObject(JSONObject object) 
        {
            return new Box(object);
        }
    }    
    
}
