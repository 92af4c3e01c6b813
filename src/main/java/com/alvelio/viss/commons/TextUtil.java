package com.alvelio.viss.commons;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

public abstract class TextUtil {

	/**
	 * The current selection is replaced and the cursor goes after the inserted text. For "abcd"
	 * with selection 1..3, inserting "X" gives "aXd" with the cursor at 2. A selection made
	 * backwards (3..1) is the same.
	 */
	public static void insertToEditTextInCurrentPosition(EditText et, String str) {
		String text = et.getText().toString();
		int start = Math.min(et.getSelectionStart(), et.getSelectionEnd());
		int end = Math.max(et.getSelectionStart(), et.getSelectionEnd());
		text = text.substring(0, start) + str + text.substring(end);
		et.setText(text);
		et.setSelection(start + str.length());
	}

	/**
	 * Translates the received string to a JSON serializable string.
	 * 
	 * @param value
	 * @return
	 */
	public static String JSONValueEscape(String value, boolean allowMultiline) {
		String res = value;
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again.
		// For example, a"b becomes a\"b.
		res = res.replace("\\", "\\\\");
		res = res.replace("\"", "\\\"");
		if (allowMultiline) {
			res = res.replace("\n", "\\n");
		}
		return res;
	}

	public static String JSONValueUnescape(String value, boolean allowMultiline) {
		String res = value;
		if (allowMultiline) {
			// Before the pairs collapse, only an n after an odd run of backslashes is a newline:
			// a\\nb (from a\nb) stays, a\nb becomes two lines.
			res = res.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\n", "$1\n");
		}
		res = res.replace("\\\\", "\\");
		res = res.replace("\\\"", "\"");
		return res;
	}
		public static SpannableString getUnderlineString(String text) {
		SpannableString span = new SpannableString(text);
		span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
		return span;
	}

}
