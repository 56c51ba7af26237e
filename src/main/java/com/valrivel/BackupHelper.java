package com.valrivel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.dorratia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Backup zips the base directory to a cache file, then copies it to the chosen Uri. Restore copies
 * the Uri into that cache file, then unzips it. Each half fills 50 of the 100 progress steps.
 */
public class BackupHelper {

    private ProgressDialog progressDialog = null;
    private File tempFile = null;
    private Callback callback;
    private WeakReference<Activity> activityRef;

    private class StreamPair {
        FileInputStream input;
        FileOutputStream output;
        ParcelFileDescriptor descriptor;
        StreamPair(FileInputStream inputStream, FileOutputStream outputStream, ParcelFileDescriptor reference) {
            input = inputStream;
            output = outputStream;
            descriptor = reference;
        }
    }

    private static class CopyTask extends AsyncTask<StreamPair, Integer, Boolean> {

        private WeakReference<ProgressDialog> dialogRef;
        private int progressOffset = 0;
        private float bytesPerPercent = 0;
        private Callback callback = null;

        CopyTask(ProgressDialog dialog, int fromPercent, float bytesPerPercent, Callback callback) {
            dialogRef = new WeakReference<>(dialog);
            progressOffset = fromPercent;
            // Example: a 10,485,760 byte file gives 209,715.2; after 5,242,880 bytes, progress is
            // 25, and a backup shows 50 + 25 = 75.
            this.bytesPerPercent = bytesPerPercent;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(StreamPair... params) {
            FileInputStream input = params[0].input;
            FileOutputStream output = params[0].output;
            byte[] buffer = new byte[16384];
            int bytesRead;
            int totalBytes = 0;
            try {
                // Stops when read returns -1 at end of stream.
                while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
                    output.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                    publishProgress((int)(totalBytes/ bytesPerPercent));
                }
                input.close();
                output.close();
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            finally {
                try {
                    input.close();
                } catch (Exception ignore) {
                }
                try {
                    output.close();
                } catch (Exception ignore) {
                }
                try {
                    // The descriptor is closed whether or not the copy succeeded.
                    if (params[0].descriptor != null) params[0].descriptor.close();
                } catch (Exception ignore) {
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callback != null) callback.onFinished(success);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialogRef.get().setProgress(progressOffset + progress[0]);
        }
    }

    public BackupHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * On success, restore unzips from 50 % onward and deletes the temp file once that succeeds,
     * while backup deletes it right away. On failure, the unzip's included, a toast is shown and
     * the temp file is left in place.
     */
    private void finishTask(boolean ok, boolean isRestore) {
        if (ok) {
            if (isRestore) {
                new FileArchiver().unzip(tempFile.getAbsolutePath(),
                        AppUtils.setBaseDir(activityRef.get(), false), progressDialog, 50,
                        (unzipped) -> {
                            if (!unzipped) {
                                finishTask(false, true);
                                return;
                            }
                            if (tempFile != null && tempFile.exists()) tempFile.delete();
                            callback.onFinished(true);
                        }
                );
            }
            else {
                if (tempFile != null && tempFile.exists()) tempFile.delete();
                callback.onFinished(true);
            }
        }
        else {
            AppUtils.showToastResource(activityRef.get(), R.string.err);
            callback.onFinished(false);
        }
    }

    // Create a backup of all this app's data - - - - - - - - - - - - - - - - - - - - - - -

    public void backup(Uri backupUri, ProgressDialog dialog, Callback callback) {

        this.callback = callback;
        progressDialog = dialog;

        // Step 1: Zip up the app's data files into a temporary file

        tempFile = new File(AppUtils.getCacheDirectory(activityRef.get()), "temp-backup.zip");
        // Deletion at exit covers the case where finishTask never runs.
        tempFile.deleteOnExit();

        new FileArchiver().zip(AppUtils.setBaseDir(activityRef.get(), false), tempFile.getAbsolutePath(),
                progressDialog, (zipped) -> {

            if (!zipped) {
                finishTask(false, false);
                return;
            }
            try {
                // step 2: Copy the Zip file to the location the user picked in the file picker

                ParcelFileDescriptor pfd = activityRef.get().getContentResolver().openFileDescriptor(backupUri, "w");

                if (pfd != null) {
                    FileOutputStream output = new FileOutputStream(pfd.getFileDescriptor());
                    // The zip takes the first half, so this copy fills 50 to 100.
                    float bytesPerPercent = tempFile.length() / 50.0f;
                    FileInputStream input = new FileInputStream(tempFile);

                    // set the callback for the copy operation, then execute it:
                    new CopyTask(progressDialog, 50, bytesPerPercent, success -> finishTask(success, false))
                    .execute(new StreamPair(input, output, pfd));
                }
            }
            catch (Exception e) {
                // Only failures in opening the destination land here; copy failures reach
                // finishTask.
                this.callback.onFinished(false);
            }
        });

        // (Control continues in the lambda block)
    }

    // Restore the app's data files from a backup - - - - - - - - - - - - - - - - - - - - - - - -

    public void restore(Uri backupUri, ProgressDialog dialog, Callback callback) {

        this.callback = callback;
        progressDialog = dialog;
        
        try {
            // Step 1: Pick up a 'File Descriptor' describing the location of the backup data, and open it

            ParcelFileDescriptor fd = activityRef.get().getContentResolver().openFileDescriptor(backupUri, "r");

            if (fd != null) {
                // step 2: copy the backup zip file to the 'temp' directory

                tempFile = new File(AppUtils.getCacheDirectory(activityRef.get()), "temp-backup.zip");
                tempFile.deleteOnExit();

                // Restore copies the file into 0 to 50, and the unzip takes the rest.
                float bytesPerPercent = fd.getStatSize() / 50.0f; // constant factor is half of 100%
                FileInputStream input = new FileInputStream(fd.getFileDescriptor());
                FileOutputStream output = new FileOutputStream(tempFile);

                // Our lambda callback below will invoke `finishTask()` then enter another lambda block:
                new CopyTask(dialog, 0, bytesPerPercent, callbackTask -> finishTask(callbackTask, true))
                        .execute(new StreamPair(input, output, fd));
            }
        }
        catch (Exception e) {
            this.callback.onFinished(false);
        }

        // (Control continues in the lambda block)
    }

    public interface Callback {
        void onFinished(boolean success);
    }
}
