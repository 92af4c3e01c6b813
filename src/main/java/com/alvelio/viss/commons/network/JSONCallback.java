/*
 * Base type for request callbacks; JSONRequest calls onComplete on whichever of the two subclasses
 * it was given.
 */
package com.alvelio.viss.commons.network;

public abstract class JSONCallback {
	public static abstract class JSONObjectCallback extends JSONCallback {
		public abstract void onComplete(JSONResult result, JSONRequest request);
	}
	
	public static abstract class JSONArrayCallback extends JSONCallback {
		public abstract void onComplete(JSONResult result, JSONRequest request);
	}
}
