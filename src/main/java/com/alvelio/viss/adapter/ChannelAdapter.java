/*
 * Flattens merchants and channels into one ListView sequence of grouped rows: a single
 * featured-title row, then one row per merchant, then one row per channel. getCount(int) gives
 * each view type's row count. getItemViewType, getRowInViewType and getItem each walk the types in
 * ascending number, subtracting those counts to turn a list position into a type and a row inside
 * it. getView draws title rows as styled TextViews and data rows from channel_row, with a name, a
 * width-scaled background bitmap and an alpha that dims all but the selected position. setDatas
 * and setSelectedItem supply the state these lookups read.
 */
package com.alvelio.viss.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.User;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {
	/**
	 * The numeric values set the row order, because every lookup walks types 0 to 6 in ascending
	 * order: merchant title (3), merchants (4), channel title (5), channels (6). Each value must
	 * stay below getViewTypeCount.
	 */
	public static final int ItemViewTypeChannel = 6, ItemViewTypeMerchant = 4, ItemViewTypeChannelTitle = 5, ItemViewTypeMerchantTitle = 3;
	/**
	 * List position of the highlighted row; -1 means no selection, so every data row is drawn at
	 * full opacity.
	 */
	private int selectedItem = -1;
	private List<Channel> channels = new ArrayList<Channel>();
	/**
	 * Channel background bitmaps matched to channels by index; the list may be shorter than
	 * channels, and rows without a bitmap fall back to a fixed height.
	 */
	private ArrayList<Bitmap> channelImages = new ArrayList<Bitmap>();
	private List<User> merchants = new ArrayList<User>();
	/**
	 * Merchant background bitmaps, matched to merchants by index in the same way.
	 */
	private ArrayList<Bitmap> merchantImages = new ArrayList<Bitmap>();

	/**
	 * Assigns the four references and does not call notifyDataSetChanged, so the caller must
	 * refresh the list afterwards; channels and merchants must be non-null because getCount(int)
	 * calls size() on them.
	 */
	public void setDatas(List<Channel> channels, ArrayList<Bitmap> channelImages, List<User> merchants, ArrayList<Bitmap> merchantImages) {
		this.channels = channels;
		this.channelImages = channelImages;
		this.merchants = merchants;
		this.merchantImages = merchantImages;
	}

	/**
	 * Subtracts each type's row count from position until the result goes negative, and the type
	 * reached at that point owns the row. Example with 2 merchants and 3 channels: position 4
	 * passes types 0 to 2 (no rows), type 3 leaves 3, type 4 leaves 1, type 5 leaves 1, and type 6
	 * gives -2, so the row is a channel. A position at or past getCount() runs out of types and
	 * returns getViewTypeCount().
	 */
	@Override
	public int getItemViewType(int position) {
        int viewTypes = this.getViewTypeCount();
        for(int i = 0; i < viewTypes; ++i) {
            int realPosition = position - this.getCount(i);
            if(realPosition < 0) {
                return i;
            }

            position = realPosition;
        }

        return viewTypes;
	}

	/**
	 * Seven types, 0 to 6, so ListView keeps a recycle pool per type and the convertView handed to
	 * getView comes from a row of the same type; types 0 to 2 never have rows.
	 */
	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public int getCount() {
        // The total is the sum over all types; with 2 merchants and 3 channels that is 1 + 2 + 0 +
        // 3 = 6.
        int totalCount = 0;
        for(int i = 0; i < this.getViewTypeCount(); ++i) {
            totalCount += this.getCount(i);
        }
		return totalCount;

	}

    /**
     * One merchant-title row, one row per merchant or channel, and zero for every other type, the
     * channel title included.
     */
    private int getCount(int viewType) {
        int count = 0;
        switch(viewType) {
            case ItemViewTypeMerchantTitle:
                count = 1;
                break;
            case ItemViewTypeChannel:
                count = this.channels.size();
                break;
            case ItemViewTypeMerchant:
                count = this.merchants.size();
                break;
        }
        return count;
    }

	@Override
	public Object getItem(int position) {
        // The index inside the owning group, which is also the index into channels or merchants.
        int realPosition = this.getRowInViewType(position);
        Object obj = null;
        switch(this.getItemViewType(position)) {
            case ItemViewTypeMerchantTitle:
                // The title row yields its string resource id, boxed as Integer, which getView
                // turns into text; types without a case here yield null.
                obj = R.string.channel_title_featured;
                break;
            case ItemViewTypeChannel:
                obj = this.channels.get(realPosition);
                break;
            case ItemViewTypeMerchant:
                obj = this.merchants.get(realPosition);
                break;
        }
		return obj;
	}

    /**
     * Same walk as getItemViewType, but returns what is left of position inside the owning group;
     * with 2 merchants and 3 channels, position 4 gives 1, the second channel. For a position past
     * the end it returns the excess beyond the last group.
     */
    public int getRowInViewType(int position) {
        int viewType = this.getViewTypeCount();
        for(int i = 0; i < viewType; ++i) {
            int realPosition = position - this.getCount(i);
            if(realPosition < 0) {
                break;
            }

            position = realPosition;
        }

        return position;
    }

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = this.getItemViewType(position);
        View view = null;
        switch(viewType) {
            case ItemViewTypeChannelTitle:
            case ItemViewTypeMerchantTitle:
                // The label is built only when nothing is recycled; a recycled title view is
                // returned as it is, with the text it was created with.
                if (convertView == null) {
                    TextView label = new TextView(parent.getContext());
                    label.setTextAppearance(parent.getContext(), android.R.attr.textAppearanceLarge);
                    label.setTextColor(parent.getContext().getResources().getColor(R.color.channel_header_text));
                    // getItem returns the resource id for this row, so the label shows the
                    // featured title in upper case.
                    label.setText(parent.getContext().getString((Integer) this.getItem(position)).toUpperCase());
                    label.setBackgroundResource(R.drawable.nav__menu_grouptitle);
                    label.setGravity(Gravity.CENTER_VERTICAL);
                    label.setPadding(DisplayUtil.dipToPx(parent.getContext(), 10), 0, 0, 0);
                    convertView = label;
                }
                view = convertView;
                break;
            case ItemViewTypeChannel:
            case ItemViewTypeMerchant:
                if (convertView == null || convertView.getClass() != ViewGroup.class) {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.channel_row, null);
                }
                // The text colour is set on every bind, whether the row view was just inflated or
                // reused.
                TextView textView = (TextView) convertView.findViewById(R.id.textViewItemType);
                textView.setTextColor(parent.getContext().getResources().getColor(R.color.channel_text));
                String text = "";
                if(viewType == ItemViewTypeChannel) {
                    Channel channel = (Channel) this.getItem(position);
                    text = channel.getName();
                }
                else {
                    User user = (User) this.getItem(position);
                    text = user.getName();
                }

                textView.setText(text);

                // Once a selection exists, every data row except the selected one is dimmed to 0.2
                // alpha; with selectedItem at -1 all rows stay at 1.0. A zero-duration animator
                // applies the value at once through the library's alpha property.
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(convertView, "alpha", (selectedItem != -1 && selectedItem != position) ? 0.2f : 1.0f);
                alphaAnimation.setDuration(0);
                alphaAnimation.start();

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewBackground);
                Bitmap image = null;
                // Bitmaps are indexed by row inside the group, so channelImages.get(0) belongs to
                // the first channel; an index past the end of the bitmap list leaves image null.
                int realposition = this.getRowInViewType(position);
                if(viewType == ItemViewTypeChannel) {
                    if (realposition < channelImages.size()) {
                        image = channelImages.get(realposition);
                    }
                }
                else {
                    if (realposition < merchantImages.size()) {
                        image = merchantImages.get(realposition);
                    }
                }

                imageView.setImageBitmap(image);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if(image != null) {
                    // Keeps the bitmap's aspect ratio across the list's width: a 400 × 200 bitmap
                    // in a 1080-pixel-wide parent gets a height of 0.5 × 1080 = 540.
                    params.height = (int) (((float) image.getHeight()/image.getWidth()) * parent.getWidth());
                }
                else {
                    // Without a bitmap the row takes the fixed nav_menu_channel_height dimension,
                    // in pixels.
                    params.height = (int) parent.getContext().getResources().getDimension(R.dimen.nav_menu_channel_height);
                }

                view = convertView;
                break;
        }
		return view;
	}

    /**
     * Only merchant and channel rows can be clicked or selected; title rows cannot.
     */
    @Override
    public boolean isEnabled(int position) {
        int viewtype = this.getItemViewType(position);
        return (viewtype == ItemViewTypeChannel || viewtype == ItemViewTypeMerchant);
    }

	/**
	 * Notifies only when the selection actually changes, so repeated calls with the same position
	 * cause no redraw; -1 clears the highlight.
	 */
	public void setSelectedItem(int selectedItem) {
		if(this.selectedItem != selectedItem) {
			this.selectedItem = selectedItem;
			this.notifyDataSetChanged();
		}
	}
}
