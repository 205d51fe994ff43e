/*
 * Provides a LinearLayout whose animation duration can be set from the panelDuration XML
 * attribute, defaulting to 300. The constructor reads that attribute and loads the fade animation
 * once. A nested SavedState carries one int through a Parcel, and a listener hides the panel when
 * an animation ends.
 */
package com.mitato.Gorgwasof;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout with a configurable animation duration and a fade animation.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // The current field value is passed as the default, so a layout without panelDuration
        // keeps 300.
        duration = array.getInt(R.styleable.SlidingPanel_panelDuration, duration);

        array.recycle();

        // Load the fade animation just once
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }


    /**
     * Saves the state for persistence
     */
    static class SavedState extends BaseSavedState {

        int value;

        private SavedState(Parcel in) {
            super(in);

            // Read after the superclass state, in the same order writeToParcel writes it;
            // reordering only one side would misread the parcel.
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(this.value);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking layout space once the
            // animation finishes.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
}
