/*
 * Manages the app's locally stored HTML documents for the connected meter. There are five
 * directories under PBGM_DOC on external storage, one per document kind, and each kind has a
 * version number kept both in PbgmPrefs and in a field. refreshIndex and refreshMeterResource
 * fetch remote info through CompatibleInfoManager and pass it to whichever listeners are set. The
 * meter resource info must be loaded before any check or outdated method runs; those methods queue
 * a document's zip URL and its directory name in two parallel pending lists. The Uri getters serve
 * a local file only when its version is above zero and the file exists.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.OBDELIN.android.PBGM.data.IndexInfoObj;
import com.OBDELIN.android.PBGM.data.MeterResourceInfoObj;
import com.OBDELIN.android.PBGM2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocManager {
    private static final String TAG = DocManager.class.getSimpleName();

    // Local storage path
    private String docRoot;
    /**
     * Downloads and parses the index and meter resource files, and is handed to callers as is by
     * getResourceRepo.
     */
    private CompatibleInfoManager repository;
    /**
     * Zip URLs waiting for download, paired by index with pendingDirs: every add puts one entry in
     * each list, and both lists are cleared together.
     */
    private List<String> pendingUrls;
    /**
     * Directory names, the same ones cleanDocDir recognizes, in the same order as pendingUrls.
     */
    private List<String> pendingDirs;
    private File docDir;
    private File agreementDir;
    private File instructionDir;

    private File appAboutDir;
    private File meterAboutDir;
    private File companyAboutDir;
    /**
     * Meter code saved in PbgmPrefs; isMeterTypeValid accepts only 0 to 254.
     */
    private int meterType;

    private String meterName;
    private String stripName;

    /**
     * Installed version of each document kind; 0 means none, which makes the matching Uri getter
     * return the bundled resource string.
     */
    private long agreementVersion;
    private long instructionVersion;
    private long meterAboutVersion;
    private long appAboutVersion;
    private long companyAboutVersion;

    private Context context;

    /**
     * Optional; each refresh calls its listener only when it is not null.
     */
    private MeterInfoListener meterListener;
    private IndexInfoListener indexListener;

    /**
     * Set only by a successful refreshMeterResource; the check and outdated methods read its
     * fields directly, so that call must have succeeded before them.
     */
    private MeterResourceInfoObj meterInfo;
    /**
     * Set by a successful refreshIndex and passed on to indexListener.
     */
    private IndexInfoObj indexInfo;

    public DocManager(Context context){
        this.context = context;

        repository = new CompatibleInfoManager(this.context);
        // Restores the last meter, names and versions saved in preferences, so a new instance sees
        // what earlier runs installed.
        meterType = PbgmPrefs.getMeterCode(this.context);
        meterName = PbgmPrefs.getMeterModel(this.context);
        stripName = PbgmPrefs.getStripModel(this.context);

        agreementVersion = PbgmPrefs.getAgreementVersion(this.context);
        instructionVersion = PbgmPrefs.getInstructionVersion(this.context);
        meterAboutVersion = PbgmPrefs.getMeterAboutVersion(this.context);
        appAboutVersion = PbgmPrefs.getAppAboutVersion(this.context);
        companyAboutVersion = PbgmPrefs.getCompanyAboutVersion(this.context);

        // Root on external storage; the five document directories are its direct children.
        docRoot = Environment.getExternalStorageDirectory().toString() + "/PBGM_DOC";
        pendingUrls = new ArrayList<>();
        pendingDirs = new ArrayList<>();

        // The root comes first because ensureDir makes only one level, so the children below could
        // not be created without it.
        docDir = new File(docRoot);
        ensureDir(docDir);

        agreementDir = new File(docRoot + "/agreement");
        ensureDir(agreementDir);
        instructionDir = new File(docRoot + "/instruction");
        ensureDir(instructionDir);

        meterAboutDir = new File(docRoot + "/meter-about");
        ensureDir(meterAboutDir);

        appAboutDir = new File(docRoot + "/app-about");
        ensureDir(appAboutDir);

        companyAboutDir = new File(docRoot + "/company-about");
        ensureDir(companyAboutDir);
    }

    /**
     * Creates the path with mkdir when nothing is there, and replaces a file that stands there.
     * Only one level is made, so the parent must already exist.
     */
    private void ensureDir(File path) {
        if (!path.exists()) {
            path.mkdir();
        } else if (path.isFile()) {
            path.delete();
            path.mkdir();
        }
    }

    /**
     * True when the directory holds nothing, or cannot be listed.
     */
    private static boolean isEmpty(File dir){
        File[] files = dir.listFiles();
        return files == null || files.length < 1;
    }

    /**
     * Returns the live list, not a copy, so later adds and clearPending change what the caller
     * holds.
     */
    public List<String> getPendingDirs(){
        return pendingDirs;
    }

    public File getAgreementDir() {
        return agreementDir;
    }

    public File getInstructionDir() {
        return instructionDir;
    }

    public File getMeterAboutDir() {
        return meterAboutDir;
    }

    public File getAppAboutDir() {
        return appAboutDir;
    }

    public File getCompanyAboutDir() {
        return companyAboutDir;
    }

    /**
     * Clears both lists together so they stay paired by index.
     */
    public void clearPending(){
        pendingDirs.clear();
        pendingUrls.clear();
    }

    public CompatibleInfoManager getResourceRepo(){
        return repository;
    }

    public boolean needsNoUpdate(){
        return false;
    }

    boolean isMeterTypeValid(){
        // Example: 0 and 254 pass, while 255 or any negative code fails.
        return meterType >= 0 && meterType < 255;
    }

    public void setMeterType(int typeCode){
        // When meter type is changed, clean old documents
        meterType = typeCode;
        // Save meter and strip type
        PbgmPrefs.setMeterCode(context, meterType);
        // Model and strip names stay empty until refreshMeterResource supplies non-empty ones for
        // the new meter.
        PbgmPrefs.setMeterModel(context, "");
        PbgmPrefs.setStripModel(context, "");

        // Versions go to 0, so the Uri getters fall back to bundled pages. Every is*Outdated call
        // then reports outdated unless the new meter info also lists version 0.
        setAgreementVersion(0);
        setInstructionVersion(0);
        setMeterAboutVersion(0);
        setAppAboutVersion(0);
        setCompanyAboutVersion(0);

        // Each directory is passed to AppUtils.deleteRecursive; the check methods call ensureDir
        // before testing, so a removed directory is made again.
        AppUtils.deleteRecursive(agreementDir, false);
        AppUtils.deleteRecursive(instructionDir, false);
        AppUtils.deleteRecursive(meterAboutDir, false);
        AppUtils.deleteRecursive(appAboutDir, false);
        AppUtils.deleteRecursive(companyAboutDir, false);

        // Queued downloads belonged to the old meter, so both lists are dropped.
        pendingDirs.clear();
        pendingUrls.clear();
    }

    /**
     * Each version setter writes to PbgmPrefs and to the field, so the getters and any later
     * DocManager agree.
     */
    public void setAgreementVersion(long version){
        PbgmPrefs.setAgreementVersion(context, version);
        agreementVersion = version;
    }

    public void setInstructionVersion(long version){
        PbgmPrefs.setInstructionVersion(context, version);
        instructionVersion = version;
    }

    public void setMeterAboutVersion(long version) {
        PbgmPrefs.setMeterAboutVersion(context, version);
        meterAboutVersion = version;
    }

    public void setAppAboutVersion(long version) {
        PbgmPrefs.setAppAboutVersion(context, version);
        appAboutVersion = version;
    }

    public void setCompanyAboutVersion(long version) {
        PbgmPrefs.setCompanyAboutVersion(context, version);
        companyAboutVersion = version;
    }

    /**
     * Matches by substring, so a longer path ending in one of the names also works. None of the
     * five names contains another, so the order of the tests does not change the result.
     */
    public void cleanDocDir(String dirName) {
        if (dirName.contains("agreement")) {
            AppUtils.deleteRecursive(agreementDir, false);
        } else if(dirName.contains("instruction")) {
            AppUtils.deleteRecursive(instructionDir, false);
        } else if(dirName.contains("app-about")) {
            AppUtils.deleteRecursive(appAboutDir, false);
        } else if(dirName.contains("company-about")) {
            AppUtils.deleteRecursive(companyAboutDir, false);
        } else if(dirName.contains("meter-about")) {
            AppUtils.deleteRecursive(meterAboutDir, false);
        } else {
            Log.e(TAG, "Unknown doc dir in cleanDocDir: "+ dirName);
        }
    }

    /**
     * Refresh index file.
     * @return true if got new index file
     */
    public boolean refreshIndex(){
        // On failure indexInfo keeps its previous value and no listener is called; the pending
        // lists are cleared in both cases.
        boolean success = repository.downloadIndex();
        if(success){
            indexInfo = repository.getIndexInfo();
            if(indexListener != null){
                indexListener.onIndexInfo(indexInfo);
            }
        }
        // clear pending resources
        clearPending();
        return success;
    }

    /**
     * Refresh connected meter resources.
     * @return true if got new resource files
     */
    public boolean refreshMeterResource(){
        // Uses the current meterType, so setMeterType must come first when the meter changes.
        boolean success = repository.downloadMeterResource(meterType);

        if(success){
            meterInfo = repository.getMeterResourceInfo(meterType);
            if(meterListener != null){
                meterListener.onMeterInfo(meterInfo);
            }
            // Save meter and strip type
            if(meterInfo != null){
                // Only a non-empty name replaces the saved one; null or an empty string keeps the
                // previous name.
                if(meterInfo.meter != null && ! meterInfo.meter.isEmpty()) {
                    meterName = meterInfo.meter;
                    PbgmPrefs.setMeterModel(context, meterName);
                }
                if(meterInfo.strip != null && ! meterInfo.strip.isEmpty()) {
                    stripName = meterInfo.strip;
                    PbgmPrefs.setStripModel(context, stripName);
                }
            }
        }
        return success;
    }

    public MeterResourceInfoObj getMeterInfo() {
        // Throws rather than returning null, so callers need a successful refreshMeterResource
        // first.
        if (meterInfo == null) {
            throw new RuntimeException("MeterResourceInfoObj null");
        }
        return meterInfo;
    }

    public int getMeterType(){
        return meterType;
    }

    public long getAgreementVersion() {
        return agreementVersion;
    }

    public long getInstructionVersion() {
        return instructionVersion;
    }

    public long getMeterAboutVersion(){ return meterAboutVersion; }

    public long getAppAboutVersion() {
        return appAboutVersion;
    }

    public long getCompanyAboutVersion() {
        return companyAboutVersion;
    }

    /**
     * Returns a file URI for the page named by R.string.ext_uri inside the directory. Example:
     * version 2 with that file present gives the local URI, while version 2 with the file deleted,
     * or version 0, gives the bundled R.string.uri_agreement.
     */
    public String getAgreementUri(){
        if(agreementVersion > 0){
            File html = new File(agreementDir, context.getString(R.string.ext_uri));
            // If version is > 0 and the html file exists
            if(html.exists()){
                return Uri.fromFile(html).toString();
            }
        }
        return context.getString(R.string.uri_agreement);
    }

    /**
     * Same rule as getAgreementUri, using the instruction directory and version.
     */
    public String getInstructionUri(){
        if(instructionVersion > 0){
            File html = new File(instructionDir, context.getString(R.string.ext_uri));
            // If version is > 0 and the html file exists
            if(html.exists()){
                return Uri.fromFile(html).toString();
            }
        }
        return context.getString(R.string.uri_instruction);
    }

    /**
     * Same rule as getAgreementUri, using the meter-about directory and version.
     */
    public String getMeterManualUri(){
        if(meterAboutVersion > 0){
            File html = new File(meterAboutDir, context.getString(R.string.ext_uri));
            // If version is > 0 and the html file exists
            if(html.exists()){
                return Uri.fromFile(html).toString();
            }
        }
        return context.getString(R.string.uri_meter_manual);
    }

    /**
     * Same rule as getAgreementUri, using the app-about directory and version.
     */
    public String getAppManualUri(){
        if(appAboutVersion > 0){
            File html = new File(appAboutDir, context.getString(R.string.ext_uri));
            // If version is > 0 and the html file exists
            if(html.exists()){
                return Uri.fromFile(html).toString();
            }
        }
        return context.getString(R.string.uri_app_manual);
    }

    /**
     * Same rule as getAgreementUri, using the company-about directory and version.
     */
    public String getCompanyAboutUri(){
        if(companyAboutVersion > 0){
            File html = new File(companyAboutDir, context.getString(R.string.ext_uri));
            // If version is > 0 and the html file exists
            if(html.exists()){
                return Uri.fromFile(html).toString();
            }
        }
        return context.getString(R.string.uri_about_company);
    }

    /**
     * Returns false and queues the agreement zip when the directory is empty or cannot be listed;
     * ensureDir runs first, so a deleted directory is recreated before the test. A URL already
     * queued is not added again and neither is its name, which keeps the two lists aligned.
     */
    public boolean checkAgreementDoc(){
        boolean r = true;
        ensureDir(agreementDir);
        if(agreementDir == null || isEmpty(agreementDir)) {
            if(! pendingUrls.contains(meterInfo.agreement.html_zip_url)){
                pendingUrls.add(meterInfo.agreement.html_zip_url);
                pendingDirs.add("agreement");
            }
            r = false;
        }
        return r;
    }

    public boolean checkInstructionDoc(){
        boolean r = true;
        ensureDir(instructionDir);
        // No movie manual in the meter info means there is nothing to fetch, so the check passes.
        if(meterInfo.movie_manual == null) {
            return r;
        }
        if(instructionDir == null || isEmpty(instructionDir)) {
            if(! pendingUrls.contains(meterInfo.movie_manual.html_zip_url)){
                pendingUrls.add(meterInfo.movie_manual.html_zip_url);
                pendingDirs.add("instruction");
            }
            r = false;
        }
        return r;
    }

    /**
     * Same rule as checkAgreementDoc for the meter-about document.
     */
    public boolean checkMeterAboutDoc(){
        boolean r = true;
        ensureDir(meterAboutDir);
        if(meterAboutDir == null || isEmpty(meterAboutDir)) {
            if(! pendingUrls.contains(meterInfo.meter_about.html_zip_url)){
                pendingUrls.add(meterInfo.meter_about.html_zip_url);
                pendingDirs.add("meter-about");
            }
            r = false;
        }
        return r;
    }

    /**
     * Same rule as checkAgreementDoc for the app-about document.
     */
    public boolean checkAppAboutDoc(){
        boolean r = true;
        ensureDir(appAboutDir);
        if(appAboutDir == null || isEmpty(appAboutDir)) {
            if(! pendingUrls.contains(meterInfo.app_about.html_zip_url)){
                pendingUrls.add(meterInfo.app_about.html_zip_url);
                pendingDirs.add("app-about");
            }
            r = false;
        }
        return r;
    }

    /**
     * Same rule as checkAgreementDoc for the company-about document.
     */
    public boolean checkCompanyAboutDoc(){
        boolean r = true;
        ensureDir(companyAboutDir);
        if(companyAboutDir == null || isEmpty(companyAboutDir)) {
            if(! pendingUrls.contains(meterInfo.company_about.html_zip_url)){
                pendingUrls.add(meterInfo.company_about.html_zip_url);
                pendingDirs.add("company-about");
            }
            r = false;
        }
        return r;
    }

    /**
     * Compares with != rather than <, so a server version lower than the stored one also counts as
     * outdated. Example: stored 0 after setMeterType and server version 3 gives true and queues
     * the zip under the same no-duplicate rule as the check methods.
     */
    public boolean isAgreementOutdated(){
        boolean r = false;
        long lastVersion = getAgreementVersion();
        if(lastVersion != meterInfo.agreement.version){
            if(! pendingUrls.contains(meterInfo.agreement.html_zip_url)){
                pendingUrls.add(meterInfo.agreement.html_zip_url);
                pendingDirs.add("agreement");
            }
            r = true;
        }
        return r;
    }

    public boolean isInstructionOutdated(){
        boolean r = false;
        // No movie manual means there is nothing to compare, so it is not outdated.
        if(meterInfo.movie_manual == null) {
            return r;
        }
        long lastVersion = getInstructionVersion();
        if(lastVersion != meterInfo.movie_manual.version){
            if(! pendingUrls.contains(meterInfo.movie_manual.html_zip_url)){
                pendingUrls.add(meterInfo.movie_manual.html_zip_url);
                pendingDirs.add("instruction");
            }
            r = true;
        }
        return r;
    }

    public boolean isMeterAboutOutdated(){
        boolean r = false;
        long lastVersion = getMeterAboutVersion();
        if(lastVersion != meterInfo.meter_about.version){
            if(! pendingUrls.contains(meterInfo.meter_about.html_zip_url)){
                pendingUrls.add(meterInfo.meter_about.html_zip_url);
                pendingDirs.add("meter-about");
            }
            r = true;
        }
        return r;
    }

    public boolean isAppAboutOutdated(){
        boolean r = false;
        long lastVersion = getAppAboutVersion();
        if(lastVersion != meterInfo.app_about.version){
            if(! pendingUrls.contains(meterInfo.app_about.html_zip_url)){
                pendingUrls.add(meterInfo.app_about.html_zip_url);
                pendingDirs.add("app-about");
            }
            r = true;
        }
        return r;
    }

    public boolean isCompanyAboutOutdated(){
        boolean r = false;
        long lastVersion = getCompanyAboutVersion();
        if(lastVersion != meterInfo.company_about.version){
            if(! pendingUrls.contains(meterInfo.company_about.html_zip_url)){
                pendingUrls.add(meterInfo.company_about.html_zip_url);
                pendingDirs.add("company-about");
            }
            r = true;
        }
        return r;
    }

    /**
     * Live list in the same order as getPendingDirs; index i of each belongs to the same document.
     */
    public List<String> getPendingUrls(){
        return pendingUrls;
    }

    /**
     * Interface for listening meter resource info.
     */
    public interface MeterInfoListener {
        /**
         * Called on the thread running refreshMeterResource, after meterInfo is stored and before
         * the meter and strip names are saved.
         */
        void onMeterInfo(MeterResourceInfoObj info);
    }

    /**
     * Interface for listening index file info.
     */
    public interface IndexInfoListener {
        /**
         * Called from refreshIndex after indexInfo is stored and before the pending lists are
         * cleared.
         */
        void onIndexInfo(IndexInfoObj info);
    }
}
