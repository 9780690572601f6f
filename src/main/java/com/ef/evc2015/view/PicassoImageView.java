/*
 * An image view that can also serve as a Picasso Target. Bitmaps delivered by Picasso and images
 * set through setImageResource both pass through setBitmap, which shows them as a circle when
 * circular is set. The failure and prepare callbacks are empty, so no error or placeholder
 * drawable is shown and the current image stays.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoImageView extends AppCompatImageView implements Target {

    /**
     * Read only when a bitmap is set, so changing it does not redraw the current image.
     */
    boolean circular;

    public PicassoImageView(Context context) {
        this(context, null);
    }

    public PicassoImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    /**
     * Decodes the resource into a bitmap so the circular path can apply; setImageDrawable and
     * setImageBitmap called directly skip it.
     */
    @Override
    public void setImageResource(@DrawableRes int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        setBitmap(bitmap);
    }

    private void setBitmap(Bitmap bitmap) {
        if (circular) {
            RoundedBitmapDrawable drawable =
                    RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setCircular(true);
            setImageDrawable(drawable);
        } else {
            setImageBitmap(bitmap);
        }
    }

}
