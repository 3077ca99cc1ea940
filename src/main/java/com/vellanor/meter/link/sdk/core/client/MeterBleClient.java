/*
 * Connects an Android app to Bluetooth LE meters and turns their notification packets into
 * MeterListener callbacks. The app calls isBluetoothReady, then startScan and stopScan, picks a
 * device from getFoundDevices and calls connect. The GATT callback then discovers services,
 * records one service UUID and two characteristic UUIDs, and enables notifications. Each
 * notification, and each successful characteristic write, goes through handleNotification. It
 * checks the 0xFF 0xAA header and the checksum, then routes on the command byte to a handler that
 * decodes the payload from byte 5 onward. The UUID fields, gatt and listener are state shared
 * between connect and the callbacks.
 */
package com.vellanor.meter.link.sdk.core.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.vellanor.meter.link.sdk.core.model.MeasurementRecord;
import com.vellanor.meter.link.sdk.core.model.MeterCommand;
import com.vellanor.meter.link.sdk.core.model.MeterInfo;
import com.vellanor.meter.link.sdk.core.model.MeterListener;
import com.vellanor.meter.link.sdk.core.model.MeterType;
import com.vellanor.meter.link.sdk.core.model.PacketSequence;
import com.vellanor.meter.link.sdk.core.model.StripStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MeterBleClient {

    private static String LOG_TAG = "PBGM2-BLETOOL";
    private static String DEVICE_NAME_PREFIX = "PBGM2";
    /**
     * Devices collected during a scan. The list is cleared when a scan starts, and getFoundDevices
     * returns this same list, so callers see devices added later.
     */
    List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    private MeterListener listener = null;
    private Context context;
    private boolean scanning;
    private Handler handler;
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the meter send notifications.
     */
    public UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private boolean characteristicWritten = false;
    /**
     * Keeps only named devices whose name starts with DEVICE_NAME_PREFIX. A device is added only
     * if no listed device has an equal name, so a meter seen in many advertisements is listed
     * once.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (device == null || device.getName() == null)
                return;
            if (device.getName().startsWith(DEVICE_NAME_PREFIX)) {

                boolean found =false;

                for (int cnt =0;cnt < foundDevices.size();cnt++){
                    if(foundDevices.get(cnt).getName().equals(device.getName())){
                        found =true;
                    }
                }
                if(!found) {
                    foundDevices.add(device);
                    if (device.getUuids() != null) {
                        Log.d(LOG_TAG, "Find device " + device.getUuids().toString());
                    }
                }
            }
        }

    };
    /**
     * Set by onServicesDiscovered; setNotifyEnabled and handleNotification look up the service and
     * characteristic by these UUIDs, so they stay null until discovery has run.
     */
    private UUID serviceUuid = null;
    private UUID readCharacteristicUuid = null;
    private UUID notifyCharacteristicUuid = null;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS &&
                    newState == BluetoothProfile.STATE_CONNECTED) {

                // Attempts to discover services after successful connection.

                gatt.discoverServices();

            } else {
                // Reached for any other status or state, including a failed connect as well as a
                // normal disconnect.
                if(listener!= null)
                    listener.onDisconnected();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                List<BluetoothGattService> services = gatt.getServices();

                for (int cnt = 0; cnt < services.size(); cnt++) {

                    // Only the first service whose UUID text starts with this prefix is used.
                    // Within it, the f684 characteristic gets notifications enabled and the f681
                    // one is only recorded.
                    if (services.get(cnt).getUuid().toString().startsWith("0000f680")) {
                        serviceUuid = services.get(cnt).getUuid();
                        List<BluetoothGattCharacteristic> list = services.get(cnt).getCharacteristics();

                        for (int subcnt = 0; subcnt < list.size(); subcnt++) {
                            if (list.get(subcnt).getUuid().toString().startsWith("0000f684")) {
                                notifyCharacteristicUuid = list.get(subcnt).getUuid();
                                BluetoothGattCharacteristic ch = list.get(subcnt);
                                // Enables local delivery and writes the descriptor so the meter
                                // starts sending; if the descriptor is absent, only the local flag
                                // is set.
                                MeterBleClient.this.gatt.setCharacteristicNotification(ch, true);
                                BluetoothGattDescriptor desc = ch.getDescriptor(descriptorUuid);
                                if (desc != null) {
                                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    MeterBleClient.this.gatt.writeDescriptor(desc);
                                }

                            } else if (list.get(subcnt).getUuid().toString().startsWith("0000f681")) {
                                readCharacteristicUuid = list.get(subcnt).getUuid();
                                int prop = list.get(subcnt).getProperties();
                                Log.d(LOG_TAG, "data read prop= " + prop);

                            }

                            // The inner loop ends once both characteristics are known, so later
                            // characteristics of the service are not examined.
                            if (notifyCharacteristicUuid != null && readCharacteristicUuid != null) {

                                break;
                            }
                        }
                        // Always true after a matching service, so the outer loop stops at the
                        // first one.
                        if (serviceUuid != null)
                            break;
                    }


                }

                // Called whenever discovery succeeds, even if no matching service was found and
                // the UUIDs are still null.
                if(listener!= null)
                    listener.onServicesReady();
            } else {
                Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOG_TAG, bluetoothGattCharacteristic.toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // A successful write is fed back through handleNotification, so the written bytes are
            // parsed like a packet if they carry the header and a valid checksum; notifications
            // are then enabled again.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.d(LOG_TAG, "onCharacteristicWrite="+characteristic.getUuid().toString());
                handleNotification(gatt,characteristic);
                characteristicWritten= true;
                setNotifyEnabled(true);
            }

        }

        // Needs serviceUuid and notifyCharacteristicUuid from onServicesDiscovered; enable chooses
        // between the enable and disable descriptor values.
        private void setNotifyEnabled(boolean enable){
            BluetoothGattService gattService = gatt.getService(serviceUuid);
            BluetoothGattCharacteristic characteristic  = gattService.getCharacteristic(notifyCharacteristicUuid);
            gatt.setCharacteristicNotification(characteristic, enable);

            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(descriptorUuid);
            if (descriptor != null) {
                if(enable)
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                // -> onDescriptorWrite() is called
            }
        }

        // Packet layout as read here: bytes 0–1 are the header, byte 2 is the total length
        // including header and checksum, byte 3 is the command and byte 4 the sequence. The
        // payload starts at byte 5 and the checksum is the last byte. A command without a branch
        // below is ignored after its sequence is stored.
        public void handleNotification(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){


            // Packets start with the header bytes 0xFF 0xAA
            if (readByte(characteristic, 0) == 0xFF && readByte(characteristic, 1) == 0xAA) {

                int len = readByte(characteristic, 2);
                int cmd = readByte(characteristic, 3);

                int seq = readByte(characteristic, 4);
                Log.d(LOG_TAG,"Cmd="+cmd+" len="+len+" sn="+seq);
                // Checked before any state changes, so a bad packet neither updates PacketSequence
                // nor reaches the listener.
                if (!verifyChecksum(characteristic)) {
                    Log.w(LOG_TAG, "Checksum mismatch, packet dropped");
                    return;
                }
                PacketSequence.setSequence(seq);
                // A link request from the meter re-enables notifications on the notify
                // characteristic; nothing is reported to the listener.
                if (MeterCommand.APP_LINK_METER.getCode()==cmd) {
                    BluetoothGattService gattService = gatt.getService(serviceUuid);
                      BluetoothGattCharacteristic ch = gattService.getCharacteristic(notifyCharacteristicUuid);
                     Log.d(LOG_TAG,"CH="+ch.getUuid().toString());
                    MeterBleClient.this.gatt.setCharacteristicNotification(ch, true);
                    BluetoothGattDescriptor desc = ch.getDescriptor(descriptorUuid);
                    if (desc != null) {
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        MeterBleClient.this.gatt.writeDescriptor(desc);
                    }

                }else if(MeterCommand.METER_REPORT_STATUS.getCode() == cmd) {
                    // Byte 5 holds the strip status code; codes outside 1–8 become
                    // StripStatus.UNKNOWN.
                    StripStatus stripStatus = StripStatus.fromCode(readByte(characteristic, 5));
                    if (listener != null)
                        listener.onStripStatus(stripStatus);
                }else if(MeterCommand.METER_REPORT_VALUE.getCode() == cmd) {
                    handleValueReport(characteristic);
                } else if(MeterCommand.APP_READ_SN_ACK.getCode() == cmd) {
                    handleSnReport(characteristic);
                } else if(MeterCommand.APP_READ_INFO_ACK.getCode() == cmd) {
                    handleInfoReport(characteristic);
                }else if(MeterCommand.APP_READ_TEMP_ACK.getCode() == cmd) {
                    handleTempReport(characteristic);
                }else if(MeterCommand.APP_READ_VOLTAGE_ACK.getCode() == cmd) {
                    handleVoltageReport(characteristic);
                }else if(MeterCommand.APP_DOWNLOAD_RECORD_ACK.getCode() == cmd) {
                    handleRecordReport(characteristic);
                }else if(MeterCommand.APP_DELETE_RECORD_ACK.getCode() == cmd) {
                    handleRecordDeleted(characteristic);
                }else if(MeterCommand.APP_REQUEST_SLEEPSET_ACK.getCode() == cmd) {
                    handleSleepSetAck(characteristic);
                }
            }

        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Log.d(LOG_TAG, "onCharacteristicChanged ="+characteristic.getUuid().toString());

            handleNotification(gatt,characteristic);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOG_TAG, "onDescriptorWrite ="+descriptor.toString());



            }

        }

    };

    /**
     * Keeps the context for connectGatt and for the package manager and system service lookups in
     * isBluetoothReady.
     */
    public MeterBleClient(Context context) {
        this.context = context;
        foundDevices.clear();
        handler = new Handler();
    }

      /**
       * FORMAT_UINT8 yields 0–255, so comparisons with 0xFF and the 256 multipliers below work on
       * unsigned bytes; a signed read would give -1 for 0xFF.
       */
      private int readByte(BluetoothGattCharacteristic ch, int offset) {
        return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
    }

    /**
     * Opens a GATT connection to the device and reports its events to the listener.
     */
    public void connect(BluetoothDevice device, MeterListener listener) {
        this.listener = listener;
        // A previous connection is released before it is replaced.
        if (gatt != null)
            gatt.close();
        // autoConnect is false, so the system attempts a direct connection now; results arrive in
        // gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);

    }

    /**
     * Ensures Bluetooth LE is available on the device and it is enabled.
     */
    public boolean isBluetoothReady() {


        // Use this check to determine whether BLE is supported on the device.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(LOG_TAG, "FEATURE_BLUETOOTH_LE Not Support");

            return false;
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stored here is the one that startScan and stopScan use, so this method must
        // run before them.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            return false;
        }


        // Returns false while Bluetooth is switched off, even though the hardware exists.
        return bluetoothAdapter.isEnabled();

    }

    /**
     * The scanning flag makes repeated starts or stops do nothing. Starting a scan closes any open
     * GATT connection and empties foundDevices before scanning begins.
     */
    private void setScanning(final boolean enable) {
        if (enable) {

            if (!scanning) {
                close();
                foundDevices.clear();
                scanning = true;
                bluetoothAdapter.startLeScan(leScanCallback);

            }
        } else {
            if (scanning) {
                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

    }

    /**
     * Sums bytes 0 to len-2 as unsigned values and compares the low 8 bits with byte len-1. For FF
     * AA 07 53 01 02 06 the sum is 255+170+7+83+1+2 = 518, and 518 & 0xFF = 6, which matches the
     * last byte. A null value, a length below 1 or a length beyond the received bytes fails.
     */
    public boolean verifyChecksum(BluetoothGattCharacteristic ch) {

        boolean ret = false;
        int len = readByte(ch, 2);
        byte[] data = ch.getValue();
        if (data == null || len < 1 || len > data.length) {
            return false;
        }
        int sum =0;

        for (int cnt=0;cnt<len -1;cnt++){

            sum+= readByte(ch,cnt);
        }
        byte checksum= (byte)(sum & 0xFF);

        Log.d(LOG_TAG,"Sum="+sum+" Checksum= "+checksum +" vs "+readByte(ch,len-1));

        if ((checksum & 0xFF) == readByte(ch, len -1)){
            ret=true;
        }

        return ret;
    }

    /**
     * Bytes 5–10 are year minus 2000, month (1-12), day, hour, minute and second. Byte 5 = 24 gives
     * year = 2024; Date counts years from 1900 and months from 0.
     */
    private Date parseDate(BluetoothGattCharacteristic ch )
    {

        // Starts from the current time and overwrites each field, so the milliseconds are those of
        // the moment of parsing.
        Date date =new Date();

        int year = readByte(ch, 5)+2000;
        int month = readByte(ch, 6);
        int day = readByte(ch, 7);

        int hour = readByte(ch, 8);
        int min = readByte(ch, 9);
        int sec = readByte(ch, 10);

        Log.d(LOG_TAG, year +"/"+ month+"/"+ day + " "+hour+':'+min);

        // Day 1 first, so today's day cannot roll the month over (31 in a 30-day month).
        date.setDate(1);
        date.setYear(year - 1900);
        date.setMonth(month - 1);
        date.setDate(day);

        date.setHours(hour);
        date.setMinutes(min);
        date.setSeconds(sec);

        return date;
    }

    private void handleValueReport(BluetoothGattCharacteristic ch){

        Date date = parseDate(ch);

        // The value is big-endian: bytes 0x01 and 0x2C give 1*256+44 = 300.
        int high = readByte(ch, 11);
        int low = readByte(ch, 12);

        Log.d(LOG_TAG,"Value1="+ high +" Value2="+ low );

        float value = high*256+low;
        if(listener!= null)
            listener.onValue(date,value);

    }

    private void handleSnReport(BluetoothGattCharacteristic ch){

        // Copies bytes 5–8, each unsigned value narrowed to a Java byte, so 200 arrives as -56.
        byte sn[]= new byte[4];
        for (int cnt=0;cnt<4;cnt++) {

            sn[cnt]=(byte) readByte(ch, cnt + 5);

        }

        if(listener!= null)
            listener.onSerialNumber(sn);

    }

    private void handleInfoReport(BluetoothGattCharacteristic ch){

       MeterInfo info = new MeterInfo();

        // Bytes 5 and 6 are the decimal major and minor numbers, so 1 and 2 give "V1.2".
        String version="V"+readByte(ch, 5)+"."+readByte(ch, 6);
        MeterType type = MeterType.fromCode(readByte(ch, 7));

        String sn ="";
        // The decimal text of byte 8 followed by that of byte 9, with no padding or separator: 12
        // and 5 give "125".
        sn = sn + readByte(ch, 8) + readByte(ch, 9);


        info.setVersion(version);
        info.setType(type);
        info.setSerialNumber(sn);

        if(listener!= null)
            listener.onInfo(info);

    }

    private void handleTempReport(BluetoothGattCharacteristic ch){

        boolean hasNoise=false;
        // Any nonzero flag byte counts as noise.
        if(readByte(ch, 7)>0)
            hasNoise=true;
        // Big-endian tenths: bytes 0x01 and 0x2C give 300 / 10 = 30.0.
        float temp =(readByte(ch, 5)*256+readByte(ch, 6))/10f;

        if(listener!= null)
            listener.onTemperature(temp,hasNoise);

    }

    private void handleVoltageReport(BluetoothGattCharacteristic ch){

        boolean isLowBattery=false;
        if(readByte(ch, 7)>0)
            isLowBattery=true;
        // Uses the same tenths scaling as temperature; a nonzero byte 7 flags low battery.
        float voltage =(readByte(ch, 5)*256+readByte(ch, 6))/10f;

        if(listener!= null)
            listener.onVoltage(voltage,isLowBattery);

    }

    public List<BluetoothDevice> getFoundDevices(){
        return  foundDevices;
    }

    /**
     * Reads the timestamp from bytes 5–10 and the value from bytes 11–12, as in a live value
     * report, and passes byte 13 through unchanged as the status.
     */
    public void handleRecordReport(BluetoothGattCharacteristic ch){
        Date date = parseDate(ch);
        float value =readByte(ch, 11)*256+readByte(ch, 12);
        int status = readByte(ch,13);
        MeasurementRecord record =new MeasurementRecord(date,value,status);
        if(listener!= null)
            listener.onRecord(record);

    }

    /**
     * Disconnects and releases the GATT object; gatt becomes null, so later close and disconnect
     * calls do nothing.
     */
    public void close() {
        if (gatt != null) {
            disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public void handleRecordDeleted(BluetoothGattCharacteristic ch){
        // Byte 5 is passed through as the status of the delete.
        int status = readByte(ch,5);
        if(listener!= null)
            listener.onRecordDeleted(status);

    }

    /**
     * Keeps the GATT object, so the resulting state change still reaches gattCallback and the
     * listener's onDisconnected.
     */
    public void disconnect() {
       if(gatt!= null){
           gatt.disconnect();
       }
    }

    void handleSleepSetAck(BluetoothGattCharacteristic characteristic){
        if(listener!= null)
            listener.onSleepSetAck();
    }

    /**
     * Requires isBluetoothReady to have set the adapter first.
     */
    public void startScan() {
        setScanning(true);
    }

    public void stopScan(){
        setScanning(false);
    }

}
