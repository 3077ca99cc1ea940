/*
 * Implements DriveBackend on the Google Drive API client, authorizing with an OAuth2 account
 * credential for the full drive scope. driveService must be built before any operation, either by
 * setAccountName followed by connect, or by chooseAccount with the picker result later passed to
 * handleAuthResult. upload, downloadData and createDirectory each start a new Thread for their
 * blocking calls and report through the callback on that worker thread. folderId and folder are
 * set by folderExists and createDirectory, and upload falls back to folderId. A file titled
 * data.json is special: upload replaces an existing one and downloadData fetches its content.
 */
package com.OBDELIN.android.drive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveAccess implements DriveBackend<com.google.api.services.drive.model.File> {

    private static final String TAG = "GoogleDriveAccess";
    /**
     * Request codes handed to startActivityForResult for the account picker and the authorization
     * screen; the host activity receives them back in onActivityResult.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 257;
    private static final int REQUEST_AUTHORIZATION = 258;

    private Activity activity ;
    private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    private com.google.api.services.drive.Drive driveService;
    /**
     * Written from worker threads by folderExists and createDirectory; upload reads it when its
     * parentId argument is null or empty.
     */
    private String folderId ;
    private String accountName = null;
    /**
     * Last folder matched by folderExists; createDirectory reports it when the folder already
     * exists.
     */
    private com.google.api.services.drive.model.File  folder;

    public GoogleDriveAccess( Activity activity){
        this.activity = activity;
        credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(activity, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
    }

    /**
     * Build a Drive service object.
     *
     * @return Drive service object.
     */
    private com.google.api.services.drive.Drive buildService(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
        // The root URL comes from the default shared preference pref_drive_root_url when set, else
        // the library default.
        return new com.google.api.services.drive.Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
                .setRootUrl(android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString("pref_drive_root_url", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL))
                .setApplicationName("com.OBDELIN.android.PBGM").build();
    }
    /**
     * Get MIME type according file.
     */
    private String getMimeType(File file) {
        // Any name not ending in .csv or .json gets image/jpeg, and the match is case-sensitive:
        // "log.txt" and "DATA.JSON" both get image/jpeg.
        String mimeType = "image/jpeg";
        String fileName = file.getName();
        if (fileName.endsWith(".csv")) {
            mimeType = "text/csv";
        } else if (fileName.endsWith(".json")){
            mimeType = "application/json";
        }
        return mimeType;
    }

    private void launchIntent(Intent intent) {
        activity.startActivityForResult(intent,REQUEST_AUTHORIZATION);
    }

    /**
     * Takes the account picker's result Intent. It builds driveService and returns the name only
     * when the extras hold a name the credential accepts; otherwise it returns null and leaves
     * driveService as it was. The name is not stored in the accountName field.
     */
    public String handleAuthResult(Intent data){
        if (data != null && data.getExtras() != null) {
            String accountName = data.getStringExtra(
                    android.accounts.AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                if( credential.getSelectedAccountName()!=null ){
                    driveService = buildService(credential);
                    return accountName;
                }
            }
        }
        return null;
    }

    public void chooseAccount(){
        activity.startActivityForResult(credential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    @Override
    public void upload(final Uri uri, final String parentId, final OperationCallback<com.google.api.services.drive.model.File> callback) {
        new Thread(){
            @Override
            public void run() {
                // Built for each call. A null or empty parentId falls back to folderId, which
                // may itself be null.
                List<com.google.api.services.drive.model.ParentReference> parents = new ArrayList<com.google.api.services.drive.model.ParentReference>();
                com.google.api.services.drive.model.ParentReference parent = new com.google.api.services.drive.model.ParentReference();
                // The "root" check further down tests parentId, not the resolved id: a null
                // parentId with folderId "root" still attaches a parent whose id is "root".
                if(parentId!=null && !parentId.isEmpty())
                    parent.setId(parentId);
                else
                    parent.setId(folderId);
                parents.add(parent);

                // The Uri's path is read as a local file path, e.g. "/sdcard/app/data.json" gives
                // the title "data.json".
                File filePath = new File(uri.getPath());

                String mimeType = getMimeType(filePath);
                FileContent mediaContent = new FileContent(mimeType, filePath);

                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setTitle(filePath.getName());
                body.setMimeType(mimeType);
                // A parentId of "root", or no parent id at all, leaves the parent list off the
                // body, so the file lands in the root.
                if(parent.getId()!=null && !"root".equals(parentId))
                    body.setParents(parents);

                boolean match = false ;
                // Matches anywhere in the Uri string, so "backup-data.json" also takes the
                // update-or-insert path.
                if(uri.toString().contains("data.json")){
                    try {
                        // One list request with no query or page token; only the items in that
                        // response are searched.
                        List<com.google.api.services.drive.model.File> allFiles = driveService.files().list().execute().getItems() ;
                        if(allFiles != null){
                            for(com.google.api.services.drive.model.File listed : allFiles){
                                // Titles compare exactly. The listed metadata is sent back with
                                // the new content, so the existing file keeps its id and parents,
                                // and the body built above is unused on this path.
                                if(listed.getTitle().equals("data.json")){
                                    // Update the first existing data.json instead of creating another one
                                    com.google.api.services.drive.model.File file = driveService.files().update(listed.getId(),listed,mediaContent).execute();
                                    if (file != null) {
                                        callback.onResult(true, file, null);
                                    }
                                    match = true;
                                    break;
                                }
                            }
                        }
                        if(!match){
                            com.google.api.services.drive.model.File file = driveService.files().insert(body,mediaContent).execute();
                           if (file != null) {
                                callback.onResult(true, file, null);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any IOException from listing, update or insert reports failure with a
                        // null file.
                        callback.onResult(false, null, null);
                    }
                } else {
                    try {
                        // Other files are always inserted, so uploading the same name twice leaves
                        // two Drive files with that title.
                        com.google.api.services.drive.model.File file = driveService.files().insert(body,mediaContent).execute();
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
    public void downloadData(final OperationCallback<com.google.api.services.drive.model.File> callback){
        new Thread(){
            @Override
            public void run() {
                boolean match = false ;
                try {
                    // List all files
                    List<com.google.api.services.drive.model.File> allFiles = driveService.files().list().execute().getItems() ;
                    if(allFiles != null){
                        for(com.google.api.services.drive.model.File listed : allFiles){
                            // Every file titled data.json triggers its own download and callback,
                            // so two matches mean two successful onResult calls, each with its own
                            // response.
                            if(listed.getTitle().equals("data.json")){
                                // Fetches the content through the file's downloadUrl with the
                                // service's request factory, which carries the credential.
                                HttpResponse response = driveService.getRequestFactory().buildGetRequest(new GenericUrl(listed.getDownloadUrl())).execute();
                                match = true;
                                callback.onResult(true, null, response);
                             }
                        }
                    }
                    // No match still reports success, but with a null response; callers tell
                    // "nothing stored yet" from the null.
                    if(!match)
                        callback.onResult(true,null,null);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onResult(false, null, null);
                }
            }
        }.start();

    }

    @Override
    public void createDirectory(final String folderName,final OperationCallback<com.google.api.services.drive.model.File> callback){
        new Thread(){
            @Override
            public void run() {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setTitle(folderName);
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                try {
                    // folderExists only finds a non-trashed item directly under root whose title
                    // matches exactly. When one is found, it has already set folder and folderId,
                    // and no new folder is made.
                    if(!folderExists(folderName)) {
                        com.google.api.services.drive.model.File file = driveService.files().insert(fileMetadata).execute();
                        folderId = file.getId();
                        callback.onResult(true, file, null);
                        Log.i(TAG, "[jordan] create new dir");
                    }else{
                        callback.onResult(true,folder,null);
                    }
                } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authExIntent) {
                    launchIntent(authExIntent.getIntent());
                } catch(IOException e){
                    Log.e(TAG, "dir error: " + e.toString());
                    callback.onResult(false, null, null);
                }
            }
        }.start();
    }

    /**
     * Blocking network call, so keep it off the main thread. On an exact name match it sets folder
     * and folderId; otherwise it returns false with folderId null. A failed listing is thrown on.
     */
    public boolean folderExists(String folderName) throws IOException {
        folderId = null;
        List<com.google.api.services.drive.model.File> dirs = new ArrayList<com.google.api.services.drive.model.File>();
        try {
            com.google.api.services.drive.model.FileList result =
                    driveService.files().list().setQ("'root' in parents and trashed=false").execute();
            dirs.addAll(result.getItems());
            for( com.google.api.services.drive.model.File dir : dirs){
                Log.i(TAG,dir.getTitle());
                // The first exact, case-sensitive title match wins; a folder with the same name
                // deeper in the tree is not found.
                if(dir.getTitle().equals(folderName)){
                    folder = dir ;
                    folderId = dir.getId();
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "check dir exist error: " );
            e.printStackTrace();
            throw e;
        }
        return false;
    }

    /**
     * Returns true both when driveService was built from the stored name and when the picker was
     * launched instead; in the second case nothing is ready until handleAuthResult runs.
     */
    public boolean connect(){
        if (accountName!= null && !accountName.isEmpty()) {
            credential.setSelectedAccountName(accountName);
            if( credential.getSelectedAccountName()!=null ){
                driveService =buildService(credential);
            }else{
                // Only reached when a stored name was given and credential.getSelectedAccountName() is null.
                return false;
            }
        } else {
            chooseAccount();
        }
        return true;
    }

    /**
     * Only stores the name, always returning true; connect must run afterwards for it to take
     * effect.
     */
    public boolean setAccountName(String accountName){
        this.accountName = accountName ;
        return true;
    }

}
