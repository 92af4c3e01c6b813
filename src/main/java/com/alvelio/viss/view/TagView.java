/*
 * A tag label that shows a tag's URL-decoded name with its type icon as a compound drawable on the
 * left or right. The background is picked by vertical direction, horizontal direction and whether
 * the tag can be bought. loadTagData sets the icon and text, and TagPanelView sets the directions
 * during layout. setVerticalDirection reads towardRight, so the horizontal direction has to be set
 * first.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagView extends TextView {

    private JSONObject tag;
    private int iconRes = R.drawable.itemtype__icons_other_dark;
    boolean towardRight = true;

    OnShopableTagClickListener onShopableLinkOpenListener;

    public interface OnShopableTagClickListener {
        void onClick(TagView view, JSONObject tag);
    }

    public void loadTagData(JSONObject tag) {
        this.tag = tag;
        loadTagInfo();
    }

    /**
     * This constructor puts the icon on the left at once; the attribute constructor leaves it
     * until loadTagData.
     */
    public TagView(Context context) {
        super(context);
        setHorizontalDirection(false);
    }

    public static TagView inflateInto(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TagView tagView = (TagView) inflater.inflate(R.layout.tag_view, parent, false);
        if (parent != null)
            parent.addView(tagView);
        return tagView;
    }

    public TagView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    private void loadTagInfo() {
        String tagType = JPath.parse(tag, "info/tag_type", "");
        int iconResource = Util.getTagIconResource(this.getContext(), tagType, "l", "dark");
        // 0 means no icon matched the type, so the generic one is used.
        if (iconResource == 0) {
            iconResource = R.drawable.itemtype__iconl_other_dark;
        }
        this.iconRes = iconResource;
        setTagTypeImageResource(iconRes);
        setText(getTagName());
    }

    private void setTagTypeImageResource(int res) {
        Drawable d = this.getResources().getDrawable(res);
        // The cast requires a bitmap resource; any other drawable type throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

        int side = (int) this.getResources().getDimension(R.dimen.tag_icon_dimen);
        BitmapDrawable dr = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bitmap,
                (int) this.getResources().getDimension(R.dimen.tag_icon_dimen), (int) this.getResources().getDimension(R.dimen.tag_icon_dimen),
                true));

        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds;
        // the icon is scaled to a square of tag_icon_dimen.
        dr.setBounds(0, 0, side, side);
        setCompoundDrawables(towardRight ? null : dr, null, towardRight ? dr : null, null);
        d.setCallback(null);
    }

    public void setVerticalDirection(boolean towardUpOrDown) {
        // Builds a name such as tag__topleft_buy for an upward, left-facing, buyable tag.
        String resName = String.format("tag__%s%s%s", towardUpOrDown ? "top" : "bottom", towardRight ? "right" : "left", isShopable() ? "_buy" : "");
        this.setBackgroundResource(Util.getDrawableResourceIdByName(this.getContext(), resName));
    }

    public JSONObject getJSON() {
        return tag;
    }

    private String getTagName() {
        String tagName = JPath.parse(tag, "info/tag_value/name", "");
        try {
            // Decodes escapes, turning red%20dress into red dress. A malformed escape throws
            // IllegalArgumentException, which is caught so the raw name is kept.
            tagName = URLDecoder.decode(tagName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
        }
        return tagName;
    }

    private boolean isShopable() {
        String url = getShopableLink();
        // A tag is buyable when buy_now/url is non-empty or the products array has entries.
        return (url != null && url.length() != 0) || JPath.parse(tag, "products", new JSONArray()).length() != 0;
    }

    private String getShopableLink() {
        return JPath.parse(tag, "buy_now/url", "");
    }

    public void setHorizontalDirection(boolean towardRightOrLeft) {
        // Rebuilds the icon on the new side; the background follows only at the next
        // setVerticalDirection.
        this.towardRight = towardRightOrLeft;
        setTagTypeImageResource(iconRes);
    }

    public void setOnShopableLinkOpenListener(OnShopableTagClickListener onShopableLinkOpenListener) {
        this.onShopableLinkOpenListener = onShopableLinkOpenListener;
    }
}
