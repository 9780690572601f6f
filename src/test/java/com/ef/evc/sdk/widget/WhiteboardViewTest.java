/*
 * Drives a WhiteboardView under Robolectric through restoring a saved whiteboard: setting the
 * state loads the page URL, then the view evaluates scripts one after another on the main looper,
 * each started by the previous one's callback, and after a delay it asks the page for its slide
 * and redraws the saved content and pointer. ShadowWebView records only the last evaluated script
 * and its callback, so the test answers each callback itself to move the view on.
 */
package com.ef.evc.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ef.evc.sdk.api.whiteboard.WhiteboardState;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WhiteboardViewTest {

    @Test
    public void loadsStateInjectsScriptsAndRestoresPage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WhiteboardView view = new WhiteboardView(activity);
        activity.setContentView(view);
        // The state's page is 1, so the restore at the end must pick the content of the
        // slideContents entry whose page is 1, not the one for page 0.
        WhiteboardState state = new Gson().fromJson("{page:1,step:0,pointer:'{\"x\":5}',"
                + "slideContents:[{page:0,content:'{}'},{page:1,content:'{\"objects\":[]}'}]}", WhiteboardState.class);

        ShadowWebView web = Shadows.shadowOf(view);
        web.performSuccessfulPageLoadClientCallbacks();
        view.setWhiteboardState(state, "file:///wb/index.html");
        assertEquals("file:///wb/index.html", web.getLastLoadedUrl());

        // The first injection is posted rather than run inside setWhiteboardState, so it is only
        // evaluated once the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().startsWith("var fabric=fabric||{version:\"3.6.6\"}"));
        // Answering the first evaluation's callback is what makes the view evaluate the next
        // script, so the scripts keep their order.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        assertTrue(web.getLastEvaluatedJavascript().contains("function socket_onCommandHandler("));

        // The slide query falls due only after 500 ms of looper time; idling without a duration
        // would not reach it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("Presentation.CurrentStatus().slide", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        // Both the page content and the pointer JSON appear exactly as the state held them, joined
        // into one evaluated script.
        assertEquals("drawSnapshot({\"objects\":[]});renderPointer({\"x\":5});", web.getLastEvaluatedJavascript());
    }
}
