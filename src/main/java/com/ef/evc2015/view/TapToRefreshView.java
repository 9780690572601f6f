/*
 * An icon and a "tap to refresh" text that can be shown or hidden, with or without a fade.
 * showContent toggles only the two children, while show and animateShow change this container's
 * visibility and alpha. A fade-in sets VISIBLE when it starts, and a fade-out sets GONE when it
 * ends.
 */
package com.ef.evc2015.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;

public class TapToRefreshView extends LinearLayout {

    private static final String TAG = "TapToRefreshView";

    private ImageView iconView;
    private TextView textView;

    public TapToRefreshView(Context context) {
        super(context, null);
    }

    public TapToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconView = (ImageView) findViewById(R.id.img_tap_to_refresh);
        textView = (TextView) findViewById(R.id.tv_tap_to_refresh);
    }

    /**
     * INVISIBLE rather than GONE, so the container keeps its size while the content is blanked.
     */
    public void showContent(boolean show) {
        Log.d(TAG, "showContent: " + show);
        iconView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        textView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Changes visibility at once, with no fade.
     */
    public void show(boolean show) {
        Log.d(TAG, "show: " + show);

        animateShow(show, false);
    }

    public void animateShow(final boolean show, boolean animate) {
        if (show) {
            // Always set icon when show()
            showContent(true);

            if (animate) {
                // Fades from the current alpha over 200 ms. If the view is already fully opaque,
                // only the visibility changes.
                animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setVisibility(VISIBLE);
                    }
                });
            } else {
                // A fade-out may have left alpha at zero, and its end callback must not hide it.
                animate().cancel();
                setAlpha(1.0f);
                setVisibility(VISIBLE);
            }
        } else {
            if (animate) {
                // The view stays VISIBLE while it fades to 0 over 200 ms and turns GONE only at
                // the end, so a later fade-in begins from alpha 0.
                animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }
                });
            } else {
                // Stops any running fade and leaves alpha where it stopped; the next non-animated
                // show resets it to 1.
                animate().cancel();
                setVisibility(GONE);
            }
        }
    }

}
