// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.android;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Places the local view and the remote views (by id) in one container, on the main thread. */
public class LayoutManager {
    private final ViewGroup container;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, View> remoteViews = new LinkedHashMap<>();
    private View localView;

    public LayoutManager(ViewGroup container) {
        this.container = container;
    }

    public void setLocalView(final View view) {
        unsetLocalView();
        localView = view;
        main.post(new Runnable() {
            public void run() {
                container.addView(view);
            }
        });
    }

    public void unsetLocalView() {
        final View view = localView;
        localView = null;
        if (view != null) remove(view);
    }

    public synchronized void addRemoteView(String id, final View view) {
        removeRemoteView(id);
        remoteViews.put(id, view);
        main.post(new Runnable() {
            public void run() {
                container.addView(view);
            }
        });
    }

    public synchronized void removeRemoteView(String id) {
        View view = remoteViews.remove(id);
        if (view != null) remove(view);
    }

    public synchronized void removeRemoteViews() {
        for (View v : remoteViews.values()) remove(v);
        remoteViews.clear();
    }

    public synchronized List<View> getRemoteViews() {
        return new ArrayList<>(remoteViews.values());
    }

    private void remove(final View view) {
        main.post(new Runnable() {
            public void run() {
                container.removeView(view);
            }
        });
    }
}
