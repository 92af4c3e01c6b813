/*
 * Adds one inflated button per keyword to a flow layout and reports a click to the adapter with
 * the button's text minus its first character. setKeywords appends, keeping the buttons from
 * earlier calls.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.alvelio.viss.R;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class KeywordFlowLayout extends FlowLayout implements View.OnClickListener {

	public void setAdapter(KeywordFlowLayoutAdapter adapter) {
		this.adapter = adapter;
	}

	public KeywordFlowLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	private KeywordFlowLayoutAdapter adapter;

	public void setKeywords(List<String> keywords) {
		for (String keyword : keywords) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View keywordView = inflater.inflate(R.layout.keyword_view, null);

			Button btn = (Button) keywordView.findViewById(R.id.button);
			btn.setText(keyword);
			btn.setOnClickListener(this);
			this.addView(keywordView);
		}
	}

	@Override
	public void onClick(View v) {
		String title = ((Button) v).getText().toString();
		// Titles need at least two characters: "Xsale" is reported as "sale", while a
		// one-character title is ignored.
		if (title != null && title.length() > 1) {
			String keyword = title.substring(1);

			if (adapter != null) {
				adapter.onKeywordClick(keyword);
			}
		}
	}

	public interface KeywordFlowLayoutAdapter {
		void onKeywordClick(String keyword);
	}
}
