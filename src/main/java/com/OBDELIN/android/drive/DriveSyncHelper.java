package com.OBDELIN.android.drive;

import android.net.Uri;

import com.a.b.a.c.t;

public class DriveSyncHelper {
    private DriveBackend<com.a.b.b.a.a.a_2> backend;
    /**
     * Holds a folder id, not an account: the id from the last createFolder, or "root" after a
     * failure. It is passed as parentId to upload.
     */
    private String accountName;

    public DriveSyncHelper(DriveBackend<com.a.b.b.a.a.a_2> backend) {
        this.backend = backend;
    }

    public void upload(final Uri uri ,final HelperListener listener) {
        backend.upload(uri,accountName, new DriveOperations.OperationCallback<com.a.b.b.a.a.a_2>() {
            @Override
            public void onResult(boolean success,com.a.b.b.a.a.a_2 file,t jsonResponse) {
                if (listener != null) {
                    listener.onComplete(success);
                } else {
                    // Thrown on the backend's worker thread, so the caller of upload never sees
                    // it.
                    throw new IllegalArgumentException("MUST set a HelperOperationListener");
                }
            }
        });
    }


    public void createFolder(String folderName ,final HelperListener listener){
        backend.createDirectory(folderName,new DriveOperations.OperationCallback<com.a.b.b.a.a.a_2>() {
            @Override
            public void onResult(boolean success,com.a.b.b.a.a.a_2 file,t jsonResponse) {
                if( success )
                    accountName = file.e() ;
                else
                    accountName = "root";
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
