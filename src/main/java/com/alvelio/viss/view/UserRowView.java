/*
 * A user row with a name, a profile picture and, depending on Mode, a follow or invite control.
 * The follow or invite state is kept in the selected flag of that mode's image button, with its
 * text label set to match. initView wires both text labels to onClick, which flips the state for
 * the current mode and then tells an optional listener. setMode records the mode and shows the
 * matching control only when an account exists.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;

public class UserRowView extends FrameLayout implements View.OnClickListener {

    public interface OnFollowButtonClickedListener {
        void onFollowButtonClicked(UserRowView view);
    }

    public enum Mode {
        Normal, Follow, Invite
    }

    /**
     * Normal is the default, and in it setFollowButtonSelected changes nothing.
     */
    private Mode mode = Mode.Normal;

    public UserRowView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Must run before text clicks can reach onClick; it also resets the picture to the default.
     */
    public void initView(String title) {
        TextView tv = (TextView) findViewById(R.id.textViewName);
        tv.setText(title);

        ImageView iv = (ImageView) findViewById(R.id.imageViewProfile);
        iv.setImageResource(R.drawable.mine__profilepic_default);

        View followTv = findViewById(R.id.textview_follow);
        followTv.setOnClickListener(this);

        View inviteTv = findViewById(R.id.textview_invite);
        inviteTv.setOnClickListener(this);
    }

    public void setOnProfileClickListener(OnClickListener listener) {
        findViewById(R.id.imageViewProfile).setOnClickListener(listener);
    }

    /**
     * Only Follow and Invite change anything. In Invite mode, true shows the invite label and
     * false the invited one, and the invite button records it. A null Boolean throws on unboxing.
     */
    public void setFollowButtonSelected(Boolean followed) {
        switch (getMode()) {
        case Follow:
            ImageButton button = (ImageButton) findViewById(R.id.imageButtonFollow);
            TextView tv = (TextView) findViewById(R.id.textview_follow);
            if (followed) {
                tv.setText(R.string.follow_button_following);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                tv.setText(R.string.follow_button_follow);
                tv.setTextColor(Color.parseColor("#000000"));
            }

            // Follow mode records the state through the follow button's selected flag.
            button.setSelected(followed);
            break;
        case Invite:
            TextView tv2 = (TextView) findViewById(R.id.textview_invite);
            if (followed) {
                tv2.setText(R.string.invite_button_invite);
                tv2.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                tv2.setText(R.string.invite_button_invited);
                tv2.setTextColor(Color.parseColor("#26a7be"));
            }
            findViewById(R.id.imageButtonInvite).setSelected(followed);
            break;
        default:
            break;
        }

    }

    /**
     * Holds a single listener; setting another replaces it.
     */
    OnFollowButtonClickedListener listener = null;

    @Override
    public void onClick(View v) {
        // Normal mode reads the follow button, but setFollowButtonSelected ignores Normal, so a
        // click there only notifies the listener.
        ImageButton ib = ((ImageButton) findViewById(getMode() == Mode.Invite ? R.id.imageButtonInvite : R.id.imageButtonFollow));

        // The new state is the inverse of the selection of the current mode's button, whichever
        // text was clicked.
        setFollowButtonSelected(!ib.isSelected());

        if (listener != null)
            listener.onFollowButtonClicked(this);
    }

    public void setMode(Mode mode) {
        // Without an account the controls keep their current visibility, yet the mode is still
        // stored, so setFollowButtonSelected and clicks act on it. Normal hides both controls.
        if (AccountManager.getInstance().hasAccount()) {
            int followVisibility = View.GONE;
            int inviteVisibility = View.GONE;

            switch (mode) {
            case Follow:
                followVisibility = View.VISIBLE;
                break;
            case Invite:
                inviteVisibility = View.VISIBLE;
                break;
            default:
                break;
            }
            // These views are different from the image buttons that hold the selected state.
            findViewById(R.id.buttonInvite).setVisibility(inviteVisibility);
            findViewById(R.id.buttonFollow).setVisibility(followVisibility);
        }

        this.mode = mode;
    }

    public Mode getMode() {
        return this.mode;
    }

    /**
     * Reads the follow button's flag regardless of the current mode.
     */
    public boolean isFollowButtonSelected() {
        ImageButton ib = ((ImageButton) findViewById(R.id.imageButtonFollow));
        return ib.isSelected();
    }

    public boolean isInviteButtonSelected() {
        ImageButton button = (ImageButton) findViewById(R.id.imageButtonInvite);
        return button.isSelected();
    }

    /**
     * Each image setter targets the same profile view and replaces the default picture set by
     * initView.
     */
    public void setImage(Bitmap image) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewProfile);
        iv.setImageBitmap(image);
    }

    public void setImageDrawable(Drawable drawable) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewProfile);
        iv.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewProfile);
        iv.setImageResource(resId);
    }

    public void setImageVisibility(int visibility) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewProfile);
        iv.setVisibility(visibility);
    }

    public void setOnFollowButtonClickedListener(OnFollowButtonClickedListener listener) {
        this.listener = listener;
    }

}
