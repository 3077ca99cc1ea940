package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Calendar;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE glucose meter (a device, not rebuilt), under Robolectric's
 * Bluetooth shadows. It advertises under the given name to every running LE scan, accepts the
 * app's GATT connection with service 0000f680 (notify characteristic 0000f684 with its CCCD, and
 * 0000f681), and notifies the packets of a measurement: FF AA len cmd seq payload.. ck, where len
 * counts every byte and ck is the sum of the others.
 */
public class BleMeter {
    static final UUID SERVICE = UUID.fromString("0000f680-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000f684-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000f681-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothGattCharacteristic notify;
    private volatile BluetoothGatt gatt;
    private volatile boolean on;
    private int sequence;

    public BleMeter(String name, String address) {
        device = BluetoothDevice.class.cast(org.robolectric.shadows.ShadowBluetoothDevice.newInstance(address));
        shadowOf(device).setName(name);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // A connection is answered a moment later, as a device does.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> new Thread(() -> {
            pause(200);
            shadowOf(newGatt).addDiscoverableService(service);
            gatt = newGatt;
            shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED);
        }).start());
    }

    /** Switches the meter on: it advertises to the phone's LE scans until it is connected. */
    public BleMeter powerOn() {
        on = true;
        new Thread(() -> {
            while (on && gatt == null) {
                for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
                    scan.onLeScan(device, -50, new byte[0]);
                pause(100);
            }
        }).start();
        return this;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public void insertStrip() {
        send(0x53, 1);
    }

    public void bloodIn() {
        send(0x53, 8);
    }

    public void removeStrip() {
        send(0x53, 2);
    }

    /** The timed reading: year-2000, month, day, hour, minute, second, value (big-endian). */
    public void value(Calendar time, int mgdl) {
        send(0x57, time.get(Calendar.YEAR) - 2000, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), mgdl >> 8, mgdl & 0xFF);
    }

    /** A stored record: the timed reading's layout plus a status byte. */
    public void record(Calendar time, int mgdl, int status) {
        send(0x7C, time.get(Calendar.YEAR) - 2000, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), mgdl >> 8, mgdl & 0xFF,
                status);
    }

    private void send(int command, int... payload) {
        byte[] packet = new byte[payload.length + 6];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xAA;
        packet[2] = (byte) packet.length;
        packet[3] = (byte) command;
        packet[4] = (byte) sequence++;
        for (int i = 0; i < payload.length; i++)
            packet[5 + i] = (byte) payload[i];
        int sum = 0;
        for (int i = 0; i < packet.length - 1; i++)
            sum += packet[i] & 0xFF;
        packet[packet.length - 1] = (byte) sum;
        notify.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
