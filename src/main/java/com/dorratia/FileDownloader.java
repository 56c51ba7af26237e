/*
 * Picks a target directory from a numeric file type, makes sure it exists, and then downloads a
 * file by id on a background AsyncTask. It reports the outcome through DownloadCallback on the
 * main thread. The constructor starts the work itself, so creating a FileDownloader is the whole
 * call. The task streams the response into a fixed temporary name inside the target directory. It
 * renames that file to the requested name only after the copy finishes, so a partial download does
 * not carry the final name.
 */
package com.dorratia;

import android.os.AsyncTask;

import com.valrivel.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader
{
    /**
     * Receives the result on the UI thread; outputFile stays null when an exception hit before the
     * target file was named.
     */
    public interface DownloadCallback
    {
        public void onDownloadFinished(boolean success,File outputFile);
    }
    /**
     * Types 0, 1, 2 and 4 create their directory when it is absent, while type 3 uses /tmp only if
     * it already exists. Any other type, a null path or a missing /tmp returns before a task
     * starts, so the callback is not called at all.
     */
    public FileDownloader(String fileId,int fileType,String toFile,DownloadCallback cb)
    {
        String outputPath = null;
        boolean createDir = false;
        File aFile=null;
        switch(fileType){
            case 0: outputPath=AppUtils.setBaseDir(null,true);
                    createDir=true;
                    break;
            case 1: outputPath=AppUtils.getIconDir(null,true);
                    createDir=true;
                    break;
            case 2: outputPath=AppUtils.setBaseDir(null,true);
                    createDir=true;
                    break;
            case 3: outputPath="/tmp";
                    break;
            case 4: outputPath=AppUtils.getSvgDir(null,true);
                    createDir=true;
                    break;
        }
        if(outputPath==null)return;
        aFile = new File(outputPath);
        if(!aFile.exists()){
            if(!createDir)return;
            aFile.mkdirs();
        }
        // params are passed in the order doInBackground reads them: file id, directory, then final
        // file name.
        DownloadTask d2=new DownloadTask(cb);
        d2.execute(fileId,outputPath,toFile);
    }
    class DownloadTask extends AsyncTask<String,Void,Void>
    {
        boolean success;
        File outputFile;
        private DownloadCallback callback=null;
        public DownloadTask(DownloadCallback cb)
        {
            super();
            callback=cb;
            success=false;
        }
        @Override
        protected Void doInBackground(String... params)
        {
            InputStream input = null;
            OutputStream output = null;
            URLConnection connection = null;
            try{
                URL url = new URL("https://drive.google.com/uc?export=download&id="+params[0]);
                connection = url.openConnection();
                connection.connect();
                input = new BufferedInputStream(url.openStream());
                File outputTemp = new File(params[1],"file.download");
                outputTemp.createNewFile();
                output = new FileOutputStream(outputTemp);
                byte[] data = new byte[1024];
                int count;
                // read returns -1 at end of stream and may fill fewer than 1024 bytes, so only
                // count bytes are written each pass.
                while ((count=input.read(data))!=-1){
                    output.write(data,0,count);
                }
                output.flush();
                output.close();
                input.close();
                outputFile=new File(params[1],params[2]);
                outputTemp.renameTo(outputFile); // save as
                // Reached only when every step above succeeded; any exception skips it, leaving
                // success false, and the exception itself is discarded.
                success=true;
            }catch (Exception e){}
            finally{
                // Closing again after a successful run is harmless, and on failure these close
                // whatever was opened before the exception.
                try{ if(output!=null)output.close(); }catch (Exception e){}
                try{ if(input!=null)input.close(); }catch (Exception e){}
                if(connection instanceof HttpURLConnection)((HttpURLConnection)connection).disconnect();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread after doInBackground; with a null callback the result is
            // simply dropped.
            if(callback!=null)
                callback.onDownloadFinished(success,outputFile);
        }
    }
}
