/*
 * A panel that slides up into view at the bottom of a RelativeLayout parent and slides down while
 * fading out when hidden. The constructor reads the slide duration from XML and loads the fade
 * animation. setShown is the only entry point: it compares the request against the stored flag,
 * sets layout and visibility, and builds one AnimationSet. When hiding with animation, the
 * listener sets GONE only after the slide ends. SavedState wraps one int around the superclass
 * view state for parcelling.
 */
package com.ralrera.mohmad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;


public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	/**
	 * Holds the last requested state, not the actual visibility. It starts false, so a first
	 * setShown(false, ...) returns early even if the panel is on screen.
	 */
	private boolean shown = false;
	/**
	 * One shared instance, added to the set on every animated hide.
	 */
	private Animation fadeAnimation = null;

	/*
	 * Hides the panel once the slide-out animation has finished
	 */
	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
	};


	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Slide duration in milliseconds; it stays 300 when the attribute is unset.
		this.duration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		attributes.recycle();
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	public final void setShown(boolean shown, boolean animate) {
		// Repeated requests are ignored; for example, a second setShown(true, true) returns here
		// without restarting the slide.
		if(shown == this.shown)
			return;
		
		final Rect clippingRect = new Rect();
		//get visible layout area (part of panel that is not cut off by the screen
		final boolean visible = getLocalVisibleRect(clippingRect);

		TranslateAnimation anim = null;

		// Passing true makes the children share the set's interpolator, so the
		// AccelerateInterpolator set below drives both the slide and the fade.
		AnimationSet animSet = new AnimationSet(true);
		// The flag is updated before any animation starts, so a call made while the panel is still
		// sliding compares against the new state.
		this.shown = shown;
		if (shown) {
			//align this control to the bottom of its RelativeLayout parent
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams
					(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// This replaces any existing layout params with full width, wrap-content height and
			// bottom alignment.
			setLayoutParams(p);

			setVisibility(View.VISIBLE);
			if (animate) {
				// Starts one panel height below the final position and moves up to 0; with a
				// height of 200 px the panel rises 200 px. getHeight() comes from the last layout
				// pass.
				anim = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
			}
		}
		/*
		 * Only animate the hiding when the panel is currently visible
		 */
		else {
			if (animate && visible) {
				anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
				// A TranslateAnimation does not move the view itself, so without this listener the
				// panel would reappear in place once the slide ends.
				anim.setAnimationListener(this.hideAnimationListener);

				animSet.addAnimation(this.fadeAnimation);
			}
			else {
				// Hides at once when no animation is requested or when no part of the panel is on
				// screen.
				setVisibility(View.GONE);
			}
		}

		// anim stays null when hiding without a visible area, so the fade is never played on its
		// own.
		if (animate && anim != null) {
			animSet.addAnimation(anim);
			// Setting the duration on the set also sets it on every child, so it overrides the
			// fade resource's own duration.
			animSet.setDuration(duration);
			animSet.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(animSet);
		}
	}


	static class SavedState extends BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			// The int is read after the superclass state, the same order writeToParcel uses.
			savedValue = in.readInt();
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}
}
