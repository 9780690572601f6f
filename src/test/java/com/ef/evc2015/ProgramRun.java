/*
 * Runs the app unattended and records every screen it reaches. The @BeforeClass method empties and
 * recreates the output folder, sends the app's log into it and prints the server's address. run
 * then launches the app and polls the top activity every 500 ms. Each new top activity resets the
 * quiet timer and is numbered and snapshotted; if a user was given and the screen has both login
 * fields, they are filled in and submitted. The loop ends once no new screen has come for the
 * quiet period, and the last screen is snapshotted again with a -last suffix.
 */
package com.ef.evc2015;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The program, started as Android starts it: EFApplication, then the launcher activity from the
 * launcher intent, against the stand-in server on the loopback address; the screens follow one
 * another until none has come for evc.quietSeconds (10). Each screen reached is written to
 * target/program-run/NN-Activity.txt (its texts) and .png, the app's log to logcat.txt. The user name and password, when given
 * (evc.user, evc.password), are typed into the login screen's fields, ending with the Done key.
 * Run only by its command (its name keeps it out of the test suite):
 * mvn -B test -Dtest=ProgramRun -Devc.user=lily -Devc.password=Lily-2024
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
public class ProgramRun {
    static final File OUT = new File("target/program-run");

    @BeforeClass
    public static void server() throws Exception {
        // listFiles returns null while the folder does not exist yet, which the loop condition
        // allows for. Old files are removed so the numbering, starting at 01, covers this run
        // only.
        File[] old = OUT.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        OUT.mkdirs();
        // Autoflush is on, so the log file is complete even if the run is stopped midway.
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(OUT, "logcat.txt")), true); // the app's log
        System.out.println("stand-in server on " + Device.server().baseUrl());
    }

    @Test
    public void run() throws Exception {
        String user = System.getProperty("evc.user"), password = System.getProperty("evc.password");
        // Seconds are turned into milliseconds: the default of 10 gives 10000, which is 20 polls
        // of 500 ms without a new screen.
        long quiet = Long.getLong("evc.quietSeconds", 10) * 1000;
        Device device = new Device();
        device.launch();
        Activity shown = null;
        int n = 0;
        // still counts the milliseconds since the last new screen. It is reset to 0 whenever one
        // appears, so a program that keeps changing screens keeps the run going.
        for (long still = 0; still < quiet; still += 500) {
            if (device.top() != shown && device.top() != null) {
                shown = device.top();
                still = 0;
                // n is incremented before it is formatted, so the first screen is written as
                // 01-<simple class name> and the tenth as 10-<name>.
                File base = new File(OUT, String.format("%02d-%s", ++n, shown.getClass().getSimpleName()));
                Device.snapshot(shown, base);
                System.out.println("screen " + base + ".png: " + Device.texts(shown));
                if (user != null && shown.findViewById(R.id.username) != null && shown.findViewById(R.id.password) != null) {
                    device.type(R.id.username, user);
                    // A missing password is typed as an empty string, so a user given alone still
                    // submits the form.
                    device.type(R.id.password, password == null ? "" : password);
                    device.done(R.id.password);
                }
            }
            device.run(500);
        }
        if (shown != null) {
            Device.snapshot(shown, new File(OUT, String.format("%02d-%s-last", n, shown.getClass().getSimpleName())));
        }
    }
}
