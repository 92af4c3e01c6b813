// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The app-request dialog as a plain dialog showing the message. "Send" completes with a new
 * request id and the recipients ("request", "to[i]"); "Cancel" or back completes with a null
 * bundle and an error.
 */
public class WebDialog extends AlertDialog {
    private static final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis());

    private WebDialog(Context context, final Bundle parameters, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        setMessage(parameters.getString("message"));
        setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(requestIds.incrementAndGet()));
                String to = parameters.getString("to");
                if (to != null && to.length() > 0) {
                    String[] recipients = to.split(",");
                    for (int i = 0; i < recipients.length; i++) {
                        values.putString("to[" + i + "]", recipients[i].trim());
                    }
                }
                if (listener != null) {
                    listener.onComplete(values, null);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    // The SDK passes a FacebookOperationCanceledException here, but this stub
                    // passes a plain FacebookException, so a check for that subclass never
                    // matches.
                    listener.onComplete(null, new FacebookException("User canceled request"));
                }
            }
        });
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The session is ignored, while the SDK uses it for the dialog's access token.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.parameters = parameters == null ? new Bundle() : parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, parameters, listener);
        }
    }
}
