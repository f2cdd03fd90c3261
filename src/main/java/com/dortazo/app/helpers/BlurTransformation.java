package com.dortazo.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that blurs images with the RenderScript blur intrinsic at radius 10.
 */
public class BlurTransformation extends BitmapTransformation {

    private RenderScript renderScript;

    public BlurTransformation(Context context) {
        super(context);
        // One RenderScript context per instance, reused for every transform call.
        renderScript = RenderScript.create(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Create another bitmap that will hold the results of the filter.
        Bitmap blurredBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);

        // Allocate memory for Renderscript to work with
        final Allocation input = Allocation.createFromBitmap(
                renderScript,
                blurredBitmap,
                Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SHARED
        );
        // The output has the same type and size as the input, so the result can be copied straight
        // back into blurredBitmap.
        final Allocation output = Allocation.createTyped(renderScript, input.getType());

        // Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setInput(input);

        // Set the blur radius
        script.setRadius(10f);

        // Start the ScriptIntrinisicBlur
        script.forEach(output);

        // Copy the output to the blurred bitmap
        output.copyTo(blurredBitmap);

        // outWidth and outHeight are ignored, so the result is the same size as the source.
        return blurredBitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key is a fixed string. If the radius or algorithm changes, this string must change
        // too, or Glide will keep serving cached images from the old blur.
        messageDigest.update("blur transformation".getBytes());
    }
}
