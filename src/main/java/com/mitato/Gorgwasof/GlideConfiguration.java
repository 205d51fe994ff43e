package com.mitato.Gorgwasof;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * Holds configuration settings for Glide's components
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefer high-quality ARGB_8888 for decoded images
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
