/*
 * Helpers for file storage: copying a URL's content into a file, deleting a directory tree, and
 * turning a string into an MD5 hex key.
 */
package com.evvivo.architect;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/**
 * File utilities
 * 
 */
class FileUtil {

	static void downloadToFile(final URL url, final File target, final Context context) throws IOException {
		InputStream is;
		// Local file URLs with no host are read through SoundManager's asset stream, and all
		// others through a URL connection.
		if (ArchitectUtil.isLocalFileUrl(url)) {
			is = SoundManager.openAssetStream(context, url.toString());
		} else {
			is = url.openConnection().getInputStream();
		}
		final BufferedInputStream bis = new BufferedInputStream(is);
		try {
			final ByteArrayOutputStream buff = new ByteArrayOutputStream();
			int len = -1;
			final byte[] chunk = new byte[50];
			while ((len = bis.read(chunk, 0, chunk.length)) != -1) {
				buff.write(chunk, 0, len);
			}
			// The target is opened only after the whole source has been read into memory, so a
			// failed read leaves it untouched.
			final FileOutputStream fos = new FileOutputStream(target);
			try {
				fos.write(buff.toByteArray());
			} finally {
				fos.close();
			}
		} finally {
			bis.close();
			is.close();
		}
	}

	static void deleteRecursively(final File fileOrDirectory) {
		// Children go first because a directory can be deleted only once it is empty; delete
		// results are ignored.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursively(child);
			}
		}

		fileOrDirectory.delete();
	}

	static String md5Hex(final String value) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			final byte[] bytes = value.getBytes();
			digest.update(bytes, 0, bytes.length);

			return new BigInteger(1, digest.digest()).toString(16);

		} catch (Exception e) {
			// If the digest fails, the decimal String.hashCode is returned instead.
			return String.valueOf(value.hashCode());
		}
	}
}
