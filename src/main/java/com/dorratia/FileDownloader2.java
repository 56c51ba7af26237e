package com.dorratia;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The download starts as soon as an instance is constructed; the result arrives through
 * DownloadCallback on the UI thread.
 */
public class FileDownloader2 {

	public interface DownloadCallback {
		void onFinished(boolean result, File localfile);
	}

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
		private boolean success;
		private File outputFile;

		public DownloadTask(DownloadCallback callback) {
			this.callback = callback;
			success = false;
		}

		@Override
		protected Void doInBackground(String... url) {

			try {
				URL file_url = new URL(url[0]);
				file_url.openConnection().connect();
				InputStream is = new BufferedInputStream(file_url.openStream());
				// Data goes to a fixed temp name in the target directory first and is renamed only
				// after the whole stream is written.
				File tmpFile = new File(url[1], "file.download");
				tmpFile.createNewFile();

				OutputStream os = new FileOutputStream(tmpFile);

				byte data[] = new byte[1024];
				int count = 0;
				while ((count = is.read(data)) != -1) {
					os.write(data, 0, count);
				}
				os.flush();
				os.close();
				is.close();

				// A null file name keeps the result under the temp name.
				if (url[2] != null) {
					outputFile = new File(url[1], url[2]);

					tmpFile.renameTo(outputFile);
				} else
					outputFile = tmpFile;

				// Reached only if every step above finished; any exception leaves success false
				// and outputFile null if it came before the rename step.
				success = true;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (callback != null) {
				callback.onFinished(success, outputFile);
			}
		}

	}
}
