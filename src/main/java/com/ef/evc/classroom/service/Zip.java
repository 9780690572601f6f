/*
 * unpack opens dir/name and closes it after unpackToDir, which streams each entry into a file
 * under the target, creating parent directories and overwriting existing files.
 */
package com.ef.evc.classroom.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives with java.util.zip. Entries that resolve outside the target are skipped.
 */
public class Zip {
    private static final int BUFF_SIZE = 4096;

    /**
     * Unpacks dir/name into dir.
     */
    public static void unpack(String dir, String name) throws IOException {
        InputStream is = new FileInputStream(new File(dir, name));
        try {
            unpackToDir(is, dir);
        } finally {
            is.close();
        }
    }

    /**
     * Unpacks the zip read from the stream into destDir. The stream is left open.
     */
    public static void unpackToDir(InputStream in, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        // The trailing separator makes the prefix test exact: for target /a/b, an entry resolving
        // to /a/bc would pass a test against /a/b but fails the one against /a/b/.
        String destPath = dest.getCanonicalPath() + File.separator;
        // Not closed at the end, since closing it would also close the caller's stream.
        ZipInputStream zis = new ZipInputStream(in);
        byte[] buf = new byte[BUFF_SIZE];
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File out = new File(dest, entry.getName());
            // Canonical paths resolve .. parts and links, so an entry such as ../x resolves
            // outside the target and is skipped.
            if (!out.getCanonicalPath().startsWith(destPath)) {
                continue;
            }
            if (entry.isDirectory()) {
                out.mkdirs();
                continue;
            }
            // Parents are made for every file because an archive need not list directory entries
            // before the files inside them.
            out.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(out);
            try {
                int n;
                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies exactly one entry.
                while ((n = zis.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            } finally {
                os.close();
            }
        }
    }
}
