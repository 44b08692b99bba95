/*
 * Checks how RecyclingImageView releases bitmaps: when a RecyclingBitmapDrawable is replaced, its
 * bitmap is recycled unless the drawable is flagged as cached, so a bitmap a cache still holds
 * stays usable.
 */
package com.garnonia.zhifu.wallet.activity.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingBitmapDrawable;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecyclingImageViewTest {

    @Test
    public void replacedImageReleasesItsBitmapUnlessStillCached() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclingImageView view = new RecyclingImageView(context);
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        RecyclingBitmapDrawable cachedDrawable = new RecyclingBitmapDrawable(context.getResources(), cached);
        // Flags this drawable as held by a cache, so replacing it must not recycle its bitmap.
        cachedDrawable.setCached(true);

        view.setImageDrawable(new RecyclingBitmapDrawable(context.getResources(), shown));
        // Replacing the first drawable releases its bitmap.
        view.setImageDrawable(cachedDrawable);
        assertTrue(shown.isRecycled());
        // Clearing the image with null replaces the cached drawable, whose bitmap must survive.
        view.setImageDrawable(null);
        assertFalse(cached.isRecycled());
    }
}
