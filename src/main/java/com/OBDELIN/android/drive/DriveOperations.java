package com.OBDELIN.android.drive;

import android.net.Uri;

import com.google.api.client.http.HttpResponse;

/**
 * In GoogleDriveAccess every call returns at once, and results arrive later on a worker thread.
 */
public interface DriveOperations<T> {

    //upload( Uri , ParentId , callback )
    void upload(Uri uri, String parentId, OperationCallback<T> callback);
    void createDirectory(String folderName, OperationCallback<T> callback);
    /**
     * The callback type is fixed to File whatever T is.
     */
    void  downloadData(OperationCallback<com.google.api.services.drive.model.File> callback);

    interface OperationCallback<V> {

        //callback(isSuccess , resultObject)
        void onResult(boolean success , V result , HttpResponse jsonResponse);
    }
}
