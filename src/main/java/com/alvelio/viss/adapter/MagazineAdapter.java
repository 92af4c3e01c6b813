/*
 * Feeds magazine posts into a ListView, each Magazine carrying a JSONObject whose fields fill one
 * magazine_list_item row. getView reuses rows through a ViewHolder kept in the view's tag and
 * writes the title, summary, author name and date. It then hands the post image and author avatar
 * to the shared Universal Image Loader, using two option sets with different placeholders. Each
 * row's share button opens a plain-text send chooser built from the post's title and url_path.
 */
package com.alvelio.viss.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvelio.viss.R;
import com.alvelio.viss.activity.MyTabActivity;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.model.Magazine;
import com.alvelio.viss.widget.ScaleImageView;

import java.util.List;

import org.json.JSONObject;

public class MagazineAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
    private Context mContext;
    private List<Magazine> magazines;
    /**
     * Shared ImageLoader singleton; it must be initialised with a configuration before the first
     * getView.
     */
    ImageLoader mimageLoader;
    /**
     * options serves post images with item_default as placeholder; author_options serves avatars
     * with checkout__icon_login.
     */
    DisplayImageOptions options,author_options;
    

    public MagazineAdapter(Context context,List<Magazine> magazines) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.magazines = magazines;
        mimageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().
				showImageOnLoading(R.drawable.item_default)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.item_default) 
				// 设置图片加载/解码过程中错误时候显示的图片
				.showImageOnFail(R.drawable.item_default).cacheInMemory(true)  // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)  // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.build(); // 构建完成
        author_options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.checkout__icon_login)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.checkout__icon_login) 
				// 设置图片加载/解码过程中错误时候显示的图片
				.showImageOnFail(R.drawable.checkout__icon_login).cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.build(); // 构建完成
    }


	/**
	 * Swaps the backing list without notifying, so the caller must call notifyDataSetChanged.
	 */
	public void update(List<Magazine> magazines) {
		this.magazines = magazines;
	}


	@Override
	public int getCount() {
		// A null list reads as empty rather than throwing.
		return magazines == null ? 0 : magazines.size();
	}

	@Override
	public Object getItem(int i) {
		return magazines == null ? null : magazines.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the row id.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		ViewHolder holder = null;
        final Magazine magazine;
        if (view == null) {
            // 使用自定义的list_items作为布局  
        	view = mInflater.inflate(R.layout.magazine_list_item, null);
            // 初始化组件 
        	holder = new ViewHolder();
            holder.magazine_thumbnail = (ScaleImageView) view.findViewById(R.id.magazine_thumbnail);
            holder.magazine_title = (TextView) view.findViewById(R.id.magazine_title);
            holder.content_short = (TextView) view.findViewById(R.id.content_short);
            holder.author_thumbnail = (ImageView) view.findViewById(R.id.author_thumbnail);
            holder.author_name = (TextView) view.findViewById(R.id.author_name);
            holder.create_date = (TextView) view.findViewById(R.id.create_date);
            holder.imageButtonShare = (ImageButton) view.findViewById(R.id.imageButtonShare);

            view.setTag(holder);
		} else {
            holder = (ViewHolder) view.getTag();
        }
		// Placeholders are set before the asynchronous loads start, so a recycled row does not
		// keep the previous post's images while the new ones arrive.
		holder.author_thumbnail.setImageResource(R.drawable.checkout__icon_login);
		holder.magazine_thumbnail.setImageResource(R.drawable.item_default);
		 magazine = magazines.get(i);
		    if (magazine != null) {
		    	// title, content_short, author.name and create_date must be present, since opt
		    	// returns null for a missing key and toString then throws.
		    	holder.magazine_title.setText(magazine.getJSONObject().opt("title").toString());
		    	holder.content_short.setText(magazine.getJSONObject().opt("content_short").toString());
		    	holder.author_name.setText(magazine.getJSONObject().optJSONObject("author").opt("name").toString());
		    	holder.create_date.setText(magazine.getJSONObject().opt("create_date").toString());
		    String imagePath = null;
			JSONObject post = magazine.getJSONObject();
			
			// Posts of type user take their picture from image_url, defaulting to an empty string;
			// other posts use thumbnail, and a missing thumbnail is caught, leaving imagePath
			// null. Both the empty and the null path show the item_default placeholder set for
			// empty URIs.
			if(post.optString("type").equals("user")){
				imagePath = post.optString("image_url", "");
			}else{
				  try{
					  imagePath = post.opt("thumbnail").toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String authorImagePath = JPath.parse(post, "author/avatar", "");
			
			// The listener is rebuilt on every bind and captures this row's magazine, so a
			// recycled button shares the post now shown, not the one it was first bound to.
			holder.imageButtonShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					share(mContext,magazine.getJSONObject().opt("title").toString(),magazine.getJSONObject().opt("url_path").toString());
				}
			});
			mimageLoader.displayImage(authorImagePath, holder.author_thumbnail, author_options);
			mimageLoader.displayImage(imagePath, holder.magazine_thumbnail, options);
		    }
        return view;
	}
	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder {
		ScaleImageView magazine_thumbnail;
	    TextView magazine_title;
	    TextView content_short;
	    ImageView author_thumbnail;
	    TextView author_name;
	    TextView create_date;
	    ImageButton imageButtonShare;
	}
	
	/**
	 * The subject is the title and the body is the title, a space, then the blog address with
	 * url_path appended, shown in a chooser titled by post_share_title. mContext has to be an
	 * Activity, because the intent carries no new-task flag. MyTabActivity.isreturn is set to
	 * false afterwards.
	 */
	private void share(Context mContext, String title, String url_path) {

		Intent share = new Intent(android.content.Intent.ACTION_SEND);

		share.putExtra(Intent.EXTRA_SUBJECT, title);

		String body = String.format("%s %s", title, "http://blog.example/" + url_path);

		share.putExtra(Intent.EXTRA_TEXT, body);

		share.setType("text/plain");

		mContext.startActivity(Intent.createChooser(share, mContext.getString(R.string.post_share_title)));
		MyTabActivity.isreturn = false;
	}

}
