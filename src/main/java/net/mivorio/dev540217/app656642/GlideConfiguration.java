/*
 * A Glide module that makes Glide prefer ARGB_8888 bitmaps when decoding and registers no extra
 * components.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components are used unchanged.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
