package com.taldevo.alwabaasabyan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefers 32-bit ARGB_8888 decoding, 4 bytes per pixel, over lower-memory formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
