/*
 * Checks the audio protocol's framing. Command collects bytes, validates the byte-sum checksum and
 * splits a frame into 32-bit words. CommandSender's byte listener resynchronises a damaged stream
 * and queues finished commands, and its sample decoder turns AudioMeter's PCM back into the same
 * words.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AudioMeter;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    private static Command frame(int... bytes) {
        Command c = new Command();
        for (int b : bytes)
            c.append(b);
        return c;
    }

    @Test
    public void wordAndRecordFramesAndTheirChecksums() {
        Command word = Command.build(0x48007B00);
        // Checksum trace: 0x48 + 0x00 + 0x7B + 0x00 = 0xC3; only seven slots are compared because
        // the byte buffer may be longer.
        assertArrayEquals(new int[] { 0x02, 0x55, 0x48, 0x00, 0x7B, 0x00, 0xC3 }, java.util.Arrays.copyOf(word.bytes, 7));
        assertTrue(word.isComplete() && word.isChecksumValid());
        assertArrayEquals(new int[] { 0x48007B00 }, word.getValues());
        assertFalse(frame(0x02, 0x55, 0x48, 0x00, 0x7B, 0x00, 0xC4).isChecksumValid());

        // A record frame needs 11 bytes and splits into four words, the last carrying the remain.
        Command record = frame(0x02, 0x55, 0x52, 0x35, 0x63, 0x07, 0x1E, 0x00, 0x65, 0x02);
        assertFalse(record.isComplete());
        // Bytes 2 to 9 sum to 0x176, so its low byte 0x76 completes and validates the record.
        record.append(0x76);
        assertTrue(record.isComplete() && record.isChecksumValid());
        assertArrayEquals(new int[] { 0x52033563, 0x5202071E, 0x52010065, 0x52000200 }, record.getValues());
        // With 0xFF in byte 4 it is a plain word again (the download request).
        assertArrayEquals(new int[] { 0x5200FFFF }, Command.build(0x5200FFFF).getValues());
    }

    @Test
    public void aFrameWhoseFirstByteWasLostIsRescued() {
        CommandSender sender = new CommandSender();
        for (int b : new int[] { 0x55, 0x48, 0x00, 0x7B, 0x00, 0xC3 })
            sender.byteListener.onCode(b);
        // The stream began at 0x55 with no 0x02, yet one command with the right word is queued.
        assertEquals(1, sender.commandQueue.size());
        assertArrayEquals(new int[] { 0x48007B00 }, sender.commandQueue.get(0).getValues());
        // An unreadable burst (code above 0xFF) drops the frame begun so far.
        for (int b : new int[] { 0x02, 0x55, 0x48, 1024, 0x00, 0x7B, 0x00, 0xC3 })
            sender.byteListener.onCode(b);
        assertEquals(1, sender.commandQueue.size());
    }

    @Test
    public void theMetersBurstsDecodeToTheirBytes() {
        AudioMeter meter = new AudioMeter();
        meter.sendWord(0x42050000);
        // AudioMeter queues one 1500-sample burst per byte, and a word frame has seven bytes, so
        // this reads exactly one frame.
        short[] pcm = new short[7 * 1500];
        meter.readInShortArray(pcm, 0, pcm.length, true);
        // Chunks of 2048 cut across burst edges (the last is 260 samples), so the decoder has to
        // carry partial bursts between calls.
        CommandSender sender = new CommandSender();
        // Fed in uneven chunks, as the recorder reads them.
        for (int at = 0; at < pcm.length; at += 2048)
            sender.playSamples(java.util.Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 2048)), Math.min(2048, pcm.length - at));
        assertEquals(1, sender.commandQueue.size());
        assertArrayEquals(new int[] { 0x42050000 }, sender.commandQueue.get(0).getValues());
    }
}
