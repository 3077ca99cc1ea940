/*
 * Turns commands into audio samples and turns incoming samples back into commands. Outbound,
 * send() builds one buffer: a square-wave prefix, the 7 frame bytes as ramped Manchester slices
 * from encodeBits(), fakeCount dummy bytes and a tail, and then hands the buffer to the
 * SampleSink. Inbound, playSamples() feeds the WaveDecoder, whose bytes reach ByteHandler.
 * ByteHandler assembles them into currentCommand, queues each complete frame with a valid checksum
 * and wakes ReceiveThread, which passes the queued commands to the CommandListener.
 * applySettings() must run before send() because encodeBits() reads the profile, and start() must
 * run before queued commands are delivered.
 */
package com.OBDELIN.android.PBGM;

import java.util.ArrayList;

public class CommandSender {
    static interface SampleSink {
        public boolean write(short samples[], int samplesLen);
    }

    static interface CommandListener {
        public void onCommand(Command cmd);
    }

    private int baudRate;
    ReceiveThread receiveThread;
    CommandListener listener;
    SampleSink sink; // Receives the encoded audio samples.
    int bufferSize;
    private ProfileManager.Profile settings;

    int counter = 0;
    AppUtils.LogWriterThread logWriter = null;
    int fakeCount = 0;
    /**
     * Byte gap: send() and encodeBits() multiply it by the samples per bit, while
     * computeBufferSize() adds it once per byte gap in milliseconds.
     */
    int bytesLen = 5;
    int prefixLen = 50;
    int postfixLen = 100;
    int gain = 3000;

    int enabled = 1;

    /**
     * Filled by ByteHandler and drained by ReceiveThread; every access synchronizes on the list
     * itself.
     */
    ArrayList<Command> commandQueue = new ArrayList<Command>();
    /**
     * Frame being assembled. It is swapped for a fresh object inside the queue lock, so a queued
     * Command is never appended to again.
     */
    Command currentCommand = new Command();
    SignalProcessor.ResultListener byteListener = new ByteHandler();

    /**
     * Lock object for onCommand calls.
     */
    Object lock = new Object();

    SignalProcessor transport = new WaveDecoder();

    /**
     * Process raw byte, split them into Command bytes.
     */
    class ByteHandler implements SignalProcessor.ResultListener {
        @Override
        public void onCode(int rawData) {
            // Values 0 to 0xFF are data bytes. Any other value is a decoder status code, which is
            // logged and ends the partial frame.
            if (rawData >= 0 && rawData <= 0xFF) {
                if (currentCommand.append(rawData)) {
                    if (currentCommand.isComplete()) {
                        if (currentCommand.isChecksumValid()) {
                            synchronized (commandQueue) {
                                commandQueue.add(currentCommand);
                                currentCommand = new Command();
                            }
                            // The monitor on CommandSender keeps stop() from clearing
                            // receiveThread between the null check and the notify. Notifying under
                            // receiveThread.lock pairs with the run loop's empty check before
                            // wait(), so the wake-up is not lost.
                            synchronized (CommandSender.this) {
                                if (receiveThread != null) {
                                    synchronized (receiveThread.lock) {
                                        receiveThread.lock.notify();
                                    }
                                }
                            }
                        } else {
                            Logger.logError("CmdParser", "Invalid command, check sum fail. Cmd = " + currentCommand);
                            // A failed frame is dropped. If its last byte is itself 0x02 or 0x55,
                            // a new header is started from it, and a lone 0x55 is given a 0x02 in
                            // front.
                            currentCommand.reset();
                            if (rawData == 0x02) {
                                Logger.logDebug("CmdParser", "It is first byte.");
                                currentCommand.append(0x02);
                            }
                            else if (rawData == 0x55) {
                                Logger.logDebug("CmdParser", "It is secondary byte.");
                                currentCommand.append(0x02);
                                currentCommand.append(0x55);
                            }
                        }
                    }

                } else {
                    // append() has already stored and counted the rejected byte. Length 1
                    // therefore means byte 0 was not 0x02, and a 0x55 there is taken as the second
                    // header byte. Length 2 means byte 1 was not 0x55: the header is rebuilt, the
                    // stray byte is dropped, and the next byte becomes byte 2.
                    if ((rawData == 0x55) && (currentCommand.getLength() == 1)) {
                        Logger.logDebug("CmdParser", "First byte may be lost, try to rescue command.");
                        currentCommand.reset();
                        currentCommand.append(0x02);
                        currentCommand.append(0x55);
                    }
                    else if (currentCommand.getLength() == 2) {
                        Logger.logDebug("CmdParser", "Secondary byte may be lost, try to rescue command.");
                        currentCommand.reset();
                        currentCommand.append(0x02);
                        currentCommand.append(0x55);
                    }
                    else {
                        // Any other rejection, including a byte arriving when all 11 slots are
                        // full, discards the frame.
                        Logger.logError("CmdParser", "Invalid command, abnormal format. Cmd = " + currentCommand);
                        currentCommand.reset();
                    }
                }
            } else {
                switch (rawData) {
                    case 256:
                        Logger.logDebug("CmdParser", "Unknow data receive");
                        break;
                    case 512:
                        Logger.logVerbose("CmdParser", "Init Not data");
                        break;
                    case 1024:
                        Logger.logDebug("CmdParser", "Wrong pattern!!");
                        break;
                    default:
                        Logger.logDebug("CmdParser", "A invalid data receive => " + rawData);
                        break;
                }
                currentCommand.reset();
            }
        }

        @Override
        public void onMessage(String data) {
        }
    }

    /**
     * Encode the 7 command bytes to signal and put them into the output array
     * after the prefix signal.
     * Return the position after the last encoded byte.
     *
     * @param bitNumber samples count per bit
     * @param output initialized array holding the prefix signal
     * @param prefixSignalLength position where the command signal starts
     */
    private int encodeBits(Command cmd, short output[], int bitNumber, int prefixSignalLength) {
        int index = prefixSignalLength;
        // Start level of every slice, as a fraction of Short.MAX_VALUE taken from the profile;
        // each slice ramps from it up to about Short.MAX_VALUE.
        final short initValRedPer = (short) (settings.initValRedPer * Short.MAX_VALUE);

        for (int i = 0; i < 7; i++) {
            int pattern = (cmd.bytes[i] & 0xFF);
            // Ten-bit frame sent LSB first: bit 0 is a 0 start bit, bits 1 to 8 hold the inverted
            // byte, and bit 9 is a 1 stop bit. For 0x02: 0xFD << 1 = 0x1FA, and setting bit 9
            // gives 0x3FA.
            pattern = 0x200 | ((pattern ^ 0xFF) << 1);
            // Bit 0 of pattern is always 0 here, so the first slice is positive.
            int bit = pattern & 0x01;

            /* First bit Manchester code */
            short polarity = (short) (bit == 0 ? 1 : -1);

            ArrayList<Integer> bitLen = new ArrayList<Integer>();

            bitLen.add(bitNumber / 2); // First Man. code slice

            // LSB rule
            for (int j = 0; j < 9; j++) {
                // Manchester run lengths: two equal neighbouring bits need a transition between
                // them and give two half-bit slices, while differing bits merge into one full-bit
                // slice. Together with the opening and closing half slices, the runs total ten
                // bits of samples when bitNumber is even.
                if ((pattern & 0x01) == ((pattern >> 1) & 0x01)) {
                    bitLen.add(bitNumber / 2);
                    bitLen.add(bitNumber / 2);
                } else {
                    bitLen.add(bitNumber);
                }
                pattern >>= 1;
            }
            bitLen.add(bitNumber / 2); // End Man. code slice
            // From here the parameter is reused as the offset inside the current byte.
            prefixSignalLength = 0;
            for (Integer len : bitLen) {
                short slope = (short) ((Short.MAX_VALUE - initValRedPer) / (len - 1));
                for (int j = 0; j < len; j++) {
                    output[index + prefixSignalLength + j] = (short) ((slope * j + initValRedPer) * polarity);
                }
                prefixSignalLength += len;
                // Polarity flips after every slice, so each run boundary is a sign change.
                polarity *= -1;
            }
            // Moves to the next byte: ten bits of signal, then bytesLen bits left at zero as the
            // gap.
            index += bitNumber * 10 + bytesLen * bitNumber;
        }
        return index;
    }

    /**
     * Calculate require buffer size.
     */
    private void computeBufferSize() {
        int baudRate = this.baudRate > 0 ? this.baudRate : 1000;
        float eachBit = 1.0f / baudRate * 1000.0f; // ms
        // Example: 1000 baud, no fakes, a gap of 5, prefix 50 and postfix 100 give 10 * 7 + 6 * 5
        // + 150 = 250 ms, or 11000 samples.
        float dataLength = eachBit * 10.0f * (fakeCount + 7) + (fakeCount + 7 - 1) * bytesLen + prefixLen + postfixLen;
        bufferSize = (int) dataLength * 44; // 44 samples per ms
    }

    public CommandSender() {
        transport.setListener(byteListener);
        computeBufferSize();
    }

    synchronized public void start() {
        receiveThread = new ReceiveThread();
        receiveThread.start();

        WaveDecoder.skipCount = 0;
    }

    public void setBaudRate(int baudRate) {
        // Non-positive rates are ignored, and the previous rate and buffer size stay.
        if (baudRate > 0) {
            this.baudRate = baudRate;
            computeBufferSize();
        }
    }

    /**
     * Set the listener under the same lock that guards onCommand calls.
     */
    public void setListener(CommandListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    synchronized public void setSink(SampleSink sink) {
        this.sink = sink;
    }

    /**
     * Encode command to audio and send to sink.
     */
    public void send(Command command) {
        // Without a sink nothing is encoded; the sink is checked again under the lock before
        // writing.
        if (sink == null) {
            Logger.logDebug("CmdParser", "Sender is not ready.");
            return;
        }
        // Logging only: a build() command gives one value and an 11-byte statement frame gives
        // four.
        for (int cmdValue : command.getValues()) {
            Logger.logVerbose("CmdParser", "Send Command: " + command.toString() + "("
                    + String.format("Command : 0x%08X", cmdValue) + ")");
        }

        Logger.logVerbose("CmdParser", "intervalPrefixGain: " + gain);

        final int magnification = 10;

        short buffer[] = new short[bufferSize];

        // Same fallback to 1000 as computeBufferSize() uses.
        int clockRate = baudRate > 0 ? baudRate : 1000;

        int word = (int) (((1.0f / clockRate) * 44100.0f)); // samples per bit at 44100 Hz
        int startPosition = 0;
        // Gap after each byte, in samples: 5 * 44 = 220 at 1000 baud.
        int byteGap = bytesLen * word;

		/* PREFIX signal in analog*/
        int prefixSignalLength = startPosition + (prefixLen * word);
        // A prefix longer than one byte gap is shortened by that gap: 50 * 44 = 2200 becomes 1980.
        if (prefixSignalLength > byteGap) {
            prefixSignalLength -= byteGap;
        }
        boolean sign = true;
        // Square wave at a tenth of full scale. Each step of word samples writes half high and
        // half low, and the sign flips per step, so neighbouring halves join into a wave two bits
        // long per period.
        for (int i = 0; i < prefixSignalLength; i += word) {
            for (int j = 0; j < word / 2; j++) {
                // Reaching the prefix end sets i past it, so the outer loop ends too.
                if ((i + j) > prefixSignalLength) {
                    i = prefixSignalLength + 1;
                    break;
                }
                buffer[i + j] = (short) ((sign ? Short.MAX_VALUE : Short.MIN_VALUE) / magnification);
                if (((i + word / 2 + j) < prefixSignalLength)) {
                    buffer[i + word / 2 + j] = (short) ((sign ? Short.MIN_VALUE : Short.MAX_VALUE) / magnification);
                }
            }
            sign = !sign;
        }
		/* Command signal */

        int postfixSignalLength = encodeBits(command, buffer, word, prefixSignalLength);

        // fakeCount dummy bytes carry the inverted index i in the same ten-bit frame. They are
        // written as plain full-scale Manchester halves without ramps, each followed by the byte
        // gap.
        for (int i = 0; i < fakeCount; i++) {
            int pattern = 0x200 | ((i ^ 0xFF) << 1);
            for (int j = 0; j < 10; j++) {
                int bit = pattern & 0x01;
                // Fake header
                for (int k = 0; k < word / 2; k++) {
                    buffer[j * word + postfixSignalLength + k] = bit == 0 ? Short.MAX_VALUE : Short.MIN_VALUE;
                    buffer[word / 2 + (j * word + postfixSignalLength + k)] = bit == 0 ? Short.MIN_VALUE : Short.MAX_VALUE;
                }
                pattern >>= 1;
            }
            postfixSignalLength += word * 10 + bytesLen * word;
        }

        /* Fake tail */
        sign = true;
        int fakeFreq = 0;
        // The tail fills the rest of the buffer with the same square wave: the first step at one
        // sixth of full scale, and the rest at one tenth because fakeFreq becomes 4 after the
        // first step.
        for (int i = postfixSignalLength; i < bufferSize; i += word) {
            for (int j = 0; j < word / 2; j++) {
                if ((i + j) >= bufferSize) {
                    i = bufferSize;
                    break;
                }
                buffer[i + j] = (short) ((sign ? Short.MAX_VALUE : Short.MIN_VALUE) / (fakeFreq % 5 + 6));
                if ((i + word / 2 + j) < bufferSize) {
                    buffer[i + word / 2 + j] = (short) ((sign ? Short.MIN_VALUE : Short.MAX_VALUE) / (fakeFreq % 5 + 6));
                }
            }
            fakeFreq = 4;
            sign = !sign;
        }
        // Same monitor as setSink() and stop(), so the write goes to the sink current at that
        // moment and setSink() waits until the write finishes.
        synchronized (this) {
            if (sink != null) {
                sink.write(buffer, buffer.length);
            }
        }
    }

    public void applySettings(ProfileManager.Profile profile) {
        // The profile is kept for encodeBits(), so send() needs this call first. The clock is
        // taken unchecked, but a non-positive value falls back to 1000 in computeBufferSize() and
        // send().
        this.settings = profile;

        baudRate = profile.clock;
        fakeCount = profile.fakeByteNum;
        bytesLen = profile.intervalBetweenBytes;
        prefixLen = profile.intervalPrefixCmd;
        postfixLen = profile.intervalPostfixCmd;
        gain = profile.intervalPrefixGain;

        Logger.logVerbose("CmdParser", "set profile" + "fakes=" + fakeCount + ",bytes=" + bytesLen + ",prefix=" + prefixLen + ",postfix=" + postfixLen + ",gain=" + gain);
        computeBufferSize();
    }

    public void playSamples(short samples[], int len) {
        // Samples go to the WaveDecoder, whose decoded bytes come back through ByteHandler as set
        // in the constructor.
        transport.feed(samples, len);
    }

    synchronized public void stop() {
        if (receiveThread != null) {
            // Interrupting ends the thread either inside wait() or at the interrupted() check
            // after a delivery. Clearing the field stops ByteHandler from notifying it.
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * A thread to receive command and call onCommand() of listener.
     */
    class ReceiveThread extends Thread {
        Object lock = new Object();

        @Override
        public void run() {
            Logger.logWarning("CmdParser", "Start Command receiver thread.");
            while (true) {
                Command command = null;

                // One command is removed per pass, so the queue is drained before the thread
                // waits.
                synchronized (commandQueue) {
                    if (commandQueue.size() > 0) {
                        command = commandQueue.remove(0);
                    }
                }

                if (command != null) {
                    Logger.logVerbose("CmdParser", "Receive Command: " + command.toString());
                    // onCommand runs under CommandSender.lock, so setListener() waits for a
                    // delivery in progress, and once setListener() returns the old listener is not
                    // called again.
                    synchronized (CommandSender.this.lock) {
                        if (listener != null) {
                            listener.onCommand(command);
                        }
                    }
                } else {
                    synchronized (lock) {
                        try {
                            // A command queued since the check above has notified already.
                            if (commandQueue.isEmpty())
                                lock.wait();
                        } catch (InterruptedException e) {
                            Logger.logWarning("CmdParser", "End Command receiver thread.");
                            return;
                        }
                    }
                }
                // interrupted() also clears the flag; it ends the loop when stop() was called
                // during a delivery.
                if(Thread.interrupted())
                    break;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
