/*
 * Checks the build under a bare Application, so that the app's own start-up code never runs: the R
 * classes of the app and its library modules must resolve one string to the same text, and Zip4j
 * must extract ordinary entries into the target folder while writing nothing outside it for an
 * entry whose path climbs out.
 */
package com.ef.evc2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ef.evc.classroom.service.Zip4j;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the build alone, without the app's start
public class BuildTest {
    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so the archive and its output
     * never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void everyRPackageResolvesTheSameResource() {
        Context ctx = RuntimeEnvironment.getApplication();
        String name = ctx.getString(R.string.app_name);
        // Each module has its own R class; all four must lead to the one merged app_name resource
        // and so give the same text.
        assertEquals(name, ctx.getString(com.ef.authwrapper.R.string.app_name));
        assertEquals(name, ctx.getString(com.ef.evc2015.kids.R.string.app_name));
        assertEquals(name, ctx.getString(com.ef.evc.classroom.R.string.app_name));
    }

    @Test
    public void zip4jExtractsAnArchiveAndSkipsEntriesOutsideTheTarget() throws Exception {
        File zip = tmp.newFile("c.zip");
        // Closing the stream writes the archive's central directory, which the extraction needs,
        // before the extraction starts.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lang/en.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            // With dst at tmp/out, this entry would land at tmp/evil.txt, the file the assertion
            // below expects to be absent.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        File dst = tmp.newFolder("out");
        Zip4j.extractSelectFilesWithInputStream(zip.getPath(), dst.getPath());
        assertEquals("{}", new String(Files.readAllBytes(new File(dst, "lang/en.json").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dst.getParentFile(), "evil.txt").exists());
        // The nested entry's parent folder is made as part of extraction.
        assertTrue(new File(dst, "lang").isDirectory());
    }
}
