/*
 * Shows an update dialog for the URL in its intent and, on confirmation, opens that URL in a
 * browser. In strict mode the dialog cannot be cancelled and has no cancel button, and confirming
 * also sends FeedActivity an ACTION_FINISH intent. Otherwise, cancelling or pressing the cancel
 * button just finishes this activity. Without a URL, no dialog is shown.
 */
package com.alvelio.viss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alvelio.viss.feed.FeedActivity;

public class UpdateActivity extends Activity {

	public static final String EXTRA_URL = "string";
	public static final String EXTRA_IS_STRICT = "is_strict";

	String url;
	AlertDialog.Builder builder;
	boolean strict;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to non-strict when the extra is absent.
		strict = intent.getBooleanExtra(EXTRA_IS_STRICT, false);
		url = intent.getStringExtra(EXTRA_URL);

		if (url != null) {
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.update_title)
					.setMessage(strict ? R.string.update_message_strict
										: R.string.update_message)
					.setCancelable(!strict)
					.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The activity finishes first; the intents below are still started
							// from it.
							finish();

							if (strict) {
								Intent finishApp = new Intent(getApplicationContext(),
										FeedActivity.class);
								// In strict mode FeedActivity receives an ACTION_FINISH intent
								// before the browser opens.
								finishApp.setAction(FeedActivity.ACTION_FINISH);
								startActivity(finishApp);
							}

							Uri uri = Uri.parse(url);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);

							startActivity(browserIntent);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			if (!strict) {
				builder.setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel triggers the OnCancelListener above, which finishes the activity.
						dialog.cancel();
					}
				});
			}
		}
		// builder is null only when no URL was supplied.
		if (builder != null) {
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
