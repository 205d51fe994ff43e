package com.mitato.Gorgwasof;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

/**
 * Holds configuration settings for Glide's components
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// Prefer high-quality ARGB_8888 for decoded images
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}
	/**
	 * Empty on purpose: nothing is added or replaced, so Glide keeps its default components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) { }
}
