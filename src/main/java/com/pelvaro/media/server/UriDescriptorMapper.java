/*
 * Opens a Uri for reading and returns a duplicated ParcelFileDescriptor, and also holds a static
 * map of holder entries keyed by string. Non-file schemes are opened through a ContentResolver,
 * while file or null schemes open the path directly. If both give nothing, the whole Uri string is
 * tried as a file path. Errors are printed and null is returned.
 */
package com.pelvaro.media.server;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class UriDescriptorMapper {

	public static HashMap<String, holder> mapper = new HashMap<String, holder>();

	public static class holder {
		public Uri uri;
		public String type;
		public ParcelFileDescriptor fd;
		
	}

	@SuppressLint("NewApi")
	public static ParcelFileDescriptor getdescriptorFromUri(Uri uri,
			Context context) {

		ParcelFileDescriptor pfd = null;
		FileInputStream fis = null;
		try {

			String scheme = uri.getScheme();
			if (scheme != null && !scheme.equals("file")) {

				ContentResolver resolver = citrix.android.content.Context
						.getContentResolver(context);
				AssetFileDescriptor fd = resolver.openAssetFileDescriptor(
						uri, "r");
				if (fd != null) {
					try {
						// dup makes an independent descriptor, so closing fd afterwards leaves pfd
						// usable and the caller owns only the copy.
						pfd = ParcelFileDescriptor.dup(fd.getFileDescriptor());
					} finally {
						fd.close();
					}
				}
			} else {
				fis = new FileInputStream(uri.getPath());
				pfd = ParcelFileDescriptor.dup(fis.getFD());
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			if (fis != null) {
				try
				{
					fis.close();
				}
				catch(IOException ioexception)
				{
					ioexception.printStackTrace();
				}
			}
		}

		// Reached when a branch threw or the resolver returned null.
		if (pfd == null) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(uri.toString());
				pfd = ParcelFileDescriptor.dup(in.getFD());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
					}
				}
			}
		}
		return pfd;
	}

}
