package com.OBDELIN.android.drive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.a.b.a.c.g;
import com.a.b.a.c.i;
import com.a.b.a.c.t;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drive backend tied to one Activity. Each upload, download and folder call starts its own thread
 * and runs the callback on that thread, not the UI thread.
 */
public class GoogleDriveAccess implements DriveBackend<com.a.b.b.a.a.a_2> {

    private static final String TAG = "GoogleDriveAccess";
    /**
     * The Activity's onActivityResult must tell the account picker (257) apart from the
     * authorization screen (258).
     */
    private static final int REQUEST_ACCOUNT_PICKER = 257;
    private static final int REQUEST_AUTHORIZATION = 258;

    private Activity activity ;
    private com.a.b.a.b.a.a.b.a.a_2 credential;
    private com.a.b.b.a.a_2 driveService;
    /**
     * Default parent for uploads. It is set by createDirectory and folderExists, and every
     * folderExists call first resets it to null.
     */
    private String folderId ;
    private List<com.a.b.b.a.a.c> parents;
    /**
     * Stays null until setAccountName is called; while null, connect opens the account picker.
     */
    private String accountName = null;
    private com.a.b.b.a.a.a_2  folder;

    public GoogleDriveAccess( Activity activity){
        this.activity = activity;
        this.parents = new ArrayList<com.a.b.b.a.a.c>();
        credential = com.a.b.a.b.a.a.b.a.a_2.a(activity, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
    }

    /**
     * Build a Drive service object.
     *
     * @return Drive service object.
     */
    private com.a.b.b.a.a_2 buildService(com.a.b.a.b.a.a.b.a.a_2 credential) {
        return new com.a.b.b.a.a_2.a_3(com.a.b.a.a.a.a.a_2.a(), new com.a.b.a.d.a.a_2(), credential)
                .i("com.OBDELIN.android.PBGM").a();
    }
    /**
     * Get MIME type according file.
     */
    private String getMimeType(File file) {
        // Any name not ending in .csv or .json is sent as JPEG. The test is case-sensitive, so
        // "DATA.JSON" goes out as image/jpeg.
        String mimeType = "image/jpeg";
        String file_name = file.getName();
        if (file_name.endsWith(".csv")) {
            mimeType = "text/csv";
        } else if (file_name.endsWith(".json")){
            mimeType = "application/json";
        }
        return mimeType;
    }

    /**
     * Results come back under 258, the authorization code, never the picker code.
     */
    private void launchIntent(Intent intent) {
        activity.startActivityForResult(intent,REQUEST_AUTHORIZATION);
    }

    /**
     * Returns the account name only once the service is built. Null data, missing extras or no
     * name return null and leave driveService unchanged.
     */
    public String handleAuthResult(Intent data){
        if (data != null && data.getExtras() != null) {
            String accountName = data.getStringExtra(
                    android.accounts.AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                credential.a(accountName);
                if( credential.a()!=null ){
                    driveService = buildService(credential);
                    return accountName;
                }
            }
        }
        return null;
    }

    public void chooseAccount(){
        activity.startActivityForResult(credential.b(),
                REQUEST_ACCOUNT_PICKER);
    }

    @Override
    public void upload(final Uri uri, final String parentId, final OperationCallback<com.a.b.b.a.a.a_2> callback) {
        new Thread(){
            @Override
            public void run() {
                // Rebuilt on every call. A null or empty parentId falls back to folderId, which
                // may itself be null.
                parents.clear();
                com.a.b.b.a.a.c parent = new com.a.b.b.a.a.c();
                if(parentId!=null && !parentId.isEmpty())
                    parent.a(parentId);
                else
                    parent.a(folderId);
                parents.add(parent);

                File filePath = new File(uri.getPath());

                String mimeType = getMimeType(filePath);
                g mediaContent = new g(mimeType, filePath);

                com.a.b.b.a.a.a_2 body = new com.a.b.b.a.a.a_2();
                body.b(filePath.getName());
                body.a(mimeType);
                // A parentId of null or "root" leaves the parent list off the body; an empty
                // string still attaches it.
                if(parentId!=null && !parentId.equals("root"))
                    body.a(parents);

                boolean match = false ;
                // Any URI containing "data.json", such as ".../old_data.json", takes this path.
                if(uri.toString().contains("data.json")){
                    try {
                        List<com.a.b.b.a.a.a_2> allFiles = driveService.i().a().e().a() ;
                        if(allFiles != null){
                            for(com.a.b.b.a.a.a_2 Files : allFiles){
                                // Only the first listed file named exactly data.json is updated;
                                // any later ones are left as they are.
                                if(Files.f().equals("data.json")){
                                    // Update the first existing data.json instead of creating another one
                                    com.a.b.b.a.a.a_2 file = driveService.i().a(Files.e(),Files,mediaContent).e();
                                    if (file != null) {
                                        callback.onResult(true, file, null);
                                    }
                                    match = true;
                                    break;
                                }
                            }
                        }
                        // A new file is created only when no data.json was listed.
                        if(!match){
                            com.a.b.b.a.a.a_2 file = driveService.i().a(body,mediaContent).e();
                           if (file != null) {
                                callback.onResult(true, file, null);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        com.a.b.b.a.a.a_2 file = driveService.i().a(body,mediaContent).e();
                        if (file != null) {
                            callback.onResult(true, file, null);
                       }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onResult(false, null, null);
                    }
                }
            }
        }.start();
    }
    @Override
    public void downloadData(final OperationCallback<com.a.b.b.a.a.a_2> callback){
        new Thread(){
            @Override
            public void run() {
                boolean match = false ;
                try {
                    // List all files
                    List<com.a.b.b.a.a.a_2> allFiles = driveService.i().a().e().a() ;
                    if(allFiles != null){
                        for(com.a.b.b.a.a.a_2 Files : allFiles){
                            if(Files.f().equals("data.json")){
                                // Every file named data.json is fetched and reported separately,
                                // so the callback can run more than once.
                                t response = driveService.d().a(new i(Files.a())).o();
                                match = true;
                                callback.onResult(true, null, response);
                             }
                        }
                    }
                    // When nothing matches, success is still reported, with a null response.
                    if(!match)
                        callback.onResult(true,null,null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    public void createDirectory(final String folderName,final OperationCallback<com.a.b.b.a.a.a_2> callback){
        new Thread(){
            @Override
            public void run() {
                com.a.b.b.a.a.a_2 fileMetadata = new com.a.b.b.a.a.a_2();
                fileMetadata.b(folderName);
                fileMetadata.a("application/vnd.google-apps.folder");
                try {
                    // The name is looked up only among root children. A match reuses that folder,
                    // so no duplicate is created.
                    if(!folderExists(folderName)) {
                        com.a.b.b.a.a.a_2 file = driveService.i().a(fileMetadata).e();
                        folderId = file.e();
                        callback.onResult(true, file, null);
                        Log.i(TAG, "[jordan] create new dir");
                    }else{
                        callback.onResult(true,folder,null);
                    }
                } catch (com.a.b.a.b.a.a.b.a.d authExIntent) {
                    // This path opens the consent screen under 258, and the callback is not
                    // called.
                    launchIntent(authExIntent.d());
                } catch(IOException e){
                    Log.e(TAG, "dir error: " + e.toString());
                    callback.onResult(false, null, null);
                }
            }
        }.start();
    }

    /**
     * Blocking network call, so keep it off the main thread. On an exact name match it sets folder
     * and folderId; otherwise, or after an IOException, it returns false with folderId null.
     */
    public boolean folderExists(String folderName){
        folderId = null;
        List<com.a.b.b.a.a.a_2> dirs = new ArrayList<com.a.b.b.a.a.a_2>();
        try {
            com.a.b.b.a.a.b result =
                    driveService.i().a().a("'root' in parents and trashed=false").e();
            dirs.addAll(result.a());
            for( com.a.b.b.a.a.a_2 dir : dirs){
                Log.i(TAG,dir.f());
                if(dir.f().equals(folderName)){
                    folder = dir ;
                    folderId = dir.e();
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "check dir exist error: " );
            e.printStackTrace();
        }
        return false;
    }

    public boolean connect(){
        // Without a stored name the picker is launched, and true is returned before any account is
        // chosen.
        if (accountName!= null && !accountName.isEmpty()) {
            credential.a(accountName);
            if( credential.a()!=null ){
                driveService =buildService(credential);
            }else{
                // Only reached when a stored name was given and credential.a() is null.
                return false;
            }
        } else {
            chooseAccount();
        }
        return true;
    }

    public boolean setAccountName(String accountName){
        this.accountName = accountName ;
        return true;
    }

}
