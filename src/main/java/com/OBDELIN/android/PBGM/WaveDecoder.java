/*
 * Decodes a code from short audio clips. feed filters each buffer, waits for a sample above the
 * start threshold, collects 483 samples and passes them to decodeSections. That method cuts the
 * clip into sections at threshold crossings, merges noise, drops the head and tail, guesses which
 * sections are long (L), and retries tryParse, flipping sections one at a time, until a code
 * parses or no candidate is left. Results and errors go to the listener, which must be set before
 * feed. In debug mode, buffers and clips are queued to a writer thread and zipped by
 * stopRecording.
 */
package com.OBDELIN.android.PBGM;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaveDecoder implements SignalProcessor
{
    /**
     * Last constructed decoder; each constructor call overwrites it.
     */
    public static WaveDecoder instance;

    public static boolean debugMode = false;
    /**
     * Static, so the number of samples still to ignore carries across feed calls and across
     * instances.
     */
    public static int skipCount = 0;
    private final static String TAG = "HuahDecoder";
    /**
     * Names of recorded files, shared by all instances and zipped and cleared by stopRecording.
     */
    private static ArrayList<String> recordedFiles = new ArrayList<>();

    short[] rawSamples;
    short[] samples;
    short[] clipBuffer;

    ResultListener listener;

    /**
     * True when the sample that opened the clip was below -startThreshold; splitSections then
     * starts in the low state.
     */
    boolean lowFirst;
    /**
     * A clip starts when a sample's magnitude exceeds startThreshold. The lower sectionThreshold
     * is the level splitSections must cross with the opposite sign to start a new section, which
     * gives hysteresis around zero.
     */
    private int startThreshold = 11000;
    private int sectionThreshold = 8000;

    // Receiving states
    boolean idle = true;
    /**
     * With idle false, settling true means waiting for the signal to decay, and both false means
     * filling clipBuffer.
     */
    boolean settling = false;
    int sampleCount = 0;
    /**
     * Last magnitude seen while settling.
     */
    short peak = 0;
    private String clipName;
    /**
     * Numbers clips for their file names; firCount counts filtered-buffer records and stops
     * recording at 100.
     */
    int clipCount = 0;
    int firCount = 0;
    /**
     * Writer for debug records, created by the first debug feed and dropped by stopRecording.
     */
    AppUtils.LogWriterThread recordThread = null;

    boolean active = true;

    int sessionCount = 0;

    String lastMessage = null;

    boolean signalSeen = false;

    /**
     * Section of fixed signal level.
     */
    static class Section
    {
        // Is this section was L or S?
        boolean isLow;

        // Auto repair engine set this to true if is L
        boolean flipped;

        // Auto repair engine set this to true if flipping it made the parse fail
        boolean rejected;

        // Length in samples
        int length = 1;

        /**
         * length starts at 1 so the sample that crossed the threshold counts toward the new
         * section; splitSections sets the head section to 0 because no crossing opened it.
         */
        Section(boolean isLow){
            this.isLow = isLow;
            flipped = false;
            rejected = false;
        }
    }// class Section

    public WaveDecoder(){
        instance = this;
    }


    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Only debug mode starts a writer, so only then is there one to interrupt.
        if (debugMode && recordThread != null)
            recordThread.interrupt();
    }

    /**
     * Calls the listener directly, so setListener must have run first.
     */
    void reportCode(int code){
        listener.onCode(code);
    }

    @Override
    public void setListener(ResultListener listener){
        this.listener = listener;
    }

    /**
     * Calls the listener directly, so setListener must have run first.
     */
    void reportMessage(String message){
        listener.onMessage(message);
    }

    /**
     * 將一段波形切割成區段並解碼
     *
     * @param waveData 波形資料
     */
    void decodeSections(short[] waveData){
        // Always splits the full 483-sample clip.
        List<Section> sections = splitSections(waveData, 483);
        int count = sections.size();
        // These counts include the head section and two trailing sections that are dropped later,
        // which is why the log shows count - 3.
        if (count <= 1) {
            if (debugMode) {
                Logger.logError(TAG, "No any sections, " + clipName);
                reportMessage("No any sections, " + clipName);
            } else {
                Logger.logError(TAG, "No any sections");
                reportMessage("No any sections");
            }
            return;
        } else if (count < 12) {
            if (debugMode) {
                Logger.logError(TAG, "Sections too few: " + (count - 3) + ", " + clipName);
                reportMessage("Sections too few, " + clipName);
            } else {
                Logger.logError(TAG, "Sections too few: " + (count - 3));
                reportMessage("Sections too few");
            }
            return;
        }
        // count >= 12
        if (sections.get(1).length < 10) {
            Logger.logWarning(TAG, "Force first wave de-noise function");
            sections.get(1).length += sections.get(2).length;
            if (sections.get(3).isLow == sections.get(1).isLow) {
                sections.get(1).length += sections.get(3).length;
                sections.remove(3);
            }
            sections.remove(2);
            count = sections.size();
        }

        Logger.logInfo(TAG, "Try to merge small nises");
        int smallCount = 0;
        // Walks from the second-to-last section down to 1, treating a length of 2 or less as
        // noise. Each merge removes two neighbouring sections at once, so the alternation of the
        // remaining sections is kept.
        for (int n = count - 2; n > 0; n--) {
            if (sections.get(n).length > 2) continue;
            smallCount++;
            // Example: lengths 30, 5, 2, 40 with n at the 2: the 5 is longer than 2, so the 40
            // becomes 47 and the 5 and 2 are removed. With 30, 1, 2, 40 the 1 joins the 30 instead
            // and the 2 joins the 40.
            if ((sections.get(n - 1).length > 2) || (n <= 1)) {
                sections.get(n + 1).length += sections.get(n).length + sections.get(n - 1).length;
                Logger.logVerbose(TAG, "Section" + (n - 1) + " merge to Section" + n);
                sections.remove(n);
                sections.remove(n - 1);
                // Together with the loop's own decrement, the next check lands on the section just
                // before the two removed ones.
                n--;
                count -= 2;

            } else {
                sections.get(n - 2).length += sections.get(n - 1).length;
                Logger.logVerbose(TAG, "Section" + (n - 1) + " merge to Section" + (n - 2));
                sections.get(n + 1).length += sections.get(n).length;
                Logger.logVerbose(TAG, "Section" + n + " merge to Section" + (n + 1));
                sections.remove(n);
                sections.remove(n - 1);
                n--;
                count -= 2;
            }
        }
        Logger.logInfo(TAG, "Merge " + smallCount + " small nises");
        if (count < 12) {
            if (debugMode) {
                Logger.logError(TAG, "Sections too few: " + (count - 3) + ", " + clipName);
                reportMessage("Sections too few, " + clipName);
            } else {
                Logger.logError(TAG, "Sections too few: " + (count - 3));
                reportMessage("Sections too few");
            }
            return;
        }
        // Removes the highest index first, so each index is still valid when its turn comes.
        sections.remove(count - 1);
        sections.remove(count - 2);
        sections.remove(0);
        count -= 3;

        // check S/L flag is normal?
        boolean flagIsNormal = checkSignalFlag(sections);
        Logger.logVerbose(TAG, "S/L flag is normal : " + flagIsNormal);
        // Example: 14 sections expect 4 long ones; if five exceed 30 samples, section 1 of the
        // remaining list is dropped.
        if (!flagIsNormal) {
            sections.remove(1);
            count -= 1;
        }

        // Example: 17 sections give longCount 1, while 18 would give 0, so anything above 17 is
        // rejected.
        if (count > 17) {
            if (debugMode) {
                Logger.logError(TAG, "Sections too many: " + count + ", " + clipName);
                reportMessage("Sections too many, " + clipName);
            } else {
                Logger.logError(TAG, "Sections too many: " + count);
                reportMessage("Sections too many");
            }
            return;
        }
        Section[] sectionArray = sections.toArray(new Section[count]);
        Logger.logError(TAG, "Total sections: " + count);

        // longCount is the number of sections expected to be L: 18 minus the section count.
        // Example: 14 sections give 4 L.
        int longCount = 18 - count;
        // Nine sections mean nine L, which is reported as 0xAA without parsing.
        if (longCount == 9) {
            if (debugMode)
                Logger.logInfo(TAG, "AA, " + clipName);
            else
                Logger.logInfo(TAG, "AA");
            reportCode(0xAA);
            return;
        }

        /**
         * Auto repair engine: Rotate most long section one by one, to try right parse.
         */
        int j, longestIndex, longest;
        // The first guess marks the longCount longest sections as L. On equal lengths the earlier
        // section wins.
        for (j = 0; j < longCount; j++) {
            longest = 0;
            longestIndex = 0;
            for (int n = 0; n < count; n++) {
                if (sectionArray[n].length > longest && !sectionArray[n].flipped) {
                    longest = sectionArray[n].length;
                    longestIndex = n;
                }
            }
            sectionArray[longestIndex].flipped = true;
        }

        // Each failed round either rejects one flipped section and flips another, or adds one
        // flip. Either way the pool of unflipped, unrejected sections shrinks by one, so the loop
        // ends within count rounds.
        while (!tryParse(sectionArray)) {

            logRetry(sectionArray);
            Logger.logVerbose(TAG, "retry");

            // Flip next section
            longest = 0;
            // Stays -1 when no unflipped, unrejected section with a length above 0 remains.
            longestIndex = -1;
            for (j = 0; j < count; j++) {
                if (sectionArray[j].length > longest && !sectionArray[j].flipped && !sectionArray[j].rejected) {
                    longest = sectionArray[j].length;
                    longestIndex = j;
                }
            }

            if (longestIndex == -1) {
                // No any possible section to flip
                if (debugMode) {
                    Logger.logError(TAG, "Parser fail, " + clipName);
                    reportMessage("Parser fail, " + clipName);
                } else {
                    Logger.logError(TAG, "Parser fail");
                    reportMessage("Parser fail");
                }
                return;
            }

            // The new flip is tested by the next tryParse call in the loop condition.
            sectionArray[longestIndex].flipped = true;
        }
    }

    @Override
    public void feed(short[] data, int dataCount)
    {
        // Copies the first dataCount samples; the filter then runs on this copy rather than on
        // data.
        samples = Arrays.copyOf(data, dataCount);

        if (debugMode) {
            // The first debug feed starts the writer and resets counters, the file list and the
            // log date.
            if (recordThread == null) {
                recordThread = new AppUtils.LogWriterThread();
                recordThread.start();
                clipCount = 0;
                firCount = 0;
                recordedFiles.clear();
                PbgmPrefs.updateLogDate();
            }
            // Copied before filtering so each record holds both the raw and the filtered buffer.
            rawSamples = Arrays.copyOf(data, dataCount);
        }

        SignalFilter.filter(samples, dataCount);

        // Only the first 100 buffers are recorded, and the hundredth also starts logcat.
        if (debugMode && firCount < 100) {
            synchronized (recordThread.queue) {
                AppUtils.LogWriterThread.SampleRecord sampleRecord = new AppUtils.LogWriterThread.SampleRecord();
                sampleRecord.fileName = String.format("%s_%s_FIR_%d.csv", Build.MANUFACTURER, Build.MODEL, firCount).replace(" ", "");

                sampleRecord.rawData = rawSamples;
                sampleRecord.filterData = samples;
                recordThread.queue.add(sampleRecord);
                recordedFiles.add(sampleRecord.fileName);
                if (++firCount >= 100) {
                    // 啟動logcat
                    AppUtils.startLogcat();
                }
                Logger.logVerbose(TAG, "FIR  file :" + sampleRecord.fileName);
                // Wakes the writer inside the queue lock, which stopRecording holds to null it.
                synchronized (recordThread.lock) {
                    recordThread.lock.notify();
                }
            }
        }

        for (int i = 0; i < dataCount; i++) {
            // skipCount is consumed across calls, so a skip set near the end of one buffer carries
            // into the next.
            if (skipCount > 0) {
                skipCount--;
                continue;
            }

            int v = Math.abs(samples[i]);
            if (idle) {
                // signal has not come
                if (v > startThreshold) {
                    Logger.logVerbose(TAG, "Data comming. TH:" + startThreshold);
                    lowFirst = samples[i] < -startThreshold;
                    idle = false;
                    sampleCount = 0;
                    clipBuffer = new short[483];
                } else {
                    signalSeen = false;
                }

            } else if (settling) {
                // Data received before.
                // Check if signal is decaying.
                short v2 = (short)Math.abs(samples[i]);
                // Settling ends when the level falls below 200 while decreasing, or when it jumps
                // more than 1000 above the last peak.
                if ((v2 < peak && v2 < 200) || v2 - peak > 1000) {
                    settling = false;
                    idle = true;
                } else {
                    peak = v2;
                }
            } else { // receiving data
                // clipBuffer holds exactly 483 samples; sampleCount indexes it and is reset after
                // each decode.
                clipBuffer[sampleCount] = samples[i];
                if (++sampleCount >= 483) {
                    // A new frame is come!
                    clipName = String.format("%s_%s_CLP_%d", Build.MANUFACTURER, Build.MODEL, clipCount++).replace(" ", "");

                    // Clips are recorded only while firCount is below 100, the same limit as for
                    // filtered buffers.
                    if (debugMode && firCount < 100) {
                        synchronized (recordThread.queue) {
                            AppUtils.LogWriterThread.SampleRecord sampleRecord = new AppUtils.LogWriterThread.SampleRecord();
                            sampleRecord.fileName = clipName + ".csv";

                            sampleRecord.rawData = clipBuffer;
                            sampleRecord.filterData = null;
                            recordThread.queue.add(sampleRecord);
                            recordedFiles.add(sampleRecord.fileName);
                            synchronized (recordThread.lock) {
                                recordThread.lock.notify();
                            }
                        }
                        Logger.logVerbose(TAG, "Store Clip  file :" + clipName);
                    }


                    // Decoding runs inline on the feeding thread, inside the sample loop.
                    decodeSections(clipBuffer);
                    settling = true;
                    sampleCount = 0;
                    peak = (short)Math.abs(samples[i]);

                    // 直接切換成idle
                    settling = false;
                    idle = true;
                    // The next 840 samples, counted across feed calls, are ignored before a new
                    // clip can start.
                    skipCount = 840;

                }
            }
        }
    }

    /**
     * 停止紀錄窩波資料
     *
     * @return 狀態, 是否有紀錄資料
     */
    public boolean stopRecording() {
        // Returns false without touching anything when not in debug mode, when no writer exists,
        // or when nothing was recorded.
        if (!debugMode) return false;
        if (recordThread == null || recordThread.queue == null || recordedFiles.size() == 0) {
            return false;
        }
        // Runs under the same queue lock that feed holds while adding records.
        synchronized (recordThread.queue) {
            recordThread.interrupt();
            recordThread = null;
            // 打包log檔案
            AppUtils.zipLogFiles(recordedFiles);
            // clean 清空上次的log 確保下次log正确
            clipCount = 0;
            firCount = 0;
            recordedFiles.clear();
            return true;
        }
    }

    /**
     * Check the count of long sections against the expected number of L.
     *
     * @param sections sections without head and tail
     * @return true if the count of long sections is normal
     */
    boolean checkSignalFlag(List<Section> sections)
    {
        boolean normal = true;
        int longL = 0;
        for (Section s : sections) {
            // A section longer than 30 samples counts as long, compared with 18 minus the section
            // count.
            longL = s.length > 30 ? longL + 1 : longL;
        }
        int normalLongL = 18 - sections.size();
        if (longL > normalLongL) normal = false;
        return normal;
    }

    /**
     * Try to parse the sections into a code.
     * @param sections sections with L/S flags set.
     * @return true if succeeded.
     */
    boolean tryParse(Section[] sections){
        logRetry(sections);

        // Bits are read lowest first. In the head part each section gives one bit: a flipped (L)
        // section toggles the running value, and an unflipped (S) one keeps it and ends the head
        // part; the next section must then be S and only starts a new head part. Example: S S L S
        // S gives bits 1, 0, 0, so result 1.
        boolean headFlag = true;
        boolean curValue = true;
        int result = 0;
        int mask = 1;
        for (Section sec : sections) {
            if (headFlag) {
                if (sec.flipped) {
                    curValue = !curValue;
                } else {
                    // not flip, next is new
                    headFlag = false;
                }
                if (curValue) {
                    result |= mask;
                }
                mask <<= 1;
            } else {
                // Not head part.
                if (sec.flipped) {
                    // Can't parse.
                    sec.flipped = false;
                    // Rejected sections are never chosen again by the retry loop in
                    // decodeSections.
                    sec.rejected = true;
                    return false;
                }
                // New byte
                headFlag = true;
            }
        }
        // Succeeded
        // Check bit 8
        if ((result & 0x100) != 0) {
            // Fails without rejecting any section; the caller then flips one more.
            return false;
        }
        // The code reaches the listener from here, before decodeSections returns.
        reportCode(result);
        if (debugMode)
            Logger.logInfo(TAG, String.format("%02X", result) + ", " + clipName);
        return true;
    }

    List<Section> splitSections(short[] waveSample, int waveSampleCount) {
        Logger.logInfo(TAG, "mLowFirst: " + lowFirst);
        // The head section takes the opposite of the starting state and starts at length 0.
        boolean curIsL = lowFirst;
        Section curSection = new Section(!curIsL);
        curSection.length = 0;
        List<Section> sections = new ArrayList<>();
        sections.add(curSection);

        int flipCount = 0;
        // Example with sectionThreshold 8000 and lowFirst true: samples -9000, -100, 9000, 200,
        // -9000 give a head of 2, then sections of 2 and 1.
        for (int i = 0; i < waveSampleCount; i++) {
            if (curIsL) {
                if (waveSample[i] > sectionThreshold) {
                    Logger.logWarning(TAG, "Section" + sections.size() + ": " + curSection.length);
                    curSection = new Section(false);
                    sections.add(curSection);
                    flipCount++;

                    // 最多串接(連接)到 26 個
                    if (flipCount > 26) {
                        // An empty list is reported by decodeSections as no sections.
                        sections.clear();
                        return sections;
                    }

                    curIsL = false;
                } else {
                    curSection.length++;
                }
            } else {
                if (waveSample[i] < -sectionThreshold) {
                    Logger.logWarning(TAG, "Section" + sections.size() + ": " + curSection.length);
                    curSection = new Section(false);
                    sections.add(curSection);
                    flipCount++;

                    // 最多串接(連接)到 26 個
                    if (flipCount > 26) {
                        sections.clear();
                        return sections;
                    }

                    curIsL = true;
                } else {
                    curSection.length++;
                }
            }
        }

        return sections;
    }

    /**
     * Log the current L/S pattern of the sections.
     * @param sections sections to log
     */
    void logRetry(Section[] sections) {
        // Flipped sections show as L and the rest as S, in section order, sent both to the
        // listener and to the log.
        String pattern = "";
        for (Section sec : sections) {
            if (sec.flipped) {
                pattern = pattern + "L";
            } else {
                pattern = pattern + "S";
            }
        }
        reportMessage("Retry result: " + pattern);
        Logger.logWarning(TAG, pattern);
    }
}
