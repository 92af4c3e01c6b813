/*
 * Turns HTTPRequest responses into JSON results, synchronously through requestGET and requestPOST
 * or asynchronously through executeRequestAsync and its GET and POST wrappers. An async call
 * stores its arguments in a new instance, runs executeAndWait in an AsyncTask's background thread
 * and passes the JSONResult to the callback on the main thread unless cancel() was called
 * meanwhile.
 */
package com.alvelio.viss.commons.network;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRequest extends HTTPRequest {
    /**
     * Arguments kept for executeAndWait, which runs later on the background thread.
     */
    private String path;
    private boolean usePostMethod;
    private RequestQuery query;
    private String filePath;

    private JSONCallback callback;

    /**
     * Never returns null: an empty or unparsable body, including the empty array sendRequest
     * returns on failure, yields an empty JSONObject.
     */
    public static JSONObject requestGET(String path, RequestQuery query) {
        byte[] data = sendRequest(path, false, query, null);

        if (data != null) {
            try {
                return new JSONObject(new String(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONObject();
    }
    public static JSONObject requestPOST(String path, RequestQuery query, String filePath) {
        byte[] data = sendRequest(path, true, query, filePath);

        if (data != null) {
            try {
                return new JSONObject(new String(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONObject();
    }

    private JSONRequest(String path, boolean usePostMethod, RequestQuery query, String filePath, JSONCallback callback) {
        this.path = path;
        this.usePostMethod = usePostMethod;
        this.query = query;
        this.filePath = filePath;
        this.callback = callback;
    }

    public RequestQuery getQueries() {
        return this.query;
    }


    public void executeAsync() {
        // Before HONEYCOMB_MR2 execute() is used; later versions run on the thread pool so several
        // requests proceed in parallel rather than one after another.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            new RequestAsyncTask(this).execute();
        } else {
            executeAsyncHoneycombMR2();
        }
    }

    @SuppressLint("NewApi")
    private void executeAsyncHoneycombMR2() {
        new RequestAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocks for the whole network call, so it has to run off the main thread, as doInBackground
     * does.
     */
    public JSONResult executeAndWait() {
        JSONResult result = new JSONResult(this.usePostMethod ? requestPOST(this.path, this.query, this.filePath) : requestGET(this.path, this.query));

        return result;
    }

    private static class RequestAsyncTask extends AsyncTask<Void, Void, JSONResult> {
        private JSONRequest request;

        public RequestAsyncTask(JSONRequest request) {
            this.request = request;
        }

        @Override
        protected JSONResult doInBackground(Void... params) {
            JSONResult result = this.request.executeAndWait();

            return result;
        }

        @Override
        protected void onPostExecute(JSONResult result) {
            // A canceled request gets no callback, though its network call has already run.
            if (request.isCanceled()) {
                return;
            }
            if (request.callback != null) {
                if (result.getJSONObject().optBoolean("result") == false) {
                    Error error = new Error(String.format("Code = %d, %s", result.getErrorCode(), result.getErrorMessage()));
                }
                // A callback that is neither of the two subclasses receives nothing.
                if (request.callback instanceof JSONCallback.JSONObjectCallback) {
                    ((JSONCallback.JSONObjectCallback) request.callback).onComplete(result, request);
                } else if (request.callback instanceof JSONCallback.JSONArrayCallback) {
                    ((JSONCallback.JSONArrayCallback) request.callback).onComplete(result, request);
                }
            }
        }
    }

    /**
     * Returns the request so the caller can cancel() it before the result arrives.
     */
    public static JSONRequest executeRequestAsync(String path, boolean usePostMethod, RequestQuery query, String filePath, JSONCallback callback) {
        JSONRequest request = new JSONRequest(path, usePostMethod, query, filePath, callback);
        request.executeAsync();

        return request;
    }

    public static JSONRequest executeGETAsync(String path, RequestQuery query, JSONCallback callback) {
        return executeRequestAsync(path, false, query, null, callback);
    }

    public static JSONRequest executePOSTAsync(String path, RequestQuery query, String filePath, JSONCallback callback) {
        return executeRequestAsync(path, true, query, filePath, callback);
    }

}
