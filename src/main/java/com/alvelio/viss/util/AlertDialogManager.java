package com.alvelio.viss.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Builds the app's simple dialogs.
 */
public class AlertDialogManager {

	public interface TextAlertAdapter {
		void onAlertDialogTextInputSubmit(String text);
	}

	private static AlertDialogManager instance;

	public static synchronized AlertDialogManager getInstance() {
		if (instance == null) {
			instance = new AlertDialogManager();
		}
		return instance;
	}

	/**
	 * Shows a dialog with one text field. The positive button hands the entered text to the
	 * adapter; cancel drops it.
	 */
	public void showTextInput(Context context, int titleRes, final TextAlertAdapter adapter) {
		final EditText editText = new EditText(context);
		new AlertDialog.Builder(context)
				.setTitle(titleRes)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (adapter != null) {
							adapter.onAlertDialogTextInputSubmit(editText.getText().toString());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
