/*
 * Static store for the last sequence byte accepted by handleNotification.
 */
package com.vellanor.meter.link.sdk.core.model;

public class PacketSequence {
    private static int sequence = 0;

    public static void setSequence(int sequence) {
        PacketSequence.sequence = sequence;
    }

}
