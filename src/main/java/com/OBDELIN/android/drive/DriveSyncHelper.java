/*
 * Follows the same flow as DriveResultHelper but reduces each result to a success flag. It
 * forwards upload and folder creation to a DriveBackend of Drive File objects and reports each
 * result through HelperListener.onComplete. The folder id saved by createFolder becomes the parent
 * of later uploads, so createFolder should complete before upload; until then the parent id is
 * null.
 */
package com.OBDELIN.android.drive;

import android.net.Uri;

import com.google.api.client.http.HttpResponse;

public class DriveSyncHelper {
    private DriveBackend<com.google.api.services.drive.model.File> backend;
    /**
     * The id from the last createFolder, or "root" after a failure. It is passed as parentId to
     * upload.
     */
    private String folderId;

    public DriveSyncHelper(DriveBackend<com.google.api.services.drive.model.File> backend) {
        this.backend = backend;
    }

    public void upload(final Uri uri ,final HelperListener listener) {
        backend.upload(uri,folderId, new DriveOperations.OperationCallback<com.google.api.services.drive.model.File>() {
            @Override
            public void onResult(boolean success,com.google.api.services.drive.model.File file,HttpResponse jsonResponse) {
                if (listener != null) {
                    // Only the success flag reaches the listener; the uploaded file and the
                    // response are dropped.
                    listener.onComplete(success);
                } else {
                    throw new IllegalArgumentException("MUST set a HelperOperationListener");
                }
            }
        });
    }


    public void createFolder(String folderName ,final HelperListener listener){
        backend.createDirectory(folderName,new DriveOperations.OperationCallback<com.google.api.services.drive.model.File>() {
            @Override
            public void onResult(boolean success,com.google.api.services.drive.model.File file,HttpResponse jsonResponse) {
                if( success )
                    folderId = file.getId() ;
                else
                    folderId = "root";
                if (listener != null) {
                    listener.onComplete(success);
                } else {
                    throw new IllegalArgumentException("MUST set a HelperOperationListener");
                }
            }
        });
    }

    public interface HelperListener {
        void onComplete(boolean success);
    }
}
