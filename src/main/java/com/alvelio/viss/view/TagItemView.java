/*
 * Shows a post's tags as a row of type icons and a comma-separated line of tag values, and hides
 * both when there are none. Child views are found on attach, so tags given earlier are only
 * stored, then drawn when the view attaches.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagItemView extends LinearLayout {

    LinearLayout iconContainerView;
    TextView namesTv;
    JSONArray tags;

    public TagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.iconContainerView = (LinearLayout) findViewById(R.id.iconContainer);
        this.namesTv = (TextView) findViewById(R.id.textViewTagNames);
        this.loadTags();
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
        // A non-null container means the view has attached, so rendering can happen now.
        if (iconContainerView != null) {
            loadTags();
        }
    }

    private void loadTags() {
        if (tags == null || tags.length() == 0) {
            iconContainerView.setVisibility(GONE);
            namesTv.setVisibility(GONE);
            return;
        } else {
            iconContainerView.setVisibility(VISIBLE);
            namesTv.setVisibility(VISIBLE);
        }

        // Cleared first so that repeated calls replace the icons instead of adding more.
        this.iconContainerView.removeAllViews();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            ImageView iconIv = new ImageView(this.getContext());

            // The separator goes only between names: values a and b give "a, b".
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(tag.optString("tag_value"));

            String tagType = tag.optString("tag_type");

            iconIv.setImageResource(Util.getTagIconResource(getContext(), tagType, "l", "dark"));

            LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconContainerView.addView(iconIv, lp);
        }

        namesTv.setText(sb.toString());
    }
}
