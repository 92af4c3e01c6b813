/*
 * Turns touches on feed images into single-tap clicks and double-tap likes, but only while an
 * account exists; otherwise onTouch() returns false and the view handles the touch itself. Each
 * ACTION_DOWN is copied and mapped weakly to the touched view, and every event goes to a
 * GestureDetector. The detector's tap callbacks receive a down event, which getMotionEvent()
 * matches to the stored copy to recover the view. A single tap calls onClick(View) and plays a
 * click sound. A double tap calls the subclass hook, fades a like image in over the view's parent,
 * vibrates and plays a sound.
 */
package com.alvelio.viss.feed;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class FeedImageListener
		extends GestureDetector.SimpleOnGestureListener
		implements View.OnTouchListener, View.OnClickListener {

	final GestureDetector detector;
	Map<MotionEvent, WeakReference<View>> eventViewMap = new LinkedHashMap<MotionEvent, WeakReference<View>>();
	/**
	 * Up to 10 streams on the notification stream; the sound loaded in the constructor plays on
	 * each double tap.
	 */
	SoundPool pool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
	int soundId = 0;

	public FeedImageListener(Context context) {
		detector = new GestureDetector(context, this);
		soundId = pool.load(context, R.raw.glass, 0);
	}

	private MotionEvent getMotionEvent(MotionEvent e) {
		for (MotionEvent evt : eventViewMap.keySet()) {
			// Exact match on x, y and event time, so an obtained copy matches the down event it
			// was taken from; with no match the result is null.
			if (evt.getX() == e.getX() && evt.getY() == e.getY() && evt.getEventTime() == e.getEventTime()) {
				return evt;
			}
		}
		return null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (AccountManager.getInstance().hasAccount()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Only the previous ACTION_DOWN can still be asked for (as the first tap of a double
				// tap), so older copies, left by second taps, long presses and scrolls, are dropped.
				Iterator<MotionEvent> older = eventViewMap.keySet().iterator();
				// The map keeps insertion order, so the iterator yields the oldest copies first.
				// Trimming to one before adding keeps at most two, and each dropped copy is
				// recycled.
				while (eventViewMap.size() > 1) {
					older.next().recycle();
					older.remove();
				}
				// Copied with obtain() because the framework may recycle the original event after
				// dispatch.
				eventViewMap.put(MotionEvent.obtain(event), new WeakReference<View>(v));
			}
			detector.onTouchEvent(event);
			// Returning true consumes the down event, so the rest of the gesture reaches this
			// listener.
			return true;
		} else {
			return false;
		}
	}

	protected abstract void onDoubleTap(View view);

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (AccountManager.getInstance().hasAccount()) {
			MotionEvent backup = getMotionEvent(e);
			View v = eventViewMap.get(backup).get();
			if (v != null) {
				onDoubleTap(v);
				final ViewGroup parent;
				if (v.getParent() != null) {
					parent = (ViewGroup) v.getParent();
					final ImageView likeIv = new ImageView(v.getContext());
					likeIv.setScaleType(ImageView.ScaleType.CENTER);
					likeIv.setImageResource(R.drawable.explore__item_like_effect);
					likeIv.setBackgroundResource(android.R.color.transparent);
					// Alpha is set to 0 before the view is added, so it starts hidden and only the
					// 400 ms fade reveals it.
					ObjectAnimator.ofFloat(likeIv, "alpha", 0).setDuration(0).start();
					parent.addView(likeIv);

					ObjectAnimator showLike = ObjectAnimator.ofFloat(likeIv, "alpha", 1);
					AnimatorSet set = new AnimatorSet();
					set.setDuration(400);
					set.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Removal happens 700 ms after the fade ends or is cancelled.
							// removeLikeView() checks the parent first, so a second call does
							// nothing.
							removeLikeView(likeIv);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							removeLikeView(likeIv);
						}
					});
					set.play(showLike);
					set.start();
					Vibrator vibrator = (Vibrator) v.getContext().getSystemService(
							Context.VIBRATOR_SERVICE);
					vibrator.vibrate(100);
					// Volume 0.3 on both channels, priority 0, no loop, normal rate.
					pool.play(soundId, 0.3f, 0.3f, 0, 0, 1);
				}

			}
			// The copy is removed from the map and recycled once the double tap is handled.
			eventViewMap.remove(backup);
			backup.recycle();
		}

		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		MotionEvent backup = getMotionEvent(e);
		View v = eventViewMap.get(backup).get();
		if (v != null) {
			onClick(v);
			v.playSoundEffect(SoundEffectConstants.CLICK);
		}
		eventViewMap.remove(backup);
		return true;
	}

	private void removeLikeView(final View likeIv) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (likeIv.getParent() != null) {
					((ViewGroup) likeIv.getParent()).removeView(likeIv);

				}
			}
		}, 700);
	}
}
