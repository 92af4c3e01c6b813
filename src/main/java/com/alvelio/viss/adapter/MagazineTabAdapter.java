/*
 * Binds a list of MagazineTab titles into RecyclerView rows and keeps exactly one row selected.
 * Each bound row carries its index as its tag and uses the adapter itself as click handler. A
 * click stores that index as the selection, tells the registered ViewHolderClicks, then rebinds
 * every row so the selected state moves to the new row.
 */
package com.alvelio.viss.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.model.MagazineTab;

import java.util.List;

public class MagazineTabAdapter extends RecyclerView.Adapter<MagazineTabAdapter.ViewHolder> implements View.OnClickListener {
    private List<MagazineTab> tabs;
    /**
     * Selected index, 0 at start so the first tab shows as selected; only onClick changes it.
     */
    private int position;
    private ViewHolderClicks mClicklistener;
    private Context mContext;

    public MagazineTabAdapter(Context context, List<MagazineTab> tabs) {
    	position = 0;
        mContext = context;
        this.tabs = tabs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.magazine_tab_item, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
    	MagazineTab tab = tabs.get(i);
    	viewHolder.itemView.setTag(i);
		viewHolder.itemView.setOnClickListener(this);
		// The else branch matters because a recycled view may still carry the selected state of
		// another row.
		if (i == position) {
			viewHolder.itemView.setSelected(true);
		}
		else {
			viewHolder.itemView.setSelected(false);
		}
		viewHolder.magazine_tab.setText(tab.getTitle());
		// A new Typeface is created from the asset on every bind.
		Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaNeueLTStd-Cn.otf");
		viewHolder.magazine_tab.setTypeface(typeFace);
		
    }

	@Override
	public int getItemCount() {
		return tabs == null ? 0 : tabs.size();
	}
	

	public interface ViewHolderClicks {
        public void onTabClick(View tab);
    }
	
	@Override
	public void onClick(View v) {
		// With no listener registered, clicks are ignored and the selection does not move.
		if (mClicklistener != null) {
			position = (Integer) v.getTag();
			mClicklistener.onTabClick(v);
			notifyDataSetChanged();
		}
	}
	
    public void setOnItemClickListener(ViewHolderClicks clicklistener) {
        mClicklistener = clicklistener;
    }
    
	public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView magazine_tab;
        
		public ViewHolder(View v) {
            super(v);
            magazine_tab = (TextView) v.findViewById(R.id.magazine_tab);
        }
	}
}
