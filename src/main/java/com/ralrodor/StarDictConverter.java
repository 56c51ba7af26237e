/*
 * Turns a StarDict dictionary into a plain-text word list in the user classify directory on a
 * background thread, then reports completion to a listener on the UI thread. doInBackground walks
 * the .idx file entry by entry and reads each entry's definition from the gunzipped .dict.dz
 * stream or from the .dict stream. It strips the HTML and writes one line for each word that
 * starts with an ASCII letter. readBookName is a separate helper that reads the book name from the
 * .ifo file.
 */
package com.ralrodor;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.valrivel.AppUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class StarDictConverter extends AsyncTask<String, Void, Void> {

    public interface OnFinishListener {
        void onFinished();
    }

    private OnFinishListener listener;

    public StarDictConverter(OnFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Reads up to size bytes, looping because a single read may return fewer. It stops early at
     * end of stream or on a zero-byte read, so the result can be shorter than size; with size 0 it
     * returns an empty array without reading.
     */
    private static byte[] readBlock(InputStream in, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buf = new byte[8192];
        int remaining = size;
        int n;
        while (remaining > 0 && (n = in.read(buf, 0, Math.min(buf.length, remaining))) > 0) {
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and later gives the same conversion as the one-argument call
     * used on older releases.
     */
    private Spanned htmlToSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }
    
    /**
     * contName is the dictionary path without extension. Each non-empty .ifo line, up to and
     * including the first one whose text before '=' is exactly "bookname", is appended with a
     * newline to infStr[0], and the value after that '=' is returned. Returns null when the file
     * is missing, has no such line, or fails to read.
     */
    public String readBookName(String contName, String[] infStr) {     
		String bookItemName = null;

		File bFile = new File(contName + ".ifo");
		BufferedReader reader = null;
		FileInputStream fstream = null;
		
	    if (bFile.exists()) {
		    try {	
		    	fstream = new FileInputStream(bFile);
		    	reader = new BufferedReader(new InputStreamReader(fstream));
                String line;	

                while ((line = reader.readLine()) != null) {             
            	    if (line.length() > 0) {
            		    infStr[0] += line + "\n";
            		    if(line.matches(".*=.*")) { 
            			    int kSpace = line.indexOf('=');
            			    if( ( kSpace != -1) && line.substring(0, kSpace).equals("bookname"))
            			    {  
            				    bookItemName = line.substring(kSpace + 1);
            				    break;
            			    }
            		    }
            	    }
                }
            } 
		    catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (reader != null)
                  	    reader.close();
                    if (fstream != null)
                  	    fstream.close();
                } 
                catch (IOException e1) {
                }
            }
	    }
		return bookItemName;
	}

    @Override
    protected Void doInBackground(String... arg) {
        // arg[0] is the dictionary base path without extension and arg[1] the output file name;
        // nothing is written when the classify directory does not exist or the output file cannot
        // be created.
        String dictName = arg[0];
        String prefsTag = arg[1];
        String bookTypeDir = AppUtils.getUserClassifyDir(null, false);
        File bookTypeDirFile = new File(bookTypeDir);
        if (bookTypeDirFile.exists()) {
        	File targetFile = new File(bookTypeDirFile, prefsTag);
        	
        	try {
        		// createNewFile leaves an existing file alone, and the FileOutputStream opened
        		// below then truncates it, so a rerun replaces the earlier list.
        		targetFile.createNewFile();
        		
        	} catch (IOException e) {
        		return null;
        	}

            File idxFile = new File(dictName + ".idx");
            if (idxFile.exists()) {
                InputStream idxFis = null;
                OutputStream dicFos = null;
                
                try {
                    idxFis = new BufferedInputStream(new FileInputStream(idxFile));
                    dicFos = new FileOutputStream(targetFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    try {
                        if (idxFis != null)
                            idxFis.close();
                    } catch (IOException e1) {
                    }
                    return null;
                }

                InputStream dictDzFis = null;
                InputStream dictFis = null;

                File dictDzFile = new File(dictName + ".dict.dz");
                // The compressed .dict.dz is preferred, and .dict is used only when no .dict.dz
                // exists. If neither opens, words are still written but without definitions.
                if (dictDzFile.exists()) {
                    try {
                        dictDzFis = new FileInputStream(dictDzFile);
                    } catch (FileNotFoundException e) {
                    }
                } else {
                    File dictFile = new File(dictName + ".dict");
                    if (dictFile.exists()) {
                        try {
                            dictFis = new FileInputStream(dictFile);
                        } catch (FileNotFoundException e) {
                        }
                    }
                }

                GZIPInputStream g = null;

                try {
                    if (dictDzFis != null) 
                        g = new GZIPInputStream(dictDzFis);
                 
                    if (idxFis != null) {
                        int i = 0;
                        byte[] b = new byte[256];
                        String word;
                        int length;
                        String text;
                        // Index entries: zero-terminated word, 4-byte offset (skipped), 4-byte data size
                        while (i != -1) {
                            length = 0;
                            // Collects at most 256 bytes up to the zero terminator. i becomes -1
                            // at end of file, which also ends the outer loop after the last entry.
                            while (length < 256
                                && (i = idxFis.read()) != -1 && i != 0) {
                                b[length++] = (byte) i;
                            }
                            if (length > 0) {
                                word = new String(Arrays.copyOfRange(b, 0, length)).trim();
                                // The 4-byte offset is not used: definitions are read one after
                                // another from the current stream position, each taking the size
                                // given by its entry.
                                idxFis.skip(4);
                                for (int j = 0; j < 4; j++) {
                                    b[j] = (byte) idxFis.read();
                                }

                                // ByteBuffer reads big-endian by default, so the bytes 00 00 01 2C
                                // give a size of 300.
                                int index = ByteBuffer.wrap(b, 0, 4).getInt();
                                if (index < 0) {
                                    throw new IOException("Invalid data size in index");
                                }
                                
                                if (g != null) {
                                    byte[] data = readBlock(g, index);
                                    // new String(byte[]) decodes with the platform default
                                    // charset.
                                    text = new String(data);
                                    text = text.trim();
                                } 
                                else if(dictFis != null) {
                                	byte[] data = readBlock(dictFis, index);
                                	text = new String(data);
                                    text = text.trim();
                                }
                                else
                                	text = null;
                                	
                                try {
                                    // A word that is empty after trim makes charAt throw; the
                                    // IndexOutOfBoundsException catch below then skips that entry,
                                    // whose definition bytes have already been consumed.
                                    if (('A' <= word.charAt(0)
                                        && word.charAt(0) <= 'Z')
                                        || ('a' <= word.charAt(0) && word.charAt(0) <= 'z')) {
                                        dicFos.write(word.getBytes());
                                       
                                        String text2 = "=";
                                        
                                        if (text != null) { 
                                            text = htmlToSpanned(text).toString();
                                            // Keep the leading run of CJK characters of the definition
                                            for (int ia1 = 0; ia1 < text.length(); ia1++) {
                                                char ch = text.charAt(ia1);
                                          
                                                // Every char at or above U+4E00 is appended and
                                                // other chars are skipped; a comma, asterisk or
                                                // space stops the scan only after at least one char
                                                // has been kept. For the word "student" with the
                                                // definition "n. 学生, 学员", the loop skips "n. ",
                                                // keeps 学生 and stops at the comma, so the line
                                                // written is "student=学生".
                                                if (ch >= 0x4e00) {
                                                    text2 = text2 + ch;
                                                } else if ((ch == ',' || ch == '*' || ch == ' ')
                                                    && text2.length() > 1) {
                                                    break;
                                                }
                                            }
                                            // When no such char was found, only the word and the
                                            // newline are written.
                                            if (text2.length() > 1) {
                                                dicFos.write(text2.getBytes());
                                            }
                                        }
                                        dicFos.write("\n".getBytes());
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The output is flushed and closed before the input streams, and the gzip
                        // wrapper is closed before the file stream under it.
                        if (dicFos != null) {
                            dicFos.flush();
                            dicFos.close();
                        }
                        if (idxFis != null) {
                            idxFis.close();
                        }
                        if (g != null) {
                            g.close();
                        }
                        if (dictDzFis != null) {
                            dictDzFis.close();
                        }
                        if (dictFis != null) 
                        	  dictFis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground, whether or not anything was converted.
        if (listener != null) {
            listener.onFinished();
        }
    }
}
