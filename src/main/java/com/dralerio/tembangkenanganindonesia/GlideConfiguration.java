package com.dralerio.tembangkenanganindonesia;

import com.bumptech.glide.GlideBuilder;

/**
 * Glide module that prefers ARGB_8888 decoding, spending memory for colour quality.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
