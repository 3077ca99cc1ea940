package stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the audio-jack glucose meter (a device, not rebuilt). Under Robolectric it plays
 * the meter's part of the audio protocol: it supplies the PCM the meter sends through the app's
 * AudioRecord (ShadowAudioRecord's source) and hears the app's commands through HeardAudioTrack,
 * decoding the app's line code. Every value it sends is given by the run that uses it.
 *
 * Frames: a word is 02 55 W3 W2 W1 W0 CK with CK the byte sum of the word; a record is
 * 02 55 52 Dh Dl HH MM Vh Vl R CK. Each byte is one burst: start bit, the inverted data bits LSB
 * first and a stop bit, as slices of half (22 samples) or full (44 samples) bit width whose
 * polarity flips each slice, plus one extra half slice; bursts are 1500 samples apart.
 */
public class AudioMeter implements ShadowAudioRecord.AudioRecordSource {
    static final int ACK = 0x41535553;
    static final int BIT = 44;
    static final int BURST = 1500;
    static final short LEVEL = 20000;

    /** The meter the app's AudioTrack is heard by. */
    static volatile AudioMeter current;

    public int firmware = 203;
    public int meterCode = 0;
    public int serialHigh = 0x123456;
    public int serialLow = 0xABCDEF;
    public int codeCard = 123;
    /** Records as {year, month, day, hour, minute, value}. */
    public final List<int[]> records = new ArrayList<int[]>();
    /** While set, the meter hears nothing, as one whose line has dropped. */
    public volatile boolean silent;
    /** Words heard from the app, in order. */
    public final List<Integer> heard = new ArrayList<Integer>();

    private final ArrayDeque<Short> pcm = new ArrayDeque<Short>();
    private final ArrayDeque<int[]> linkSteps = new ArrayDeque<int[]>();
    private final List<Integer> received = new ArrayList<Integer>();

    /** Installs this meter as the app's microphone input and as the listener of its output. */
    public AudioMeter plugIn() {
        current = this;
        ShadowAudioRecord.setSource(this);
        return this;
    }

    public void insertStrip() {
        sendWord(0x42010000);
    }

    /** Blood applied: measuring, then the reading. */
    public void applyBlood(int mgdl) {
        sendWord(0x42110000);
        sendWord(0x48000000 | (mgdl << 8));
    }

    public void removeStrip() {
        sendWord(0x42020000);
    }

    public void insertUsedStrip() {
        sendWord(0x42010000);
        sendWord(0x42050000);
    }

    public void lowBattery() {
        sendWord(0x42060000);
    }

    public void overTemperature() {
        sendWord(0x42070000);
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        synchronized (pcm) {
            if (pcm.isEmpty()) {
                try {
                    pcm.wait(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            for (int i = 0; i < size; i++)
                data[offset + i] = pcm.isEmpty() ? 0 : pcm.poll();
        }
        return size;
    }

    /** One write of the app's AudioTrack: one command, starting at the first sample. */
    void hear(short[] samples, int offset, int size) {
        if (silent)
            return;
        int[] bytes = new int[size / (BIT * 10)];
        for (int b = 0; b < bytes.length; b++)
            bytes[b] = decodeByte(samples, offset + b * BIT * 10);
        if (bytes.length < 7 || bytes[0] != 0x02 || bytes[1] != 0x55)
            return;
        int word = (bytes[2] << 24) | (bytes[3] << 16) | (bytes[4] << 8) | bytes[5];
        if (((bytes[2] + bytes[3] + bytes[4] + bytes[5]) & 0xFF) != bytes[6])
            return;
        synchronized (heard) {
            heard.add(word);
        }
        answer(word);
    }

    /** Reads one byte of the app's line code from the run lengths of its sign. */
    static int decodeByte(short[] s, int start) {
        List<Integer> runs = new ArrayList<Integer>();
        int run = 1;
        for (int i = start + 1; i < start + BIT * 10; i++) {
            if ((s[i] >= 0) == (s[i - 1] >= 0)) {
                run++;
            } else {
                runs.add(run);
                run = 1;
            }
        }
        runs.add(run);
        boolean value = true;
        int result = 0, bit = 0;
        for (int r = 1; r < runs.size() - 1 && bit < 8; r++, bit++) {
            if (runs.get(r) > BIT * 3 / 4)
                value = !value;
            else
                r++;
            if (value)
                result |= 1 << bit;
        }
        return result;
    }

    private void answer(int word) {
        if (word == 0x01000001 && linkSteps.isEmpty()) {
            // Status request of a freshly plugged meter: ask for a link, then report itself.
            linkSteps.add(new int[] { 0x43000000 | serialHigh });
            linkSteps.add(new int[] { 0x44000000 | serialLow });
            linkSteps.add(new int[] { 0x45000000 | (firmware << 8) | meterCode });
            linkSteps.add(new int[] { 0x46000000 | ((codeCard / 100) << 16) | ((codeCard % 100) << 8) });
            linkSteps.add(new int[] { 0x60000000 });
            // The meter needs a moment to power up from the line before it speaks.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    sendWord(0x41000000);
                }
            }.start();
        } else if (word == ACK && !linkSteps.isEmpty()) {
            sendWord(linkSteps.poll()[0]);
        } else if ((word >>> 24) == 0x61) {
            checkTime(word);
            sendWord(ACK);
        } else if (word == 0x5200FFFF) {
            sendRecords();
        } else if (word == 0x52DDFFFF) {
            records.clear();
            sendWord(ACK);
        } else if (word == 0x68000000 || word == 0x68000001) {
            sendWord(ACK);
        }
    }

    /** The second time word carries the minute, then the second; a wrong minute is not acknowledged. */
    private void checkTime(int word) {
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        int sent = (word >> 16) & 0xFF;
        if (Math.abs(sent - minute) > 1 && Math.abs(sent - minute) != 59)
            throw new IllegalStateException("time word " + Integer.toHexString(word));
    }

    private void sendRecords() {
        if (records.isEmpty()) {
            sendFrame(new int[] { 0x02, 0x55, 0x52, 0, 0, 0, 0, 0, 0, 255 });
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            int[] r = records.get(i);
            int date = ((r[0] - 2000) << 9) | (r[1] << 5) | r[2];
            sendFrame(new int[] { 0x02, 0x55, 0x52, date >> 8, date & 0xFF, r[3], r[4], r[5] >> 8, r[5] & 0xFF,
                    records.size() - 1 - i });
        }
    }

    public void sendWord(int word) {
        sendFrame(new int[] { 0x02, 0x55, word >>> 24, (word >> 16) & 0xFF, (word >> 8) & 0xFF, word & 0xFF });
    }

    /** Appends the checksum of bytes 2.. and queues the frame, one burst a byte. */
    private void sendFrame(int[] head) {
        int sum = 0;
        for (int i = 2; i < head.length; i++)
            sum += head[i];
        synchronized (pcm) {
            for (int b : head)
                burst(b);
            burst(sum & 0xFF);
            pcm.notifyAll();
        }
    }

    private void burst(int data) {
        int pattern = 0x200 | ((data ^ 0xFF) << 1);
        List<Integer> slices = new ArrayList<Integer>();
        slices.add(BIT / 2);
        for (int j = 0; j < 9; j++) {
            if ((pattern & 1) == ((pattern >> 1) & 1)) {
                slices.add(BIT / 2);
                slices.add(BIT / 2);
            } else {
                slices.add(BIT);
            }
            pattern >>= 1;
        }
        slices.add(BIT / 2);
        slices.add(BIT / 2);
        int written = 0;
        short level = LEVEL;
        for (int len : slices) {
            for (int i = 0; i < len; i++)
                pcm.add(level);
            written += len;
            level = (short) -level;
        }
        for (; written < BURST; written++)
            pcm.add((short) 0);
    }
}
