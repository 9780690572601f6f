// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.android;

import android.content.Context;
import android.widget.FrameLayout;

import fm.icelink.ViewSink;

/** Shows video in a FrameLayout (the real sink renders into an OpenGL surface inside it). */
public class OpenGLSink extends ViewSink<FrameLayout> {
    private final FrameLayout view;

    public OpenGLSink(Context context) {
        // Nothing ever draws into this FrameLayout, so it stays blank, whereas the real sink
        // renders frames with OpenGL.
        view = new FrameLayout(context);
    }

    @Override
    public FrameLayout getView() {
        return view;
    }
}
