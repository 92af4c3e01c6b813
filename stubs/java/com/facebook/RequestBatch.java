// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests answered together; their callbacks run in order on the main looper.
 */
public class RequestBatch {
    private final List<Request> requests = new ArrayList<Request>();

    public final boolean add(Request request) {
        return requests.add(request);
    }

    public final void executeAsync() {
        final List<Request> batch = new ArrayList<Request>(requests);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : batch) {
                    Response response = request.respond();
                    if (request.getCallback() != null) {
                        request.getCallback().onCompleted(response);
                    }
                }
            }
        });
    }
}
