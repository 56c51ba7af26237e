/*
 * Runs archive work on AsyncTasks and reports the outcome on the UI thread. The tasks unpack a
 * bundled asset zip into external storage, copy one mp3 out of a zip into a private app file,
 * extract a zip into a folder, and zip a folder's contents. Each task does its I/O in
 * doInBackground and catches every exception. All tasks except the image unpack pass a success
 * flag to a ResultCallback in onPostExecute. Speaker extraction keeps its running task in a static
 * field, so a new request cancels an unfinished one. The zip and unzip tasks send progress to a
 * ProgressDialog on a 0 to 50 scale.
 */
package com.valrivel;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileArchiver {
	
	public interface ResultCallback {
		void onResult(boolean result);
	}	
	
    /**
     * Fire-and-forget: no callback or result reaches the caller.
     */
    public void extractImages(Context context) {
    	ImageUnpackTask task = new ImageUnpackTask(context);
        task.execute();    	
    }

	static class ImageUnpackTask extends AsyncTask<Void, Void, Void> {

		private WeakReference <Context> contextRef = null;

		ImageUnpackTask(Context context) {
			// The weak reference does not keep the context alive. If it has been collected, get()
			// returns null, and the resulting exception ends the task without extracting anything.
			contextRef = new WeakReference <Context> (context);
		}

		protected Void doInBackground(Void... params) {
	        try {
	 	        // Each entry's destination is this root with the entry name appended directly.
	 	        String root=Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		        
	        	InputStream stream = contextRef.get().getResources().getAssets().open("sd_images.zip");

	        	ZipInputStream zis = new ZipInputStream(stream); 
	        	try {
	        	ZipEntry ze; 
	        	while ((ze = zis.getNextEntry()) != null) { 
	        		if (ze.isDirectory()) {
	        	        // Directory entries create their folders. File entries rely on parents
	        	        // made by earlier directory entries; otherwise FileOutputStream throws and
	        	        // the catch below ends the whole extraction.
	        	        File destPath = new File(root + ze.getName());
        	            if(!destPath.isDirectory()) 
        	                destPath.mkdirs();
	        		} else {
	        			FileOutputStream fout = new FileOutputStream(root + ze.getName()); 
	        			try {
	        			for (int c = zis.read(); c != -1; c = zis.read()) { 
	        				fout.write(c); 
	        			} 
	        			zis.closeEntry(); 
	        			} finally {
	        			fout.close();
	        			}
	        		} 
	        	} 
	        	} finally {
	        	zis.close(); 
	        	}
	        } catch (Exception e) {
	        }
			return null;
		}
	}
	
	/**
	 * AsyncTask delivers onCancelled rather than onPostExecute to a cancelled task, so the
	 * replaced request's callback is not notified.
	 */
	void startSpeakerExtract(Context context, String source, String voice, ResultCallback callback) {
        if(currentTask!=null && currentTask.getStatus()!=AsyncTask.Status.FINISHED)
        	currentTask.cancel(true);
        
		currentTask = new SpeakerExtractTask(context, callback);
		currentTask.execute(source, voice);
	}

	static class SpeakerExtractTask extends AsyncTask<String, Void, Void> {
		
		private WeakReference <Context> contextRef = null;
		private ResultCallback listener = null;
		private OutputStream output = null;
		private boolean success = false;
		
		SpeakerExtractTask(Context context, ResultCallback listener) {
			this.contextRef = new WeakReference <Context> (context);
			this.listener = listener;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				String source = params[0];
				String voice = params[1];
				// The target path is the voice's uppercased first letter used as a folder, for
				// example voice "apple" becomes "A/apple.mp3".
				char dir = Character.toUpperCase(voice.charAt(0));
				String mp3File = dir + File.separator + voice;
				if (!mp3File.endsWith(".mp3"))
					mp3File += ".mp3"; 
				
				// MODE_PRIVATE truncates "speaker.mp3" on each request, and the file is opened
				// before the archive is searched.
				this.output = contextRef.get().openFileOutput("speaker.mp3", Context.MODE_PRIVATE);

				ZipFile zf = new ZipFile(source);
				try {
				Enumeration<?> entries = zf.entries();
				boolean match = false;
				
				// Directory structure is in alphabetical order, 
				// break out make the process fast.
				while (entries.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) entries.nextElement();
					// The scan depends on entry order. match turns on at the first directory whose
					// name starts with the target letter, and the next directory entry after that
					// stops the search.
					if (ze.isDirectory()) {
						if (match)
							break;
						char top = Character.toUpperCase(ze.getName().charAt(0));
						if (top == dir)
							match = true;
						continue;
					}
					
					// Files that sort before the target, ignoring case, are skipped. The first
					// file not before it either is the target or proves the target absent, and the
					// break below ends the loop in both cases.
					if (!match || mp3File.compareToIgnoreCase(ze.getName()) > 0)
						continue;
					
					if (mp3File.equalsIgnoreCase(ze.getName())) {
						byte[] buf = new byte[8192];
						BufferedInputStream in = new BufferedInputStream(zf.getInputStream(ze));
						try {
						int len;
						while ((len = in.read(buf)) != -1)
							output.write(buf, 0, len);
						} finally {
						in.close();
						}
						success = true;
					}
					break;
				}
				} finally {
				zf.close();
				}
			} catch (Exception e) {
			}
			// If openFileOutput threw, output is null and the resulting exception is swallowed
			// here.
			try {
				output.close();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (listener != null)
				listener.onResult(success);
			// Clears the shared field so the next startSpeakerExtract call finds no task to
			// cancel.
			currentTask = null;
		}
	}

	/**
	 * progress is added to every update, so this extraction can fill a later part of a dialog's
	 * range.
	 */
	void unzip(String source, String dest, ProgressDialog dialog, int progress, ResultCallback listener) {
		UnzipTask task = new UnzipTask(dialog, progress, listener);
		task.execute(source, dest);
	}
	
	static class UnzipTask extends AsyncTask<String, Integer, Void> {
		private ProgressDialog dialog;
		private ResultCallback listener = null;
		private int offset;
		// Set only once every entry is extracted, so any failure reports false.
		private boolean success = false;
		
		UnzipTask(ProgressDialog dialog, int progress, ResultCallback listener) {
			this.dialog = dialog;
			this.offset = progress;
			this.listener = listener;
		}
		
		protected Void doInBackground(String... sPath) {
			try {
				String source = sPath[0];
				String dest = sPath[1];
				// Names are appended to dest by string concatenation, so it needs a trailing
				// separator.
				if (!dest.endsWith(File.separator))
					dest = dest + File.separator;

				File newdir = new File(dest);
				if(!newdir.isDirectory())
					newdir.mkdirs();

				// Progress is count*50/entries. With 200 entries, fraction is 4, so entry 100
				// reports 25.
				float fraction = countEntries(source) / 50.0f;
				int count = 0;
				ZipEntry ze; 
				ZipInputStream zis = new ZipInputStream(new FileInputStream(source)); 
				try {
				while ((ze = zis.getNextEntry()) != null) { 
					File file = new File(dest + ze.getName());
					// Entries whose canonical path falls outside dest (for example names
					// containing "..") are not written, but they still advance progress.
					if (!isInside(newdir, file)) {
						publishProgress((int)(count++ / fraction));
						continue;
					}
					if (!ze.isDirectory()) {
						// All missing parent levels are created here, so no earlier directory
						// entries are needed.
						if(ze.getName().contains(File.separator)) {
							if(!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
						}
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
						try {
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = zis.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
						}
						zis.closeEntry();
						} finally {
						bos.close();
						}
					} else {
						if (!file.isDirectory())
							file.mkdirs();
					}
					publishProgress((int)(count++ / fraction));
				}
				} finally {
				zis.close();
				}
				// Reached only when every entry was processed without an exception.
				success = true;
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Canonical paths resolve ".." and symlinks. The trailing separator keeps "/out" from
		 * accepting "/outside/x", and the second clause accepts the base directory itself.
		 */
		private static boolean isInside(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return path.startsWith(basePath) || (path + File.separator).equals(basePath);
		}

		/**
		 * Returns 0 when the archive cannot be opened.
		 */
		private int countEntries(String source) {
			int result = 0;
			try {
				ZipFile zipFile = new ZipFile(source);
				result = zipFile.size();
				zipFile.close();
			} catch (Exception e) {
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(offset + progress[0]);
		}

		protected void onPostExecute(Void result) {
			if (listener != null)
				listener.onResult(success);
		}
	}
	
	/**
	 * dest is the output archive file path, not a folder.
	 */
	void zip(String source, String dest, ProgressDialog dialog, ResultCallback listener) {
		ZipTask task = new ZipTask(dialog, listener);
		task.execute(source, dest);
	}

	static class ZipTask extends AsyncTask<String, Integer, Void> {
		private ProgressDialog dialog;
		private ResultCallback listener = null;
		// Set only once the whole archive is written, so any failure reports false.
		private boolean success = false;

		ZipTask(ProgressDialog dialog, ResultCallback listener) {
			super();
			this.dialog = dialog;
			this.listener = listener;
		}

		protected Void doInBackground(String... sPath) {
			try {
				String source = sPath[0];
				String dest = sPath[1];
				if (!source.endsWith(File.separator))
					source = source + File.separator;

				File folder = new File(source);
				// A source that is not a directory returns before dest is created, and reports
				// false.
				if (!folder.isDirectory())
					return null;

				BufferedOutputStream dest1 = new BufferedOutputStream(new FileOutputStream(dest));
				ZipOutputStream zos = new ZipOutputStream(dest1);
				try {
				// Top-level children are added with an empty prefix, so the source folder's own
				// name never appears in entry names. Progress advances once per top-level child,
				// not once per file.
				File[] fList = folder.listFiles();
				if (fList != null) {
					long count = 0;
					float fraction = fList.length / 50.0f;
					for (File i : fList) {
						addToZip(i, "", zos);
						publishProgress((int)(count++ / fraction));
					}
				}
				// finish writes the central directory, and close in the finally block also runs on
				// failure.
				zos.finish();
				} finally {
				zos.close();
				}
				success = true;
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Works recursively. A non-empty directory emits only its sorted children under "name/",
		 * while an empty or unlistable directory gets its own "name/" entry. A folder "a" holding
		 * "b.txt" yields "a/b.txt", and an empty folder "c" yields "c/".
		 */
		void addToZip(File file, String sPath, ZipOutputStream zos) throws IOException {
			String name = sPath + file.getName();

			if (file.isDirectory()) {
				name = name + "/";
				File[] fList = file.listFiles();
				if (fList != null && fList.length > 0) {
					java.util.Arrays.sort(fList);
					for (File i : fList)
						addToZip(i, name, zos);
					return;
				}
			}
			
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			zos.putNextEntry(entry);

			// Only regular files get content, which Guava copies into the current entry.
			if (file.isFile())
				com.google.common.io.Files.asByteSource(file).copyTo(zos);
		}

		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
		}

		protected void onPostExecute(Void result) {
			if (listener != null)
				listener.onResult(success);
		}		
	}
	
	/**
	 * Shared by all FileArchiver instances. startSpeakerExtract sets it and
	 * SpeakerExtractTask.onPostExecute clears it.
	 */
	private static SpeakerExtractTask currentTask;
	
}
