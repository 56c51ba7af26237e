/*
 * Downloads one URL into a file in the background, and either constructor starts the work at once.
 * Each constructor packs the URL, the target directory and an optional final name into a
 * three-element string array and hands it to an AsyncTask. The task streams the bytes into a
 * temporary file in that directory and renames it when a final name is given. It then reports a
 * success flag and the resulting file to the callback on the UI thread. The temporary name is the
 * same for every download into a given directory.
 */
package com.dorratia;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader2 {

	public interface DownloadCallback {
		void onFinished(boolean result, File localfile);
	}

	/**
	 * The directory becomes an absolute path so the task gets the same array as from the string
	 * constructor: index 0 is the URL, 1 the directory, 2 the final name, which may be null.
	 */
	public FileDownloader2(String fileUrl, File dstLocation, String dstFileName, DownloadCallback callback) {
		DownloadTask downloadTask = new DownloadTask(callback);
		String[] paths = new String[3];
		paths[0] = fileUrl;
		paths[1] = dstLocation.getAbsolutePath();
		paths[2] = dstFileName;
		downloadTask.execute(paths);
	}

	public FileDownloader2(String fileUrl, String dstLocation, String dstFileName, DownloadCallback callback) {
		DownloadTask downloadTask = new DownloadTask(callback);
		String[] paths = new String[3];
		paths[0] = fileUrl;
		paths[1] = dstLocation;
		paths[2] = dstFileName;
		downloadTask.execute(paths);
	}

	class DownloadTask extends AsyncTask<String, Void, Void> {

		private DownloadCallback callback = null;
		/**
		 * Starts false and becomes true only after the copy and the rename step both finish
		 * without an exception; onPostExecute reports it alongside outputFile.
		 */
		private boolean success;
		private File outputFile;

		public DownloadTask(DownloadCallback callback) {
			this.callback = callback;
			success = false;
		}

		/**
		 * Runs off the UI thread. Any exception is logged and leaves success false, so the
		 * callback receives false.
		 */
		@Override
		protected Void doInBackground(String... url) {

			InputStream is = null;
			OutputStream os = null;
			File tmpFile = null;
			URLConnection connection = null;
			try {
				URL file_url = new URL(url[0]);
				connection = file_url.openConnection();
				connection.connect();
				is = new BufferedInputStream(file_url.openStream());
				tmpFile = new File(url[1], "file.download");
				tmpFile.createNewFile();

				os = new FileOutputStream(tmpFile);

				byte data[] = new byte[1024];
				int count = 0;
				while ((count = is.read(data)) != -1) {
					os.write(data, 0, count);
				}
				// The streams are closed here so every byte is on disk before the rename; the
				// later closeQuietly calls then close already-closed streams, which has no effect.
				os.flush();
				os.close();
				is.close();

				// With a null name the temporary file itself is reported, so the caller receives a
				// file named file.download.
				if (url[2] != null) {
					outputFile = new File(url[1], url[2]);

					tmpFile.renameTo(outputFile);
				} else
					outputFile = tmpFile;

				success = true;
			} catch (Exception e) {
				Log.e("FileDownloader2", "Download failed", e);
			} finally {
				closeQuietly(os);
				closeQuietly(is);
				if (connection instanceof HttpURLConnection)
					((HttpURLConnection) connection).disconnect();
				// A failed download deletes its partial temporary file.
				if (!success && tmpFile != null)
					tmpFile.delete();
			}
			return null;
		}

		/**
		 * Null is skipped because a stream may never have been opened, and a close failure is only
		 * logged so cleanup cannot throw out of finally.
		 */
		private void closeQuietly(Closeable c) {
			if (c == null)
				return;
			try {
				c.close();
			} catch (IOException e) {
				Log.e("FileDownloader2", "Close failed", e);
			}
		}

		/**
		 * Runs on the UI thread after doInBackground, so the callback may touch views; with a null
		 * callback the result is dropped.
		 */
		@Override
		protected void onPostExecute(Void v) {
			if (callback != null) {
				callback.onFinished(success, outputFile);
			}
		}

	}
}
