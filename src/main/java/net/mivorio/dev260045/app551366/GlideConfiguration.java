/*
 * Sets DecodeFormat.PREFER_ARGB_8888 on the GlideBuilder passed to a, assigning it to the
 * builder's g field.
 */
package net.mivorio.dev260045.app551366;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
