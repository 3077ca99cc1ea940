/*
 * Adapts a DriveBackend of Drive File objects to a single ResultListener. It forwards upload,
 * folder creation and data download, and relays each backend callback as one listener call.
 * createFolder stores the resulting folder id in folderId, and later upload calls pass it as the
 * parent id, so createFolder should finish first; before that the parent id is null. Upload and
 * createFolder hand on the file and drop the response, while downloadData hands on only the
 * response.
 */
package com.OBDELIN.android.drive;

import android.net.Uri;

import com.google.api.client.http.HttpResponse;

public class DriveResultHelper {

    private DriveBackend<com.google.api.services.drive.model.File> backend;
    /**
     * Null until a createFolder callback sets it to the folder id, or to "root" after a failure.
     */
    private String folderId;

    public DriveResultHelper(DriveBackend<com.google.api.services.drive.model.File> backend) {
        this.backend = backend;
    }

    public void upload(final Uri uri ,final ResultListener listener) {
        backend.upload(uri,folderId, new DriveOperations.OperationCallback<com.google.api.services.drive.model.File>() {
            @Override
            public void onResult(boolean success,com.google.api.services.drive.model.File file,HttpResponse jsonResponse) {
                // A null listener makes this callback throw on whatever thread the backend reports
                // from, not in the calling method.
                if (listener != null) {
                    listener.onResult(success, file , null);
                } else {
                    throw new IllegalArgumentException("MUST set a HelperOperationListener");
                }
            }
        });
    }

    public void createFolder(String folderName ,final ResultListener listener){
        backend.createDirectory(folderName,new DriveOperations.OperationCallback<com.google.api.services.drive.model.File>() {
            @Override
            public void onResult(boolean success,com.google.api.services.drive.model.File file,HttpResponse jsonResponse) {
                if( success )
                    folderId = file.getId() ;
                else
                    folderId = "root";
                if (listener != null) {
                    listener.onResult(success,file,null);
                } else {
                    throw new IllegalArgumentException("MUST set a HelperOperationListener");
                }
            }
        });

    }

    public void downloadData(final ResultListener listener){
        backend.downloadData(new DriveOperations.OperationCallback<com.google.api.services.drive.model.File>() {
            @Override
            public void onResult(boolean success, com.google.api.services.drive.model.File result, HttpResponse jsonResponse) {
                // The file argument is always null here; the downloaded content travels in
                // jsonResponse.
                if( listener != null )
                    listener.onResult(success,null,jsonResponse);
                else
                    throw new IllegalArgumentException("MUST set a HelperOperationListener");
            }
        });

    }

    public interface ResultListener{
        void onResult(boolean success,com.google.api.services.drive.model.File result, HttpResponse jsonResponse);
    }
}
