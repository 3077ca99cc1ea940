/*
 * Holds one framed command as int values: a 0x02, 0x55 header, then the payload, then a sum byte.
 * build() frames a 32-bit value big-endian for sending. A receiver feeds bytes one at a time
 * through append(), then checks isComplete() and isChecksumValid() before getValues() decodes the
 * payload. One test on bytes 2, 4 and 5 picks either the statement layout (11 bytes) or the plain
 * one (7 bytes), and that same test decides the length, the checksum span and the decoding.
 */
package com.OBDELIN.android.PBGM;

/**
 * Command of PBGM, a byte sequence contains specified command content.
 */
class Command {
    /**
     * Command bytes; 11 entries hold the longest (statement) command.
     */
    int bytes[] = new int[11];
    /**
     * Count of stored bytes. reset() only zeroes it, so old values stay in bytes until later
     * appends overwrite them.
     */
    int length = 0;
    boolean valid = false;

    /**
     * Build new command with specified int value.
     */
    public static Command build(int value) {
        Command cmd = new Command();

        cmd.append(0x02);
        cmd.append(0x55);

        int mod = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian split: 0x12345678 gives 0x12, 0x34, 0x56, 0x78, whose sum 0x114 leaves
            // the checksum 0x14.
            int byteValue = (value >> ((3 - i) * 8)) & 0xFF;
            cmd.append(byteValue);
            mod += byteValue;
        }
        cmd.append(mod % 256);
        return cmd;
    }

    /**
     * Store the byte while there is room; return whether it fits the header (0x02, 0x55).
     */
    synchronized boolean append(int data) {
        boolean accepted = false;
        if (length < 11) {
            // A rejected byte is still stored and counted, and the caller's header recovery relies
            // on that.
            if (length == 0 ? data == 0x02 : length != 1 || data == 0x55) {
                accepted = true;
            }
            bytes[length++] = data;
        }
        return accepted;
    }

    public int[] getValues() {
        if (isComplete()) {
            if (bytes[2] == 0x52 &&
                    bytes[4] != 0xFF &&
                    bytes[5] != 0xFF) {
                // Bytes 3 to 9 go in pairs into the low 16 bits under fixed high words; the last
                // value carries only byte 9 in bits 8 to 15, and checksum byte 10 is not returned.
                return new int[] {
                        0x52030000 + (bytes[3] << 8) + bytes[4],
                        0x52020000 + (bytes[5] << 8) + bytes[6],
                        0x52010000 + (bytes[7] << 8) + bytes[8],
                        0x52000000 + (bytes[9] << 8)
                };
            } else {
                return new int[] {(bytes[2] << 24) + (bytes[3] << 16) + (bytes[4] << 8) + bytes[5]};
            }
        } else {
            return null;
        }
    }

    /**
     * Check if Command is complete.
     * A statement command (0x52 with bytes 4 and 5 not 0xFF) needs 11 bytes, any other command 7.
     */
    synchronized boolean isComplete() {
        if (length < 7) {
            return false;
        }
        if (bytes[2] == 0x52 &&
                bytes[4] != 0xFF &&
                bytes[5] != 0xFF) {
            if (length != 11) {
                return false;
            }
        } else {
            if (length != 7) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return if Command is valid.
     * Checks the header bytes and the checksum.
     */
    synchronized boolean isChecksumValid() {
        if (bytes[0] != 2 || bytes[1] != 85) {
            return false;
        }
        int mod = 0;
        if (bytes[2] == 0x52 &&
                bytes[4] != 0xFF &&
                bytes[5] != 0xFF) {
            mod = bytes[10] - bytes[2] - bytes[3] - bytes[4] - bytes[5] - bytes[6] - bytes[7] - bytes[8] - bytes[9];
        } else {
            mod = bytes[6] - bytes[2] - bytes[3] - bytes[4] - bytes[5];
        }
        // The difference can be negative, but Java's % keeps the sign, so 0x14 - 0x114 = -256
        // still gives 0.
        return (mod % 256) == 0;
    }

    public synchronized int getLength() {
        return length;
    }

    synchronized void reset() {
        length = 0;
    }

    @Override
    public String toString() {
        String ret = String.format("0x%02X", bytes[0]);
        for (int i = 1; i < length; i++) {
            ret += " " + String.format("0x%02X", bytes[i]);
        }
        return ret;
    }
}
