/*
 * Plays the Android system around the app for Robolectric tests. start resolves an intent against
 * the manifest and builds the activity with an ActivityController, keeping every live controller
 * on a stack whose last entry is the top; run advances the main looper in STEP slices, starts the
 * intents the app queued, closes finishing activities and hands their results back to the starters
 * recorded in resultTo. await, techCheckPasses and logIn are built on run and start, and texts
 * walks the visible views for assertions and snapshots. The nested plugin clears static state
 * between tests, and the static server is shared and handed to the app through a system property.
 */
package com.ef.evc2015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.ef.authwrapper.implement.AuthWrapper;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.user.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The app on a device, under Robolectric: the stand-in server on the loopback address, activities
 * brought up from the intents the app starts (as the system does, resolved from the manifest), and
 * the main looper kept running, its clock in step with the wall clock, while the network threads
 * work; a finished activity's result goes back to the one that started it for a result. Shared by
 * ProgramRun and the tests.
 */
public final class Device {
    /**
     * Milliseconds per slice for run, await and the plugin's wait: each slice sleeps this long and
     * then advances the looper at least this far.
     */
    static final long STEP = 50;
    /**
     * One server per class loader; started on the first server() call and reused afterwards.
     */
    private static StubServer server;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the live activities, bottom to top; only start adds to it and only close
     * removes from it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Activity started for a result, mapped to the one that started it; run fills it when a
     * started intent matches a pending request and empties it when the started activity finishes.
     */
    private final Map<Activity, Activity> resultTo = new HashMap<>();
    /**
     * Set by home(); the next start leaves the activity below alone, since home already paused and
     * stopped it.
     */
    private boolean away;

    /** The app's process as the system starts it: with the content providers of the manifest (WorkManager's). */
    public Device() {
        // Clearing the singleton and its delegate lets the initializer below create WorkManager
        // anew for this test's application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null); // an earlier test's process
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        // Robolectric's clock, which the app's System.currentTimeMillis() reads, starts at the wall time (new Date()'s)
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // a device's id
        // the sign-in library's store of the e-mailed request, opened on an earlier test's files
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(AuthWrapper.class, "instance"), "preferences", null);
        ReflectionHelpers.setField(AppLifeCycleMonitor.getInstance(), "startedActivities", 0); // an earlier test's activities
    }

    /**
     * Each test starts in a new process, as the app would: Robolectric keeps the classes (and their
     * static fields) of one sandbox for all tests, so before each test's application is created the
     * app's process-wide state that a new process starts without (singletons, caches, the signed-in
     * user, the event queue's pump thread) is dropped. Registered in
     * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
     */
    public static final class NewProcess implements TestEnvironmentLifecyclePlugin {
        /**
         * Entries read "class#field,field", or "class#*" for every static non-final field of the
         * class; "com.ef.evc2015.AppConfig#environment,hostConfig", for example, clears two
         * fields.
         */
        private static final String[] STATE = {
                "com.ef.evc2015.user.User#currentUser", "com.ef.evc2015.user.Session#sharedInstance",
                "com.ef.evc2015.mybooking.PLFragment#nextPageTag", "com.ef.evc2015.UpgradeHelper#instance",
                "com.ef.evc2015.eventqueue.EventQueue#instance", "com.ef.evc2015.notification.NotificationWorker#instance",
                "com.ef.evc2015.blurb.BlurbService#instance", "com.ef.evc2015.AppLifeCycleMonitor#instance",
                "com.ef.evc2015.EFApplication#appContext", "com.ef.evc2015.retrofit.RetrofitManager#lastRequestForAuth",
                "com.ef.evc2015.adapter.ClassroomAdapter#instance", "com.ef.evc2015.AppViewModel#instance",
                "com.ef.evc2015.login.BootstrapService#bootstrapCount", "com.ef.evc2015.upgrade.UpgradeManager#instance",
                "com.ef.evc2015.view.AlertDialogFactory#instance",
                "com.ef.evc2015.StaticCache#instance,currentClassId,currentClassType",
                "com.ef.evc2015.utils.LeakCanaryWrapper#instance", "com.ef.evc2015.utils.NetworkManager#instance,appContext",
                "com.ef.evc2015.AppConfig#environment,hostConfig",
                "com.ef.fmwrapper.controllers.MediaController#instance", "com.ef.fmwrapper.websync.WebSyncClientManager#instance",
                "com.ef.evc.classroom.EvcLauncherDemo#launcher", "com.ef.evc.classroom.rtccheck.MediaRTPMonitor#instance",
                "com.ef.evc.classroom.common.LocalPathResolver#baseDir",
                "com.ef.evc.classroom.localization.BlurbTextProvider#textKeyShown",
                "com.ef.evc.classroom.localization.TextProvider#instance",
                "com.ef.evc.classroom.service.ServiceProvider#unzipService,connectivityService,executorService",
                "com.ef.evc.classroom.ClassroomContext#*", "com.ef.evc.classroom.tracking.CrashlyticWrapper$Answers#instance",
                "com.ef.evc.classroom.tracking.AdobeTrackManager#instance", "com.ef.evc.classroom.tracking.EtownTrackingService#instance",
                "com.ef.evc.classroom.tracking.JsUserAnalytics#instance", "com.ef.evc.classroom.main.ResourceDownloadManager#instance",
                "com.ef.evc.classroom.main.tipsview.TipsInfoProvider#instance",
                "com.ef.evc.classroom.main.customize.CustomizeHandler#instance", "com.ef.evc.classroom.download.DownloadMgr#instance",
                "com.ef.evc.classroom.language.LanguageService#instance", "com.ef.evc.classroom.preference.BaseAppPreference#INSTANCE",
                "com.ef.evc.classroom.preference.AppPreference#INSTANCE", "com.ef.evc.classroom.Session#instance",
                "com.ef.efekta.util.MonitorManager#instance", "com.ef.efekta.services.sync.SyncEntity#instance",
                "com.ef.authwrapper.implement.AuthWrapper#instance"};
        /**
         * False only until the first setup call; this relies on the same plugin object receiving
         * every test's setup.
         */
        private boolean started;

        @Override
        public void onSetupApplicationState() {
            if (!started) { // the first test: nothing has run yet
                started = true;
                return;
            }
            try {
                // The pump thread is interrupted before the loop below clears the instance, since
                // afterwards no reference to it is left.
                Field queue = Class.forName("com.ef.evc2015.eventqueue.EventQueue").getDeclaredField("instance");
                queue.setAccessible(true);
                if (queue.get(null) != null) { // its pump thread ends with the old process
                    ReflectionHelpers.<Thread>getField(queue.get(null), "pumpThread").interrupt();
                }
                for (String entry : STATE) {
                    Class<?> c = Class.forName(entry.substring(0, entry.indexOf('#')));
                    // Commas around both ends make the contains test match whole names: for
                    // "instance,appContext" this gives ",instance,appContext,", which contains
                    // ",instance," but not a field named "app".
                    String names = "," + entry.substring(entry.indexOf('#') + 1) + ",";
                    for (Field f : c.getDeclaredFields()) {
                        int m = f.getModifiers();
                        // Final static fields cannot be set through reflection, so only non-final
                        // ones are touched, and only those named or all of them for "*".
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (names.equals(",*,") || names.contains("," + f.getName() + ","))) {
                            f.setAccessible(true);
                            // Primitive fields cannot take null, so boolean and int get false and
                            // 0; every other listed field has to be a reference type.
                            f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A class or field that cannot be found stops the setup instead of letting the
                // test run on the earlier test's state.
                throw new IllegalStateException(e);
            }
            // the old process's calls still under way end with it: their answers, posted to the main looper, go nowhere
            for (long t = 0; t < 10000 && calling(); t += STEP) {
                try {
                    Thread.sleep(STEP);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            ShadowPausedLooper.resetLoopers();
        }

        /** A web call running: on an OkHttp thread (named after its URL meanwhile) or on an Rx I/O thread. */
        private static boolean calling() {
            // && binds tighter than ||, so an OkHttp thread counts in any state while an Rx I/O
            // thread counts only while RUNNABLE, since idle pool threads just wait.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("OkHttp http")
                        || t.getName().startsWith("RxIoScheduler") && t.getState() == Thread.State.RUNNABLE) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The stand-in server, started once; call it from @BeforeClass so that the app starts pointed at it. */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        // test classes of another Robolectric sandbox have their own server: the app is pointed at this one
        System.setProperty(StubServer.SERVER_PROPERTY, server.hostPort());
        return server;
    }

    /** GET, or POST of a JSON body, with the headers given (the signed-in user's credentials when null). */
    public static String http(String url, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With null headers a user must be signed in, since the current user's authentication
        // header is used instead.
        for (Map.Entry<String, String> h : (headers == null ? User.getCurrentUser().getAuthenticationHeader() : headers).entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        // Without a body the request stays a GET; setDoOutput makes HttpURLConnection send a POST.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws on a status of 400 or above here, so an error answer fails the
        // caller instead of returning its body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the launcher activity from the launcher intent, as the home screen does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Brings up the app's activity the intent names (null when nothing in the app takes it). */
    public Activity start(Intent intent) {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        // An intent no activity of this app takes, such as a browser link, is only logged and
        // never brought up.
        if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
            System.out.println("leaves the app: " + intent);
            return null;
        }
        // FLAG_ACTIVITY_CLEAR_TASK closes every activity, top first, before the new one is built.
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        while (clear && !stack.isEmpty()) {
            close(stack.size() - 1);
        }
        // The activity to pause: none when the stack is empty or the app was sent home.
        ActivityController<? extends Activity> below = stack.isEmpty() || away ? null : stack.get(stack.size() - 1);
        away = false;
        if (below != null) {
            below.pause();
        }
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).create();
            // An activity that finishes in onCreate is destroyed straight away and never put on
            // the stack, so top() does not return it although start does.
            if (c.get().isFinishing()) { // finish() in onCreate: destroyed at once
                c.destroy();
                if (below != null) {
                    below.resume();
                }
                return c.get();
            }
            // Brought all the way to resumed and visible, as the top activity, before it is
            // pushed.
            stack.add(c.start().postCreate(null).resume().visible().topActivityResumed(true));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The one below is stopped only after the new one is resumed, keeping Android's order:
        // pause the old, resume the new, stop the old.
        if (below != null) {
            below.stop();
        }
        return top();
    }

    /** The activity on top is made again, as a configuration change does; returns the new one. */
    public Activity recreate() {
        // The controller now holds the new instance, which top() returns after the run lets its
        // posted work settle.
        stack.get(stack.size() - 1).recreate();
        run(500);
        return top();
    }

    /** The activity on top, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets ms pass: what falls due on the main looper runs, started activities come up, finished ones go. */
    public void run(long ms) {
        // Each slice sleeps STEP real ms, then advances the looper by the wall clock's lead over
        // the looper clock, at least STEP: 80 ms behind gives 80, ahead gives 50.
        for (long t = 0; t < ms; t += STEP) {
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // at least STEP even when the looper's clock has run ahead of the wall clock, so that ms do pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(STEP, new Date().getTime() - SystemClock.uptimeMillis())));
            // getNextStartedActivity removes each intent from the app's queue, so every start is
            // handled once.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                Activity from = top();
                // The pending request is read from the top before start pushes a new activity.
                ShadowActivity.IntentForResult request = from == null ? null : shadowOf(from).getNextStartedActivityForResult();
                Activity started = start(next);
                // Linked only when the request's intent equals the one started and its request
                // code is not negative; a plain startActivity starts no result link.
                if (started != null && request != null && request.requestCode >= 0 && request.intent.filterEquals(next)) {
                    resultTo.put(started, from);
                }
            }
            // Walks from the top down so that removing entry i does not shift the entries still to
            // be visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    Activity done = stack.get(i).get();
                    close(i);
                    Activity to = resultTo.remove(done);
                    if (to != null) {
                        // The starter receives the finished activity's intent, result code and
                        // result data.
                        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty()) {
                        // Only when the top one closed is the new top restarted and resumed;
                        // closing one below leaves the top as it is.
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
            }
        }
    }

    /** The home key: the activity on top is paused and stopped, the app goes to the background. */
    public void home() {
        stack.get(stack.size() - 1).pause().stop();
        away = true;
    }

    /** Runs until an activity of the class is on top (at most ms), and returns it. */
    public <T extends Activity> T await(Class<T> cls, long ms) {
        // Polls one STEP at a time and fails with the visible texts, so a stuck screen shows what
        // it was showing.
        for (long t = 0; t < ms && !cls.isInstance(top()); t += STEP) {
            run(STEP);
        }
        if (!cls.isInstance(top())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " on top, is " + top() + " showing " + texts(top()));
        }
        return cls.cast(top());
    }

    /** The tech check screen runs its check (on Wi-Fi, against the stand-in server's media peer) until it passes; then its "Got it". */
    public void techCheckPasses(RtcCheckActivity check) {
        View passed = check.findViewById(R.id.layout_status_check_succeed_end);
        // Polls every 200 ms for up to 30 s; the check finishes only when its success view is
        // shown.
        for (long t = 0; t < 30000 && passed.getVisibility() != View.VISIBLE; t += 200) {
            run(200);
        }
        if (passed.getVisibility() != View.VISIBLE) {
            throw new AssertionError("the tech check did not pass, showing " + texts(check));
        }
        // Clicked without running the looper; the caller's next run or await carries the click
        // through.
        check.findViewById(R.id.tv_got_it).performClick();
    }

    /** From the launcher to the login screen, the user name and password typed, the keyboard's Done. */
    public void logIn(String user, String password) {
        launch();
        await(LoginActivity.class, 5000);
        type(R.id.username, user);
        type(R.id.password, password);
        done(R.id.password);
    }

    /** Types into the field, as the keyboard does. */
    public void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    /** The keyboard's Done key on the field. */
    public void done(int id) {
        ((EditText) top().findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        // After the removal, i equals the size only when the closed one was the top; only that one
        // still needs pausing, the others were paused when covered.
        if (i == stack.size()) {
            c.pause();
        }
        c.stop().destroy();
    }

    /** The texts a user sees on the activity (hints of empty fields in brackets) and on its dialog. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            collect(a.getWindow().getDecorView(), out);
        }
        // The latest dialog is taken whatever activity opened it, and read only while showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.add("dialog:");
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or fully transparent view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString();
            // Empty fields show their hint in brackets; password fields are masked per character,
            // so "abc" gives "•••".
            if (s.isEmpty() && t.getHint() != null && t.getHint().length() > 0) {
                s = "[" + t.getHint() + "]";
            } else if (t.getTransformationMethod() instanceof PasswordTransformationMethod) {
                s = s.replaceAll(".", "•");
            }
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        } else if (v instanceof WebView) {
            out.add("web page " + ((WebView) v).getUrl());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Writes base.txt (the activity and its texts) and base.png (the screen drawn). */
    public static void snapshot(Activity a, File base) throws IOException {
        shadowOf(Looper.getMainLooper()).idle(); // what is due now (layout), without letting time pass
        base.getParentFile().mkdirs();
        List<String> lines = new ArrayList<>(texts(a));
        // The activity's class name is written as the first line, ahead of its texts.
        lines.add(0, a.getClass().getName());
        Files.write(new File(base.getPath() + ".txt").toPath(), lines, StandardCharsets.UTF_8);
        View root = a.getWindow().getDecorView();
        // Before layout the view is 0 by 0 and a bitmap cannot be made with a zero side, so each
        // side is at least 1.
        Bitmap png = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream(base.getPath() + ".png")) {
            // PNG is lossless, so the quality of 100 does not change the output.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
