/*
 * Drive operations interface with no members of its own, extending DriveOperations.
 */
package com.OBDELIN.android.drive;

public interface DriveBackend<T> extends DriveOperations<T> {
}
