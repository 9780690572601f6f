/*
 * Shows four item views as a looping loading animation. A Handler message every 150 ms shifts the
 * level of each item's background drawable and then sends the next message. The loop stops when
 * this view, any ancestor view or its window is not visible, and it starts again when the view
 * becomes visible. tick and reversed decide which level each item gets.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.ef.evc2015.R;

public class CommonLoadingView extends LinearLayout {

    private static final String TAG = CommonLoadingView.class.getCanonicalName();
    private static final int AUTO_INTERVAL_TIME_MS = 150;
    private static final int MAX_LEVEL_COUNT = 5;
	View rootView;
    Context context;


    private static final int MAX_ITEMS_COUNT = 4;
    private View[] itemViews;

    /**
     * Phase counter, raised once per frame and wrapped in updateLevels.
     */
    int tick = 0;
    /**
     * Starts true and nothing in this class changes it, so items are filled in reverse order with
     * levels 1 to 5.
     */
    boolean reversed = true;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. Message 0 is
     * the only message used.
     */
    private Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A frame runs only if the whole chain is visible; otherwise the pending message is
            // dropped, and the loop waits for onVisibilityChanged to start it again.
            if (getVisibility() == View.VISIBLE && isParentChainVisible() && getWindowVisibility() == View.VISIBLE) {
                updateLevels();
                scheduleUpdate();
            } else {
                removeMessages(0);
            }
        }
    };

    public CommonLoadingView(Context context) {
        super(context);
        init(context);
    }

    public CommonLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommonLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
		rootView= LayoutInflater.from(context).inflate(R.layout.common_loading, this, true);
		findItemViews(rootView);
        scheduleUpdate();
    }
    
    private void findItemViews(View parent) {
		itemViews = new View[MAX_ITEMS_COUNT];
		itemViews[0] = parent.findViewById(R.id.common_loading_item1);
		itemViews[1] = parent.findViewById(R.id.common_loading_item2);
		itemViews[2] = parent.findViewById(R.id.common_loading_item3);
		itemViews[3] = parent.findViewById(R.id.common_loading_item4);
	}

	/**
	 * With reversed true at tick 0, items i = 0 to 3 get levels 5, 4, 3, 2 and are written to
	 * itemViews[3], [2], [1], [0]. Each item's drawable must support levels for this to show.
	 */
	private void updateLevels() {
		for (int i = 0; i < MAX_ITEMS_COUNT; i++) {
			int level = levelFor(tick + i);
			int idx = reversed ? MAX_ITEMS_COUNT - i - 1 : i;
				
			itemViews[idx].getBackground().setLevel(level);
		}

		tick++;
		// The wrap keeps tick + i from overflowing. Since 100000000 is a multiple of 5, the level
		// cycle carries on without a jump.
		if (tick == 100000000) {
			tick = 0;
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (visibility == View.VISIBLE) {
			scheduleUpdate();
		}
	}

	/**
	 * For example, index 7 gives 7 % 5 = 2, then 5 - 2 = 3 when reversed. The result is 1 to 5
	 * when reversed and 0 to 4 otherwise.
	 */
	private int levelFor(int index) {
		int level = index % MAX_LEVEL_COUNT;
		return reversed ? MAX_LEVEL_COUNT - level : level;
	}

	private void scheduleUpdate() {
        if (animationHandler == null) {
            return;
        }

        // Clearing first keeps at most one message pending, so repeated calls do not run frames
        // faster than every 150 ms.
        animationHandler.removeMessages(0);
        animationHandler.sendEmptyMessageDelayed(0, AUTO_INTERVAL_TIME_MS);
    }

    /**
     * The walk ends at the first parent that is not a View, such as the window root, and counts
     * that as visible.
     */
    private boolean isParentChainVisible() {
        ViewParent parent = getParent();
        while (parent != null) {
            View view = null;
            if (parent instanceof View) {
                view = (View) parent;
            }
            if (view != null && view.getVisibility() != View.VISIBLE) {
                return false;
            }
            parent = view != null ? view.getParent() : null;
        }

        return true;
    }

}
