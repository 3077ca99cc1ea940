/*
 * Static helpers shared across the app: converting between integer units and one-decimal floats,
 * starting a logcat capture into the log folder and zipping log files with it, hiding the soft
 * keyboard, deleting and unzipping folders, checking the network and external storage, and an
 * e-mail pattern. LogWriterThread is a background writer that takes queued sample records and
 * writes each one to its own text file in the same log folder. The log folder comes from
 * PbgmPrefs.getLogDir(). startLogcat and zipLogFiles build the logcat file name the same way, so
 * the zip picks up the file logcat is writing.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class with general utility methods used throughout the app.
 */

public class AppUtils {

    /**
     * Divides by 18 and rounds to one decimal: 100 units gives 100/18 = 5.555…, times 10 is 55.55,
     * rounded to 56, so 5.6.
     */
    static public float unitsToFloat(int units) {
        return Math.round(units / 18.0f * 10.0f) / 10.0f;
    }

    /**
     * Inverse of unitsToFloat, rounded to the nearest whole unit: 5.6 gives 100.8, so 101, one
     * more than the 100 units that produced 5.6 above.
     */
    static public int floatToUnits(float floatUnits) {
        return Math.round(floatUnits * 18.0f);
    }

    /**
     * Starts logcat as a separate process writing into the log folder. The Process handle is not
     * kept, so the capture keeps running without this call waiting for it, and an IOException from
     * exec is only printed.
     */
    static public void startLogcat() {

        try {
            File logFolder = PbgmPrefs.getLogDir();
            if(logFolder.exists() == true)
            {
                if(logFolder.isDirectory() == false)
                {
                    Log.e("LogThread", "Log folder name is alread exists but it is not a folder!");
                }
            }
            else
            {
                // mkdir creates only the final folder, not any missing parents.
                logFolder.mkdir();
            }
            // The name is manufacturer_model_logcat.txt with every space removed, so a model "X 1"
            // yields ..._X1_logcat.txt; zipLogFiles rebuilds the same name to find this file.
            String logcatName = Build.MANUFACTURER + "_" + Build.MODEL;

            logcatName += "_logcat.txt";
            logcatName = logcatName.replace(" ", "");
            File output = new File(logFolder, logcatName);
            // -f makes logcat write to this file instead of standard output.
            String[] cmdArray = {"logcat", "-f", output.getPath()};
            Runtime.getRuntime().exec(cmdArray);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the window token of the view that has focus now; when no view has focus, nothing is
     * hidden.
     */
    static public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if(focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Works depth first, so subfolders are emptied and removed before their parent. With
     * alsoFolder false the top folder is emptied but kept. A path that does not exist is ignored,
     * and the boolean results of delete are not looked at.
     */
    static public void deleteRecursive(File fileOrDirectory, boolean alsoFolder) {
        if (fileOrDirectory.exists()) {
            File[] children = fileOrDirectory.listFiles();
            // A regular file, or a folder that cannot be listed, has no children to delete.
            for (File child : children != null ? children : new File[0])
            {
                if (child.isDirectory())
                    deleteRecursive(child, true);
                else
                    child.delete();
            }
            if (alsoFolder)
                fileOrDirectory.delete();
        }
    }

    /**
     * fileList holds names relative to the log folder. The device's logcat file is added when it
     * exists, and all files are deflated at normal level into the file given by
     * PbgmPrefs.getLogZipFile. Listed names are not checked for existence here, and a ZipException
     * is only printed.
     */
    static public void zipLogFiles(ArrayList<String> fileList) {
        try {
            File folder = PbgmPrefs.getLogDir();
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(PbgmPrefs.getLogZipFile(folder));
            ArrayList<File> files = new ArrayList<File>();
            for (int i = 0; i < fileList.size(); i++) {
                File log = new File(folder, fileList.get(i));
                files.add(log);
            }

            String logcatName = Build.MANUFACTURER + "_" + Build.MODEL;

            logcatName += "_logcat.txt";
            logcatName = logcatName.replace(" ", "");
            File output = new File(folder, logcatName);

            if(output != null) {
                if(output.exists()) {
                    files.add(output);
                }
            }


            net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
            parameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zipFile.addFiles(files, parameters);
            files.clear();
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if there is a network connection available.
     *
     * @param context Current context
     * @return true if a network is available, false otherwise
     */
    static public boolean isNetworkAvailable(Context context) {

        // Returns false when no network is active; a connection that is still being set up counts
        // as available.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    /**
     * Consumer thread: each pass takes at most one record from queue, in insertion order, and
     * writes it to its own file in the log folder. Code adding to queue must hold the queue
     * monitor and then notify lock, because the thread waits on lock whenever it finds the queue
     * empty.
     */
    static public class LogWriterThread extends Thread
    {
        /**
         * One log file to write. fileName is relative to the log folder, and rawData is needed for
         * any content. filterData, when set, must be at least as long as rawData, since it is read
         * at the same index.
         */
        public static class SampleRecord
        {
            String fileName;
            short[] rawData;
            short[] filterData;
        }

        /**
         * Monitor the thread waits on while the queue is empty.
         */
        Object lock=new Object();
        /**
         * Shared across records: each record opens a new writer here, and the finally block closes
         * it.
         */
        FileWriter writer=null;
        ArrayList<SampleRecord> queue = new ArrayList<SampleRecord>();

        @Override
        public void run() {
            while(true) {

                // An interrupt, while running or during lock.wait(), ends the loop.
                if(interrupted() == true) {
                    break;
                }

                SampleRecord sample=null;
                synchronized (queue)
                {
                    // Removing index 0 keeps records in the order they were added.
                    if(queue.size()>0)
                        sample=queue.remove(0);
                }
                if(sample!=null) {
                    try {
                        File logFolder = PbgmPrefs.getLogDir();
                        if(logFolder.exists() == true)
                        {
                            if(logFolder.isDirectory() == false)
                            {
                                Log.e("LogThread", "Log folder name is alread exists but it is not a folder!");
                                // A file that holds the folder's name ends the thread, and any
                                // records still queued are not written.
                                return;
                            }
                        }
                        else
                        {
                            logFolder.mkdir();
                        }
                        File sampleFile = new File(logFolder, sample.fileName);
                        // An existing file with this name is replaced, not appended to.
                        if (sampleFile.exists())
                            sampleFile.delete();
                        writer = new FileWriter(sampleFile, false);
                        // When rawData is null the file is created empty, without the header.
                        if (writer != null && sample.rawData != null) {
                            // A header, then one line per sample: raw 120 with filter 118 gives
                            // "120,118". Without filter data, each line holds only the raw value.
                            writer.write("Raw data , Filter data\n");
                            if (sample.filterData != null) {
                                for (int i = 0; i < sample.rawData.length; ++i) {
                                    writer.write(Short.toString(sample.rawData[i]) + "," + Short.toString(sample.filterData[i]) + "\n");
                                }
                            } else {
                                for (int i = 0; i < sample.rawData.length; ++i) {
                                    writer.write(Short.toString(sample.rawData[i]) + "\n");
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (writer != null)
                                writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    synchronized (lock) {
                        try {
                            // A record queued since the check above has notified already.
                            if (queue.isEmpty())
                                lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Unzip file into target directory
    public static boolean unzip(File zipFile,File targetDirectory) {

        boolean result = false;
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[4096];
            // The trailing separator keeps a sibling such as /data/outX from passing the prefix
            // check meant for /data/out.
            String targetPath = targetDirectory.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Entry names may contain folders or ../ parts, which is why the canonical path is
                // checked next.
                File file=new File(targetDirectory,filename);

                // Skip entries that would end up outside the target directory
                if(!file.getCanonicalPath().startsWith(targetPath)) {
                    Log.w("unZip", "Entry outside target directory! Skip");
                }
                else if(file.exists()) {
                    // Existing files are never overwritten; the entry is skipped.
                    Log.w("unZip", "Already exist! Skip");
                }
                else if (ze.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                else {
                    // Copies the current entry only: zis.read returns -1 at the end of the entry,
                    // not at the end of the archive.
                    FileOutputStream fout = new FileOutputStream(file);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, 4096);
                    while ((count = zis.read(buffer, 0, 4096)) != -1) {
                        bufferOut.write(buffer, 0, count);
                    }
                    bufferOut.flush();
                    bufferOut.close();
                }
            }
            zis.close();
            fis.close();
            // True once the whole archive has been walked, even if some entries were skipped; any
            // exception, such as one from a corrupt archive, gives false.
            result=true;
        }
        catch (Exception e) {
            Log.e("unZip","unZip fail!!");
            e.printStackTrace();
        }
        return result;
    }

    static public boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts. A read-only mount reports a different state, so it
        // returns false.
        if (state != null && state.equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }


    /**
     * A local part of 1 to 256 letters, digits or + . _ % -, then @, then a label that starts with
     * a letter or digit followed by up to 64 letters, digits or hyphens, then one or more dot
     * labels of up to 26 characters each. A domain with no dot after the @ does not match. With
     * find() any matching substring counts, so matcher().matches() is needed to test a whole
     * string.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );


}
