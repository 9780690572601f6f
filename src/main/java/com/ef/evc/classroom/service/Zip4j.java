/*
 * Extracts zip archives with the zip4j library. unzip passes the whole job to ZipFile.extractAll,
 * while extractSelectFilesWithInputStream walks the entry headers itself and skips any entry whose
 * canonical path leaves the destination. For each kept entry it creates directories, or copies the
 * contents through a 4096-byte buffer and then applies the header's stored file attributes. Errors
 * in that method are printed and swallowed, not thrown.
 */
package com.ef.evc.classroom.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

public class Zip4j {
	private static final int BUFF_SIZE = 4096;

	public static void unzip(String zipFile, String dstPath) throws ZipException {
		ZipFile archive = new ZipFile(zipFile);
		archive.extractAll(dstPath);
	}

	public static void extractSelectFilesWithInputStream(String zipFile, String dstPath) {
		ZipInputStream is = null;
		OutputStream os = null;
		try {
			ZipFile archive = new ZipFile(zipFile);

			if (archive.isEncrypted()) {
				archive.setPassword("password");
			}
			List fileHeaders = archive.getFileHeaders();
			// entries that resolve outside dstPath are skipped
			String dstCanonicalPath = new File(dstPath).getCanonicalPath() + File.separator;
			for (Iterator iterator = fileHeaders.iterator(); iterator.hasNext();) {
				FileHeader fileHeader = (FileHeader) iterator.next();
				String dstFullPath = dstPath + System.getProperty("file.separator") + fileHeader.getFileName();
				// Converts backslashes in entry names to the platform separator, so an entry
				// stored as "a\b.txt" lands in a subfolder "a" on Unix instead of in a file whose
				// name contains a backslash.
				dstFullPath = dstFullPath.replace("\\", File.separator);
				File dstFile = new File(dstFullPath);
				// The separator added to dstCanonicalPath matters: with dstPath /data/out, a
				// sibling path such as /data/out2/a fails this check because it does not start
				// with "/data/out/".
				if (!dstFile.getCanonicalPath().startsWith(dstCanonicalPath)) {
					continue;
				}
				if (fileHeader.isDirectory()) {
					dstFile.mkdirs();
				} else {
					File dstParentFile = dstFile.getParentFile();
					if (!dstParentFile.exists()) {
						dstParentFile.mkdirs();
					}
					is = archive.getInputStream(fileHeader);
					os = new FileOutputStream(dstFile);
					byte[] buffer = new byte[BUFF_SIZE];
					int count;
					while ((count = is.read(buffer)) != -1) {
						os.write(buffer, 0, count);
					}
					// Closes both streams before the next entry reassigns is and os. The finally
					// block calls closeStreams again for the case where an exception leaves them
					// open.
					closeStreams(is, os);

					// Runs after the output stream is closed, so the attributes go onto the
					// finished file.
					UnzipUtil.applyFileAttributes(fileHeader, dstFile);
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				closeStreams(is, os);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes output before input, and checks each for null so it also works when no entry was ever
	 * opened.
	 */
	private static void closeStreams(ZipInputStream is, OutputStream os) throws IOException {
		if (os != null) {
			os.close();
		}
		if (is != null)
			is.close();
	}
}
