/*
 * Sends a file as the body of one HTTP POST and reports the status code. The target address is
 * read from the default shared preferences on every call.
 */
package com.OBDELIN.android.PBGM;

import android.preference.PreferenceManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;

/**
 * Posts a log archive to the address stored under pref_log_upload_url, which is empty unless set.
 */
public class HttpUploader {

    /**
     * Returns the HTTP status, or -1 when no address is set or the post fails.
     */
    public static int upload(String name, File file) {
        // PbgmActivity.sAppContext must already be set when this runs.
        String url = PreferenceManager.getDefaultSharedPreferences(PbgmActivity.sAppContext)
                .getString("pref_log_upload_url", "");
        if (url.isEmpty())
            return -1;
        try {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Disposition", "attachment; name=\"" + name + "\"; filename=\"" + file.getName() + "\"");
            post.setEntity(new FileEntity(file, "application/zip"));
            // Whatever status the server sends, error statuses included, is returned as is; only a
            // missing address or a thrown exception gives -1.
            return new DefaultHttpClient().execute(post).getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
