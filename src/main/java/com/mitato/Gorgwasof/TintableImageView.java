package com.mitato.Gorgwasof;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that applies the tint resource if specified in attributes.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Default mode for tints loaded from XML. setTint replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * See android.widget.ImageView
     */
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    /**
     * See android.widget.ImageView
     */
    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Applies the tint to the view.
     */
    private void applyTint() {
        if (tintList != null) {
            // A colour list with no entry for the current state yields 0, which is fully
            // transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Called by constructors to load any tint attributes specified in XML.
     */
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // If a referenced colour resource is missing, the exception is dropped and the view stays
        // untinted.
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // Load and apply the tint resource attribute if specified
                int tintResource = array.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                // Resource references resolve through AppCompatResources. A literal colour is read
                // directly, and an absent attribute yields null, which means no tint.
                if (tintResource != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResource);
                }
                else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tintColor);
                }

                array.recycle();

                // Applied at construction so the first draw already uses the tint.
                applyTint();
            }
        }
        catch (Resources.NotFoundException ignored) {}
    }

    /**
     * Sets the tint list and mode and applies them as a color filter.
     */
    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        tintList = colorStateList;
        tintMode = mode;

        // A null list clears the filter, but the mode is still stored for later calls.
        if (colorStateList != null) {
            super.setColorFilter(colorStateList.getColorForState(this.getDrawableState(), 0), mode);
            this.invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    /**
     * Called when drawable state changes.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Reapply as state changes
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
