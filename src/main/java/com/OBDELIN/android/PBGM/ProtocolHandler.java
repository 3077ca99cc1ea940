/*
 * Talks to a meter through the device's audio: an AudioRecorder thread reads 44100 Hz microphone
 * samples into the CommandSender, which reports command words back through onCommand, and each
 * word is posted to a CommandHandler on its own HandlerThread. CommandHandler is a state machine
 * that answers the meter, resends unanswered words every 2 s, rebuilds serial numbers and
 * multi-word records, and reports events to the ProtocolListener, which is the attached Context.
 * Words going out pass from CommandHandler through CommandSender to the sink, an AudioPlayer
 * thread that queues sample blocks and writes them to an AudioTrack. Calls must go constructor,
 * start, setEnabled(true), then the request methods; stop disables, ends the threads and clears
 * the controllers. The record list, currentRecord and the serial halves are changed only inside
 * handleMessage, on the command thread.
 */
package com.OBDELIN.android.PBGM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Registered as the CommandSender's listener, so meter words arrive in onCommand; each start
 * builds a new command thread, while the audio controllers are kept until stop.
 */
public class ProtocolHandler implements CommandSender.CommandListener {
    private static final String TAG = "ProtocolHandler";
    /**
     * Static, so every constructor call changes it for all instances; with 1 a plugin starts the
     * handshake from this side with 1.5 s retries, and with 2 a meter-ready word gets a reply.
     */
    private static int meterType = 2;

    /**
     * Gates the request methods; only setEnabled changes it.
     */
    private boolean enabled = false;
    ProtocolListener listener;

    private CommandSender meter = new CommandSender();
    private MeterSerialNumber meterSerial = new MeterSerialNumber();
    private ArrayList<MeterRecord> records = new ArrayList<>();
    /**
     * -1 until the first record of a download round arrives, then that record's remain plus one;
     * set back to -1 for each round.
     */
    private int recordAmount = -1;
    /**
     * Filled across the four words of one record; only the index-3 word creates a new one.
     */
    private MeterRecord currentRecord;
    private HandlerThread handlerThread;
    /**
     * Null until the first start and rebuilt on every start, so onCommand and the request methods
     * need start to have run.
     */
    private CommandHandler commandHandler;
    private RecorderControl recorderController;
    private PlayerControl playerController;
    private Context context;

    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }

    // 构造方法
    public ProtocolHandler(Context context, int meterType) {
        // meterType is written before attachContext, which may build the ProfileManager with it.
        ProtocolHandler.meterType = meterType;
        attachContext(context);
    }

    public void start() {
        Logger.logVerbose(TAG, "start()");
        // Repeated start calls keep the controllers but replace the command thread: quitting the
        // old looper drops messages still queued on it, pending resends included, and the new
        // CommandHandler begins in WAIT with empty counters.
        if (null == playerController) playerController = new PlayerController();
        if (null == recorderController) recorderController = new RecorderController();
        if (null != handlerThread) handlerThread.quit();
        // CommandHandler
        handlerThread = new HandlerThread("CmdHandler");
        handlerThread.start();
        commandHandler = new CommandHandler(handlerThread);
        // Started once commandHandler is assigned, which onCommand needs.
        meter.start();
    }

    /**
     * Attach a new context to ProtocolHandler.
     *
     * @param ctx The context to be attached to.
     */
    public void attachContext(Context ctx) {
        context = ctx;
        // The ProfileManager is built only while getInstance returns null, so a later context with
        // a different meterType keeps the profiles loaded first.
        if (null == ProfileManager.getInstance()) {
            new ProfileManager(ctx, meterType).reloadProfiles();
        }

        meter.setListener(this);
        // The cast throws ClassCastException unless the context implements ProtocolListener, so
        // every context given to the constructor or here must do so.
        setListener((ProtocolListener) ctx);
    }

    @Override
    public void onCommand(Command command) {
        // Each value is posted separately and in order, so the state machine runs only on the
        // command thread and never on the caller's thread.
        for (int cmd : command.getValues()) {
            commandHandler.sendEmptyMessage(cmd);
        }
    }

    /**
     * start must have run first, because both controllers are used here. Enabling starts the
     * recorder, applies the stored clock only when it is above 0, applies the profile and then
     * starts the player before it becomes the audio sink.
     */
    public void setEnabled(boolean isEnabled) {
        if (enabled != isEnabled) {
            Logger.logInfo(TAG, "enable(" + isEnabled + ")");
            if (isEnabled) {
                recorderController.start();
                int clock = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_custom_clock", 0);
                if (clock > 0)
                    meter.setBaudRate(clock);
                ProfileManager.Profile currentProfile = ProfileManager.getInstance().getCurrentProfile();
                if (null != currentProfile) {
                    meter.applySettings(currentProfile);
                }
                playerController.start();
                // PlayerController.write drops data while no live player thread exists, so the
                // sink is set only after the player has started.
                meter.setSink(playerController);
                enabled = true;
                // enabled is set first because requestStatus returns false while disabled.
                requestStatus();
            } else {
                // The reset is posted, not run here, so the command thread returns to WAIT and
                // cancels resends, plugin retries and queued handshake words in queue order.
                commandHandler.sendEmptyMessage(2);
                recorderController.stop();
                playerController.stop();
                meter.setSink(null);
                enabled = false;
            }
        }
    }

    /**
     * The controllers are cleared, so start must run again before setEnabled(true).
     */
    public void stop() {
        Logger.logVerbose(TAG, "stop()");
        // Disabling runs first because it still uses both controllers.
        setEnabled(false);
        meter.stop();
        if (null != handlerThread) handlerThread.quit();
        recorderController = null;
        playerController = null;
    }

    /**
     * Posts message 1, which the plugin branch handles. Like every request method, it returns
     * false without posting while disabled and otherwise returns at once; results come later
     * through the listener.
     */
    public boolean requestPlugin() {
        if (!enabled) return false;
        commandHandler.sendEmptyMessage(1);
        return true;
    }

    /**
     * The reset only changes the state machine; nothing is sent to the meter.
     */
    public boolean requestReset() {
        if (!enabled) return false;
        commandHandler.sendEmptyMessage(2);
        return true;
    }

    /**
     * The download branch clears the same list object that earlier onRecordsDownloaded calls
     * received, so a listener that keeps records must copy them before the next request.
     */
    public boolean requestDownloadRecords() {
        if (!enabled) return false;
        commandHandler.sendEmptyMessage(1375797247);
        return true;
    }

    /**
     * The meter's answer reaches onDeleteResult only outside a download; during a download the
     * same answer ends the download instead.
     */
    public boolean requestDeleteAll() {
        if (!enabled) return false;
        commandHandler.sendEmptyMessage(1390280703);
        return true;
    }

    /**
     * The status word is sent at once and leaves lastCommand and any pending resend alone, so it
     * can be asked in the middle of another exchange.
     */
    public boolean requestStatus() {
        if (!enabled) return false;
        commandHandler.sendEmptyMessage(16777217);
        return true;
    }

    /**
     * ProtocolListener Listener to handle the events coming from ProtocolHandler.
     */
    public static interface ProtocolListener {
        /**
         * In the shown handler it is called only with 0 and 1, for word 1107689472, which is then
         * answered with 1095980371.
         */
        void onLowBattery(int voltage, int low);

        /**
         * This function callback the unit result.
         *
         * @param result Succeed
         */
        void onUnitResult(boolean result);

        /**
         * This function called when the code card is read.
         *
         * @param codeCard the code card returned by Meter.
         */
        void onCodeCardRead(String codeCard);

        /**
         * This function called when Meter is plugged.
         */
        void onMeterPlugged();

        /**
         * This function called when the Meter requests to create the link.
         */
        void onHandshake();

        /**
         * Callback for Meter Information
         *
         * @param fwVersion
         * @param meterCode
         */
        void onMeterInfo(String fwVersion, int meterCode);

        /**
         * This function called when the strip is inserted
         */
        void onStripInserted();

        /**
         * This function called when the strip is pulled out.
         */
        void onStripRemoved();

        /**
         * This function called when the value of BG is returned from Meter.
         */
        void onValue(int value);

        /**
         * The four outcome callbacks come from exact words in the 0x4B000000 group; other words in
         * that group with all bits of 0x4B030000 set go to onValue instead.
         */
        void onMeasureOk();

        void onMeasureLow();

        void onMeasureHigh();

        void onMeasureErr();

        /**
         * This function called while the strip is measuring.
         */
        void onStripMeasuring();

        /**
         * This function called when the Meter is ready and waits for a strip.
         */
        void onStripWait();

        /**
         * This function called when the whole records were downloaded from Meter.
         */
        void onRecordsDownloaded(ArrayList<MeterRecord> records, boolean completed);

        /**
         * This function called when the serial number of Meter is read.
         *
         * @param serial
         */
        void onSerialNumber(String serial);

        /**
         * This function called when the record is downloaded from Meter.
         *
         * @param remain        Remaining records waiting to download.
         * @param currentRecord
         */
        void onRecordRead(MeterRecord currentRecord, int remain);

        /**
         * Gets bits 8 to 23 of the word as one number; the handler replies to the meter before
         * calling it.
         */
        void onGlucosePattern(int pattern);

        /**
         * Each value is reported for one strip word in handleMessage.
         */
        enum StripState {
            VALID, INVALID, USED, BOOLD_NOT_ENOUGH
        }

        void onStripState(StripState state);

        /**
         * Called only with 0 and 1, like onLowBattery, but no reply is sent to the meter.
         */
        void onOverTemperature(int temperature, int over);

        /**
         * This function called with the result of deleting all records from Meter.
         */
       void onDeleteResult(boolean completed);


    }

    /**
     * Fields are zero-padded strings so that keys of full records have fixed width; the record
     * decoder sets no seconds, so second stays "00".
     */
    public static class MeterRecord {
      public String year;
        public String month;
        public String day;
        public String hour;
        public String minute;
        public String second = "00";
        public int value;

        /**
         * A field that was never set adds the text null, so a key is only well formed after all
         * five setters have run.
         */
        public String toKey () {
            return year + month + day + hour + minute + second;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Pads to four digits, for example 7 becomes 0007; the record decoder always passes 2000
         * or more.
         */
        public void setYear(int year) {
            this.year = String.format("%04d", year);
        }

        /**
         * Pads to two digits, for example 3 becomes 03; setDay, setHour and setMinute pad the same
         * way.
         */
        public void setMonth(int month) {
            this.month = String.format("%02d", month);
        }

        public void setDay(int day) {
            this.day = String.format("%02d", day);
        }

        public void setHour(int hour) {
            this.hour = String.format("%02d", hour);
        }

        public void setMinute(int minute) {
            this.minute = String.format("%02d", minute);
        }
    }

    /**
     * MeterSerialNumber Helper to combine the serial number
     */
    class MeterSerialNumber {
        /**
         * Both halves are null until their word arrives; the plugin branch resets them, so each
         * plugin starts a fresh pair.
         */
        private String firstPart = null;
        private String secondPart = null;

        /**
         * Six uppercase hex digits for a 24-bit half, for example 0x12AB34 gives 12AB34 and 0xFF
         * gives 0000FF.
         */
        private String formatSixHex(int data) {
            return String.format("%06X", data);
        }

        public void setSecondPart(int data) {
            secondPart = formatSixHex(data);
        }

        public void setFirstPart(int data) {
            firstPart = formatSixHex(data);
        }

        public boolean isComplete() {
            return (null != secondPart && null != firstPart);
        }

        public void reset() {
            firstPart = secondPart = null;
        }

        @Override
        public String toString() {
            // Null until both halves are held; otherwise twelve characters with the first half in
            // front, whatever order the halves came in.
            return isComplete() ? (firstPart + secondPart) : null;
        }
    }

    /**
     * PlayerControl controls the player and feeds data to it.
     */
    interface PlayerControl extends CommandSender.SampleSink {
        /**
         * This function starts the player.
         */
        void start();

        /**
         * This function stops the player.
         */
        void stop();
    }

    /**
     * RecorderControl controls the internal recorder.
     */
    interface RecorderControl {
        /**
         * This function starts the recorder.
         */
        void start();

        /**
         * This function stops the recorder.
         */
        void stop();
    }

    /**
     * AudioRecorder encapsulates the AudioRecord and records the audio signal from the selected source.
     */
    class AudioRecorder extends Thread {
        AudioRecord recorder;
        /**
         * Cleared by stopRecording and checked once per read, so the loop ends after the read in
         * progress.
         */
        boolean recording = true;

        void stopRecording() {
            recording = false;
        }

        @Override
        public void run() {
            // getMinBufferSize can return a negative error code; the max with 2048 below keeps the
            // size at least 2048 either way, and the value is then used as a count of 16-bit
            // samples.
            int bufsize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            Log.i(TAG, "buffsize=" + bufsize);
            bufsize = 2048 > bufsize ? 2048 : bufsize;

            // The profile is applied again on this thread just before recording, in addition to
            // setEnabled.
            ProfileManager.Profile prof = ProfileManager.getInstance().getCurrentProfile();
            if (null != prof) meter.applySettings(prof); // 刷新

            // Without a profile the default source is used.
            int source = (null != prof) ? prof.audioSource : -1;
            Logger.logVerbose(TAG, "Resource: " + source);
            // Each case number equals the platform value of the source it picks (MIC 1, CAMCORDER
            // 5, VOICE_RECOGNITION 6, VOICE_COMMUNICATION 7); any other value also gets
            // VOICE_RECOGNITION.
            switch (source) {
                case 5:
                    recorder = new AudioRecord(AudioSource.CAMCORDER, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize);
                    break;

                case 6:
                    recorder = new AudioRecord(AudioSource.VOICE_RECOGNITION, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize);
                    break;

                case 1:
                    recorder = new AudioRecord(AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufsize);
                    break;

                case 7:
                    recorder = new AudioRecord(AudioSource.VOICE_COMMUNICATION, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize);
                    break;

                default:
                    recorder = new AudioRecord(AudioSource.VOICE_RECOGNITION, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize);

            }
            Logger.logVerbose(TAG, "FC:Resource: " + recorder.getAudioSource());

            // An AudioRecord that could not be set up reports a state other than
            // STATE_INITIALIZED; release below runs in both cases.
            if (AudioRecord.STATE_INITIALIZED == recorder.getState()) {
                try {
                    Logger.logVerbose(TAG, "StartRecording");
                    recorder.startRecording();
                    short[] data = new short[bufsize];
                    // Ends when the flag is cleared, the thread is interrupted or the platform
                    // stops recording; only the num samples each read filled go to the meter.
                    while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
                            && !interrupted() && recording) {
                        int num = recorder.read(data, 0, bufsize);
                        if (num > 0) {
                            meter.playSamples(data, num);
                        }
                    }

                    Logger.logVerbose(TAG, "StoptRecording");
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Logger.logError(TAG, "Cannot start or stop recording.");
                }
            } else {
                Logger.logError(TAG, "fail to recoding audio.");
            }

            recorder.release();
            Logger.logInfo(TAG, "Recorder is released.");
        }
    }

    /**
     * RecorderController starts and stops the AudioRecorder thread.
     */
    class RecorderController implements RecorderControl {
        AudioRecorder recorder;

        @Override
        public void start() {
            // The previous thread is told to stop but not awaited; it leaves its loop after its
            // current read and releases its own AudioRecord.
            if (null != recorder) recorder.stopRecording();
            recorder = new AudioRecorder();
            recorder.setPriority(Thread.MAX_PRIORITY);
            recorder.start();
        }

        @Override
        public void stop() {
            if (null != recorder) recorder.stopRecording();
            // Clearing the reference makes a later start skip the stop call.
            recorder = null;
        }
    }

    /**
     * AudioPlayer plays the queued data through an AudioTrack.
     */
    class AudioPlayer extends Thread implements CommandSender.SampleSink {
        final int channels = 4;
        boolean stopped = false;

        public AudioPlayer() {
        }

        int bufferSize;

        /**
         * Uses twice meter.bufferSize, raised to the track's minimum; for example a
         * meter.bufferSize of 1024 gives 2048 unless the minimum is larger.
         */
        private void configureBuffer() {
            int minBufferSize = AudioTrack.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Logger.logVerbose(TAG, "AudioTrack min buffer: " + minBufferSize);
            bufferSize = meter.bufferSize * 2;
            Logger.logVerbose(TAG, "AudioTrack actual buffer: " + bufferSize);
            bufferSize = (bufferSize < minBufferSize) ? minBufferSize : bufferSize;
        }

        /**
         * Can be called from any thread: it sets the flag, drops queued blocks, then notifies lock
         * so a waiting run loop wakes and sees the flag.
         */
        public void stopPlayback() {
            stopped = true;
            synchronized (pending) {
                pending.clear();
            }

            synchronized (lock) {
                lock.notify(); // 恢复线程
            }
        }

        /**
         * Guarded by its own monitor; lock is a separate monitor used only to wait and wake.
         */
        ArrayList<short[]> pending = new ArrayList<>();
        private Object lock = new Object();

        // add the data to the pending queue and wake the player
        @Override
        public boolean write(short[] data, int len) {
            // The array itself is queued, so the caller must leave it unchanged after the call;
            // pending is locked before lock, the same order run never inverts.
            synchronized (pending) {
                pending.add(data);
                synchronized (lock) {
                    lock.notify();
                }
            }
            return false;
        }

        /**
         * Read by the noisy receiver on the main thread, so it stays null until the track is built
         * below.
         */
        AudioTrack track = null;

        @Override
        public void run() {
            // Stays 1 without a profile or when the profile's splitCmd is -1; it is read once, so
            // a profile change needs a new player.
            int split = 1;

            ProfileManager.Profile prof = ProfileManager.getInstance().getCurrentProfile();

            // 每个数据块拆成几段依次播放
            if (null != prof && prof.splitCmd != -1)
                split = prof.splitCmd;

            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registered before the track exists; it acts only once track is set, and the loop
            // then ends on the stopped flag.
            BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    /* Handle disconnect of headphones here. */
                        Logger.logWarning(TAG, "ACTION_AUDIO_BECOMING_NOISY");
                        if (null != track) {
                            try {
                                track.flush();
                                stopPlayback();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logError(TAG, "Cannot flush audio tracker.");
                            }
                        }
                    }
                }
            };

            // Must run before the AudioTrack is built, because the track reads bufferSize.
            configureBuffer();
            context.registerReceiver(noisyReceiver, filter);

            // Left side muted, right side at max volume
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.setStereoVolume(0, track.getMaxVolume());
            track.play();

            // Runs until the track is no longer initialized, the thread is interrupted or
            // stopPlayback is called.
            while (track.getState() == AudioTrack.STATE_INITIALIZED
                    && !interrupted() && !stopped) {

                // play everything that is pending
                while (true) {
                    // One block is taken at a time under the pending monitor, so write can add
                    // blocks while another is being played.
                    short[] chunk = null;
                    synchronized (pending) {
                        if (0 < pending.size())
                            chunk = pending.remove(0);
                    }

                    if (chunk == null || stopped) {
                        break;
                    }

                    // Each block is written in split equal pieces, for example 2048 samples with
                    // split 2 gives two writes of 1024; in stream mode track.write blocks until
                    // the data is queued.
                    int len = chunk.length / split;
                    short[] feed = new short[len];
                    for (int j = 0; j < split; j++) {
                        System.arraycopy(chunk, j * len, feed, 0, len);
                        track.write(feed, 0, len);
                    }
                }

                if (stopped) {
                    break;
                }

                synchronized (lock) {
                    try {
                        // Woken by feed or stopPlayback. The 10 s timeout only rechecks the track
                        // state and the stop flag. Data queued or a stop since the checks above
                        // has notified already.
                        if (pending.isEmpty() && !stopped)
                            lock.wait(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            // Cleanup runs on every way out of the loop, interruption included.
            context.unregisterReceiver(noisyReceiver);

            track.flush();
            track.release();

            Logger.logInfo(TAG, "Player is released.");
        }
    }

    /**
     * PlayerController wraps the AudioPlayer thread.
     */
    class PlayerController implements PlayerControl {
        AudioPlayer player;

        public void start() {
            // As with the recorder, the old player is only signalled; its own thread flushes and
            // releases its track.
            if (null != player) player.stopPlayback();
            player = new AudioPlayer();
            player.setPriority(Thread.MAX_PRIORITY);
            player.start(); // play the data
        }

        @Override
        public boolean write(final short[] data, final int len) {
            // 只有播放线程存在且存活时才入队
            boolean ret = false;
            // Otherwise the data is dropped and false returned, for example between stop and the
            // next start.
            if (null != player && player.isAlive()) {
                ret = player.write(data, len);
            }
            return ret;
        }

        public void stop() {
            if (null != player) player.stopPlayback();
            player = null;
        }
    }

    /**
     * Handles the commands of the Meter state machine on the command thread.
     */
    class CommandHandler extends Handler {
        HandlerThread thread;
        /**
         * Changed only on this thread; DOWNLOAD_RECORD decides where a delete answer goes, and
         * WAIT_STRIP keeps repeated ready words from notifying again.
         */
        MeterModels.MeterState state = MeterModels.MeterState.WAIT;
        /**
         * The last word sent other than the status request; repeats resend it and answers are
         * matched against it.
         */
        int lastCommand = 0;

        public CommandHandler(HandlerThread looper) {
            super(looper.getLooper());
            thread = looper;
        }

       /**
        * Every word sent goes through here; skipping the status word keeps a status poll from
        * replacing the word that a resend or an answer refers to.
        */
       void sendCommand(int cmd) {
            if (cmd != 16777217)
                lastCommand = cmd;
            meter.send(Command.build(cmd));
        }

        // repeats the last command; the remaining count is carried in arg1
        boolean scheduleRepeat(int msg, int delay) {
            // Any pending repeat is replaced, so only one resend chain runs at a time.
            removeMessages(3);
            CommandHandler.this.sendMessageDelayed(obtainMessage(3, msg, 0), delay);
            return true;
        }

        /**
         * Remain value of the previous record in a round; 0 means no record yet.
         */
        private int lastIndex = 0;
        /**
         * Remain values found missing in the first round; later rounds only remove entries as
         * those records arrive.
         */
        private ArrayList<Integer> lostIndices = new ArrayList<>();
        /**
         * Counts re-requests after losses; at 3 the next round that ends with losses gives up.
         */
        private int retryCount = 0;

        @Override
        public void handleMessage(Message msg) {
            // Codes come from two sources, local posts (1, 2, 3 and the request methods' values)
            // and meter words through onCommand, and one dispatch handles both.
            int cmd = msg.what;
            Logger.logVerbose(TAG, "Current state: " + state + " Cmd: 0x" + Integer.toHexString(cmd));
            // Any other message ends the current resend chain, so any word from the meter or a new
            // request stops the repeats.
            if (cmd != 3 && cmd != 16777217) removeMessages(3);

            // 任何状态下都回到WAIT状态。
            if (cmd == 2) {
                state = MeterModels.MeterState.WAIT;
                // Also cancels queued plugin retries and handshake words, which stops the meter
                // type 1 handshake loop.
                removeMessages(1);
                removeMessages(1090519040);
                return;
            }

            // Answered at once; the state is left as it is.
            if (cmd == 1107689472) {
                if (null != listener)
                    listener.onLowBattery(0, 1);
                sendCommand(1095980371);
                return;
            }

            if (cmd == 1107755008) {
                if (null != listener)
                    listener.onOverTemperature(0, 1);

                return;
            }

            if (cmd == 1107361792) {
                state = MeterModels.MeterState.STRIP_MODE;
                Logger.logVerbose(TAG, "CMD_STRIP_INSERTED");
                if (null != listener)
                    listener.onStripInserted();

                // Inserting a strip ends any plugin retry loop and discards handshake words still
                // queued.
                removeMessages(1);
                removeMessages(1090519040);
                return;
            }

            if (cmd == 16777217) {
                sendCommand(cmd); // immediate
                return;
            }

            if (cmd == 3) {
                // arg1 counts the resends left: 10 gives resends at arg1 10 down to 1, 2 s apart,
                // so 11 sends in all, then arg1 0 about 22 s after the first send.
                int counter = msg.arg1;
                if (counter != 0) {
                    sendCommand(lastCommand);
                    Logger.logInfo(TAG, "Repeat CMD: " + Integer.toHexString(lastCommand));
                    scheduleRepeat((counter > 0) ? counter - 1 : counter, 2 * 1000);
                    return;
                } else {
                    // The timeout reaches the answer branch below with lastCommand still set, so
                    // for example a download that never got an answer reports null and false.
                    Logger.logVerbose(TAG, "Command repeat timeout. (0x" + Integer.toHexString(lastCommand) + ")");
                    // handled as a negative response
                    cmd = 1095062098;
                }
            }

            // measure result
            if ((cmd & 0x4b000000) == 1258291200) {
                if (null != listener) {
                    if (cmd == 1258356736) {
                        listener.onMeasureOk();
                    } else if (cmd == 1258553344) {
                        listener.onMeasureLow();
                    } else if (cmd == 1258618880) {
                        listener.onMeasureHigh();
                    } else if (cmd == 1258422272) {
                        listener.onMeasureErr();
                    } else if ((cmd & 0x4b030000) == 1258487808) {
                        // Low byte plus 100 times the next byte, for example 0x4B03012A gives 42 +
                        // 1 * 100 = 142.
                        listener.onValue((cmd & 0xff) + ((cmd & 0xFF00) >> 8) * 100);
                    }
                }

                // Measure words get no reply.
                return;
            }

            if (cmd == 1) {
                // A plugin is ignored while a delayed one is queued; the delayed one finds none
                // queued, so for meter type 1 it resends the handshake word and queues the next
                // every 1.5 s until a handshake word, strip insertion or reset removes it, calling
                // onMeterPlugged on each pass.
                if (hasMessages(1))
                    return;
                meterSerial.reset();
                Logger.logVerbose(TAG, "CMD_METER_PLUGIN, start handshake");
                if (1 == meterType) {
                    sendCommand(1090519040);
                    sendEmptyMessageDelayed(1, 1500);
                }

                if (null != listener) {
                    listener.onMeterPlugged();
                }
            }
            else if (cmd == 1090519040) {
                // Reaching HAND_SHAKE stops the plugin retries; the meter is answered after the
                // listener call.
                state = MeterModels.MeterState.HAND_SHAKE;
                removeMessages(1);
                Log.i(TAG, "Receive CMD_REQUIREST_TO_CREATE_LINK from Meter");
                if (null != listener) {
                    listener.onHandshake();
                }

                sendCommand(1095980371);
            }
            else if (cmd == 1108475904)
            {
                Logger.logVerbose(TAG, "CMD_METER_READY = " + cmd);
                // Only meter type 2 replies here; onStripWait fires once per entry into
                // WAIT_STRIP, so repeated ready words are quiet.
                if (2 == meterType) {
                    sendCommand(1095980371);
                }
            if (state != MeterModels.MeterState.WAIT_STRIP)     {
                    state = MeterModels.MeterState.WAIT_STRIP;
                    Logger.logVerbose(TAG, "Receive CMD_REQUIREST_TO_CREATE_LINK from Meter");
                    if (null != listener)
                        listener.onStripWait();
                    }
            }
            else if (cmd == 1375797247) {
                Logger.logVerbose(TAG, "CMD_METER_PLUGIN, request download records.");
                // Starts a download round from clean counters and an empty list, cleared on this
                // thread, which adds the records. Any record message that arrives cancels the
                // 10-try resend.
                state = MeterModels.MeterState.DOWNLOAD_RECORD;
                records.clear();
                // Sending before the counters are reset works because answers are handled on this
                // same thread only after this branch returns.
                sendCommand(cmd);
                retryCount = 0;
                lastIndex = 0;
                recordAmount = -1;
                lostIndices.clear();
                scheduleRepeat(10, 2000);
            }
            else if (cmd == 1390280703) {
                Logger.logVerbose(TAG, "Request delete all records.");
                sendCommand(cmd);
                scheduleRepeat(10, 2000);
            }
            else if (cmd == 1744830464 || cmd == 1744830465) {
                // The two words differ only in the lowest bit; the answer goes to onUnitResult.
                Logger.logVerbose(TAG, "Request set unit.");
                sendCommand(cmd);
                scheduleRepeat(10, 2000);
            } else if ((cmd & 0x45000000) == 1157627904) {
                // fw_ver is bits 8 to 23, for example 0x45006507 gives 0x65 = 101, shown as 1.01,
                // with meter code 7 from the low byte.
                int fw_ver = ((cmd & 0x00FF00) | (cmd & 0xFF0000)) >> 8;
                // FormatVersion
                String fwVersion = String.format("%d.%02d", fw_ver / 100, fw_ver % 100);
                int meterCode = (cmd & 0xFF);

                Logger.logVerbose(TAG, "GET_METER_INFO, F/W ver: " + fw_ver + ", MeterCode: " + meterCode);
                sendCommand(1095980371);
                if (null != listener) {
                    listener.onMeterInfo(fwVersion, meterCode);
                }
            } else if ((cmd & 0x46000000) == 1174405120) {
                // Byte 2 gives the hundreds and byte 1 the rest, for example 0x460C2200 gives 12 *
                // 100 + 34 = 1234, padded to four digits.
                String codeCard = String.format("%04d", ((cmd & 0x00FF00) >> 8) +
                        ((cmd & 0xFF0000) >> 16) * 100);
                sendCommand(1095980371);
                if (null != listener) {
                    listener.onCodeCardRead(codeCard);
                }
            } else if ((cmd & 0x43000000) == 1124073472 || (cmd & 0x44000000) == 1140850688) {
                // Serial number is stored in two parts (each part is 24bit, 6 characters)
                if ((cmd & 0x43000000) == 1124073472) {
                    meterSerial.setFirstPart(cmd & 0xffffff);
                } else {
                    meterSerial.setSecondPart(cmd & 0xffffff);
                }
                // Each half is acknowledged on its own; once both are held, every later half
                // reports the serial again until the next plugin resets them.
                sendCommand(1095980371);

                if (meterSerial.isComplete()) {
                    Logger.logVerbose(TAG, "Meter SN is completed: " + meterSerial);
                    if (null != listener) {
                        listener.onSerialNumber(meterSerial.toString());
                    }
                } else {
                    Logger.logVerbose(TAG, "Meter SN is not completed yet.");
                }
            } else if (cmd == 1610612736)   // SYNC_DATETIME
            {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR) - 2000;
                // Calendar months start at 0, hence the + 1; the year is sent as an offset from
                // 2000.
                int month = (calendar.get(Calendar.MONTH) + 1);
                int day = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                String unit = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("pref_glucose_unit", "mgdl");
                int factor = unit.equals("mgdl") ? 0 : 1;
                Logger.logVerbose(TAG, "CMD_METER_SYNC Date: " + year + "/" + month + "/" + day + " " +
                        hour + ":" + minute + ":" + second);

                // Minute sits from bit 16, second from bit 8 and the unit flag in bit 0, 0 for
                // mgdl and 1 for any other unit.
                int extra = 0x61000000;
                extra |= (minute << 16) | (second << 8);
                extra |= factor;

                // The first word packs the year offset from bit 17, month from bit 13, day from
                // bit 8 and hour in the low bits.
                sendCommand(0x60000000 | (year << 17) | (month << 13) | (day << 8) | hour);
                {
                    final int secondWord = extra;
                    // The second word follows 600 ms later on this thread and becomes lastCommand,
                    // which the answer check for 0x61000000 relies on.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(secondWord);
                        }
                    }, 600);
                }
            } else if (cmd == 1095980371 || cmd == 1095062098) {
                // response to the last command sent
                if ((lastCommand & 0x61000000) == 1627389952) {
                    if (cmd == 1095980371) {
                        commandHandler.sendEmptyMessage(1108475904);
                    }
                } else if (lastCommand == 1390280703 && state != MeterModels.MeterState.DOWNLOAD_RECORD) {
                    if (null != listener) {
                        listener.onDeleteResult(cmd == 1095980371);
                    }
                } else if (lastCommand == 1744830464 || lastCommand == 1744830465) {
                    if (null != listener) {
                        listener.onUnitResult(cmd == 1095980371);
                    }
                } else if (lastCommand == 1390280703 || lastCommand == 1375797247) {
                    // The answer to the download request itself, or its timeout, ends the download
                    // too.
                    state = MeterModels.MeterState.WAIT;
                    // On acknowledgement the field's own list goes to the listener; any other
                    // answer reports null.
                    if (cmd == 1095980371) {
                        if (null != listener) {
                            listener.onRecordsDownloaded(records, cmd == 1095980371);
                        }
                    } else if (null != listener) {
                        listener.onRecordsDownloaded(null, false);
                    }
                }
            } else if ((cmd & 0x52000000) == 1375731712) {
                // Bits 16 to 23 give the field index and the low 16 bits its data; a record comes
                // as index 3, 2, 1, then 0, and index 3 must come first because only it creates
                // currentRecord.
                int idx = (cmd & 0xff0000) >> 16;
                int record = cmd & 0xffff;
                Logger.logWarning(TAG, "index: " + idx + ", data: " + record);
                int remain;
                switch (idx) {
                    case 3:
                        currentRecord = new MeterRecord();
                        // The data packs the year offset in bits 9 to 15, month in bits 5 to 8 and
                        // day in bits 0 to 4.
                        int year = (record >> 9) + 2000;
                        int month = (record >> 5) & 0xF;
                        int day = record & 0x1F;
                        currentRecord.setYear(year);
                        currentRecord.setMonth(month);
                        currentRecord.setDay(day);
                        Logger.logWarning(TAG, "Date: " + year + "/" + month + "/" + day);
                        break;
                    case 2:
                        // Hour is the high byte and minute the low byte, for example 0x0905 gives
                        // 09:05.
                        int hour = record >> 8;
                        int minute = record & 0xFF;
                        currentRecord.setHour(hour);
                        currentRecord.setMinute(minute);
                        Logger.logWarning(TAG, "Time: " + hour + ":" + minute);
                        break;
                    case 1:
                        currentRecord.setValue(record);

                        break;
                    case 0:
                        // The high byte, counting down to 0 on the last record of a round.
                        remain = record >> 8;

                        records.add(currentRecord);
                        // remember a skipped index in the first round
                        if (retryCount == 0 && lastIndex > 0 && lastIndex != (remain + 1))
                            lostIndices.add(remain + 1);
                        // Example: after remain 5, remain 3 means 4 was skipped, so 4 was noted
                        // above; a later round that delivers remain 4 removes it here.
                        lastIndex = remain;
                        if (lostIndices.contains(remain)) {
                            int index = lostIndices.indexOf(remain);
                            lostIndices.remove(index);
                        }
                        // the first remain value gives the amount of records
                        if (recordAmount == -1)
                            recordAmount = remain + 1;
                        Logger.logWarning(TAG, "Remain: " + remain + ", Count: " + records.size() + " Amount: " + recordAmount);

                        // Remain 255 ends the download at once with null and true, and no delete
                        // is sent.
                        if (remain == 255) {
                            state = MeterModels.MeterState.WAIT;
                            if (null != listener)
                                listener.onRecordsDownloaded(null, true);
                        } else if (null != listener)
                            listener.onRecordRead(currentRecord, remain);

                        // When remain reaches 0 with nothing lost, the meter is told to delete all
                        // records. Its answer, still in DOWNLOAD_RECORD, ends the download and goes
                        // to onRecordsDownloaded (the list and true on ACK). With indices lost, the
                        // download is requested again, up to 3 retries. After that the partial list
                        // is reported with completed = false.
                        if (remain == 0) {
                            // Normal case
                            if (lostIndices.size() == 0) {
                                sendCommand(1390280703);
                                scheduleRepeat(10, 2 * 1000);
                            } else {
                                Logger.logDebug(TAG, "Lost idx: " + lostIndices.toString());
                                if (retryCount == 3) {
                                    state = MeterModels.MeterState.WAIT;
                                    if (null != listener)
                                        listener.onRecordsDownloaded(records, false);
                                } else {
                                    // onRecordRead gets -1 as remain just before the request is
                                    // sent again.
                                    if (null != listener)
                                        listener.onRecordRead(currentRecord, -1);

                                    // Sent directly instead of posted, so the clearing branch does
                                    // not run: the list keeps growing and lostIndices carries over
                                    // into the next round.
                                    sendCommand(1375797247);
                                    recordAmount = -1;
                                    lastIndex = 0;
                                    scheduleRepeat(10, 2 * 1000);
                                    retryCount++;
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            } else if ((cmd & 0x42110000) == 1108410368) {
                Logger.logVerbose(TAG, "CMD_STRIP_MEASURING");

                // being measure blood
                if (null != listener) {
                    listener.onStripMeasuring();
                }
            } else if ((cmd & 0x42030000) == 1107492864) {
                Logger.logVerbose(TAG, "CMD_STRIP_VALID");

                if (null != listener) {
                    listener.onStripState(ProtocolListener.StripState.VALID);
                }
            } else if (cmd == 1107558400) {
                Logger.logVerbose(TAG, "CMD_STRIP_INVALID");

                if (null != listener) {
                    listener.onStripState(ProtocolListener.StripState.INVALID);
                }
            } else if ((cmd & 0x42050000) == 1107623936) {
                Logger.logVerbose(TAG, "CMD_STRIP_USED");

                if (null != listener) {
                    listener.onStripState(ProtocolListener.StripState.USED);
                }
            } else if (cmd == 1107820544) {
                Logger.logVerbose(TAG, "CMD_BLOOD_NOT_ENOUGH");

                if (null != listener) {
                    listener.onStripState(ProtocolListener.StripState.BOOLD_NOT_ENOUGH);
                }
            } else if ((cmd & 0x48000000) == 1207959552) {
                Logger.logVerbose(TAG, "CMD_VALUE_GLUCOSE_PATTERN");
                sendCommand(1095980371);
                // Bits 8 to 23 as one number, for example 0x48012C00 gives 0x012C = 300.
                int pattern = (cmd & 0x00FF00 | (cmd & 0xFF0000)) >> 8;
                if (null != listener) {
                    listener.onGlucosePattern(pattern);
                }
            } else if (cmd == 1107427328) {
                Logger.logVerbose(TAG, "CMD_STRIP_REMOVED");
                // Back in WAIT, the next ready word calls onStripWait again.
                state = MeterModels.MeterState.WAIT;
                if (null != listener)
                    listener.onStripRemoved();
            }
        }
    }


}
