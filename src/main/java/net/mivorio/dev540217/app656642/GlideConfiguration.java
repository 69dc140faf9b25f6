package net.mivorio.dev540217.app656642;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(final f_2 builder) {
        // Every builder passed to this hook gets PREFER_ARGB_8888.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
