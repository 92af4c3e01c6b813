/*
 * Binds the same magazine posts into a RecyclerView by implementing HeaderRecyclerViewAdapter's
 * header, footer and basic-row hooks. The header is off, while the footer is a full-width progress
 * row that setStopLoad(true) hides, laid out for a StaggeredGridLayoutManager grid. Magazine rows
 * fill text from each post's JSONObject and load the post image and avatar through Universal Image
 * Loader, choosing cover on tablets and thumbnail elsewhere. Rows report taps to a static click
 * listener and share posts through a send chooser, and addItem appends a post and notifies its
 * insertion.
 */
package com.alvelio.viss.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvelio.viss.R;
import com.alvelio.viss.activity.MyTabActivity;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.model.Magazine;
import com.alvelio.viss.util.Util;
import com.alvelio.viss.widget.ScaleImageView;

import java.util.List;

import org.json.JSONObject;

public class MagazineAdapter_RecyclerView extends HeaderRecyclerViewAdapter {

    /**
     * Static, so the listener is shared by every instance of this adapter and the latest
     * setOnItemClickListener call wins for all of them.
     */
    public static OnItemClickListener mOnItemClickListener = null;
    private LayoutInflater mInflater;
    private Context mContext;
    private List<Magazine> magazines;
    ImageLoader mimageLoader;
    DisplayImageOptions options, author_options;
    /**
     * When true, the footer row is bound as GONE.
     */
    private boolean isStopLoad = false;

    public MagazineAdapter_RecyclerView(Context context, List<Magazine> magazines) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.magazines = magazines;
        mimageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().
                        showImageOnLoading(R.drawable.item_default)
                // 设置图片Uri为空或是错误的时候显示的图片
                .showImageForEmptyUri(R.drawable.item_default)
                // 设置图片加载/解码过程中错误时候显示的图片
                .showImageOnFail(R.drawable.item_default)
                .cacheInMemory(true)                    // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                      // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)               // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)    // 设置图片的解码类型
                .build(); // 构建完成
        author_options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.checkout__icon_login)
                // 设置图片Uri为空或是错误的时候显示的图片
                .showImageForEmptyUri(R.drawable.checkout__icon_login)
                        // 设置图片加载/解码过程中错误时候显示的图片
                .showImageOnFail(R.drawable.checkout__icon_login)
                .cacheInMemory(true)                // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                  // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)           // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .build(); // 构建完成
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
    }

    /**
     * Takes effect on the footer's next bind only; nothing here notifies the RecyclerView.
     */
    public void setStopLoad(boolean isStopLoad) {
        this.isStopLoad = isStopLoad;
    }

    /**
     * Replaces the list reference without notifying; addItem later changes whichever list was
     * passed here.
     */
    public void update(List<Magazine> magazines) {
        this.magazines = magazines;
    }

    /**
     * Appends in place to the caller's list and notifies one insertion at getItemCount() - 1; with
     * a null list it does nothing.
     */
    public void addItem(Magazine magazine) {
        if (magazines != null) {
            magazines.add(magazine);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * No header row, so onCreateHeaderViewHolder returns null and onBindHeaderView stays empty.
     */
    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public boolean useFooter() {
        return true;
    }

    /**
     * Inflated against the parent with attachToRoot false, so the footer gets the RecyclerView's
     * layout params without being attached yet.
     */
    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_more_progress, parent, false);
        return new FooterViewHolder(v);
    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
        FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        footerViewHolder.itemView.setVisibility(isStopLoad ? View.GONE : View.VISIBLE);
        // The cast requires a StaggeredGridLayoutManager; full span stretches the footer across
        // all columns instead of a single cell.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFullSpan(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.magazine_list_item, parent, false);
        return new MagazineViewHolder(v);
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, final int position) {
        final MagazineViewHolder viewHolder = (MagazineViewHolder) holder;
        // The listener captures position as it was at this bind and is replaced on every bind.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            }
        });
        // Placeholders first, so a recycled holder drops the previous post's images before the
        // asynchronous loads finish.
        viewHolder.author_thumbnail.setImageResource(R.drawable.checkout__icon_login);
        viewHolder.magazine_thumbnail.setImageResource(R.drawable.item_default);
        final Magazine magazine = magazines.get(position);
        if (magazine != null) {
            // title, content_short, author.name and create_date must be present, since opt returns
            // null for a missing key and toString then throws.
            viewHolder.magazine_title.setText(magazine.getJSONObject().opt("title").toString());
            viewHolder.content_short.setText(magazine.getJSONObject().opt("content_short").toString());
            viewHolder.author_name.setText(magazine.getJSONObject().optJSONObject("author").opt("name").toString());
            viewHolder.create_date.setText(magazine.getJSONObject().opt("create_date").toString());
            String imagePath = null;
            JSONObject post = magazine.getJSONObject();

            // Posts of type user use image_url. Others use cover when Util.isTabletDevice reports
            // a tablet and thumbnail otherwise, and a missing field is caught, leaving imagePath
            // null so item_default shows.
            if (post.optString("type").equals("user")) {
                imagePath = post.optString("image_url", "");
            } else {
                try {
                    if (Util.isTabletDevice(mContext)) {
                        imagePath = post.opt("cover").toString();
                    } else {
                        imagePath = post.opt("thumbnail").toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String authorImagePath = JPath.parse(post, "author/avatar", "");

            // Rebuilt each bind so the button shares the magazine this holder now shows.
            viewHolder.imageButtonShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    share(mContext, magazine.getJSONObject().opt("title").toString(), magazine.getJSONObject().opt("url_path").toString());
                }
            });
            mimageLoader.displayImage(authorImagePath, viewHolder.author_thumbnail, author_options);
            mimageLoader.displayImage(imagePath, viewHolder.magazine_thumbnail, options);
        }
    }

    @Override
    public int getBasicItemCount() {
        // A null list gives zero magazine rows.
        return magazines == null ? 0 : magazines.size();
    }

    @Override
    public int getBasicItemType(int position) {
        // Every magazine row reports the same type, 999, since all of them use one layout.
        return 999;
    }


    /**
     * Receives the tapped row view and its position as captured at bind time.
     */
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * The subject is the title and the text is the title plus the blog address with url_path
     * appended, shown in a chooser titled by post_share_title; MyTabActivity.isreturn is then set
     * to false.
     */
    private void share(Context mContext, String title, String url_path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        String body = String.format("%s %s", title, "http://blog.example/" + url_path);
        share.putExtra(Intent.EXTRA_TEXT, body);
        share.setType("text/plain");
        mContext.startActivity(Intent.createChooser(share, mContext.getString(R.string.post_share_title)));
        MyTabActivity.isreturn = false;
    }


    /**
     * Looks up the row's child views once at creation so each bind reuses them.
     */
    public static class MagazineViewHolder extends RecyclerView.ViewHolder {
        public ScaleImageView magazine_thumbnail;
        public TextView magazine_title;
        public TextView content_short;
        public ImageView author_thumbnail;
        public TextView author_name;
        public TextView create_date;
        public ImageButton imageButtonShare;

        public MagazineViewHolder(View itemView) {
            super(itemView);
            magazine_thumbnail = (ScaleImageView) itemView.findViewById(R.id.magazine_thumbnail);
            magazine_title = (TextView) itemView.findViewById(R.id.magazine_title);
            content_short = (TextView) itemView.findViewById(R.id.content_short);
            author_thumbnail = (ImageView) itemView.findViewById(R.id.author_thumbnail);
            author_name = (TextView) itemView.findViewById(R.id.author_name);
            create_date = (TextView) itemView.findViewById(R.id.create_date);
            imageButtonShare = (ImageButton) itemView.findViewById(R.id.imageButtonShare);
        }
    }

    /**
     * Holds the progress bar from layout_more_progress shown as the footer.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public FooterViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.more_footer);
        }
    }
}
