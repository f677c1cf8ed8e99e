/*
 * Runs a bound Android service that keeps one Bluetooth Low Energy GATT connection at a time and
 * turns the device's heart rate and cycling power readings into broadcast intents. A client binds,
 * gets the service through fromBinder, then calls connect. When the link comes up, the gatt
 * callback starts service discovery, announces the service list, and passes each read or notified
 * characteristic to broadcastCharacteristic. Every broadcast carries the type from getExtraType
 * and the connectionId set by the last connect call. The gatt handle and address are shared state:
 * connect replaces them, onUnbind closes the handle, and the other public methods do nothing
 * without it.
 */
package com.cyratia.share.bluetooth;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import gatt.GattAttributes;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
  public static final String HEART_RATE_UUID = GattAttributes.HEART_RATE_MEASUREMENT;
  public static final String POWER_MEASUREMENT_UUID = GattAttributes.CYCLING_POWER_MEASUREMENT;
  /**
   * Descriptor UUID that setCharacteristicNotification looks up on heart rate and power
   * characteristics and writes with the enable-notification value.
   */
  public static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

  /**
   * Works only with a binder returned by this service's onBind. Any other IBinder makes the cast
   * throw ClassCastException.
   */
  public static BluetoothLeService fromBinder(IBinder service) {
    return ((BluetoothLeService.LocalBinder) service).getService();
  }

  IBinder binder;
  BluetoothAdapter adapter;
  String address;
  /**
   * Set by connect and cleared by onUnbind. Disconnect, readCharacteristic and
   * setCharacteristicNotification check it and return early while it is null.
   */
  BluetoothGatt gatt;

  BluetoothDevice device = null;
  boolean autoConnect = false;

  /**
   * Caller-chosen id stamped as EXTRA_ID on every broadcast, so receivers can tell connections
   * apart. It is overwritten at the start of each connect call, even one that then fails.
   */
  int connectionId = 0;

  StatusListener listener = null;

  public class LocalBinder extends Binder {
    public BluetoothLeService getService() {
      // Hands out the enclosing service instance directly, so it only works for clients in the
      // same process.
      return BluetoothLeService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (listener != null)
      listener.onStatus("onCreate");
    Log.d("BLE Service", "onCreate");
    // Created before the Bluetooth checks, so onBind still returns a binder when no adapter is
    // available. Connect then reports the missing adapter instead.
    binder = new LocalBinder();

    // Initializes Bluetooth adapter.

    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager == null) {
      if (listener != null)
        listener.onStatus("Unable to initialize BluetoothManager.");
      Log.d("BLE Service", "Unable to initialize BluetoothManager.");
      return;
    }
    adapter = bluetoothManager.getAdapter();
    if (adapter == null) {
      if (listener != null)
        listener.onStatus("Unable to obtain a BluetoothAdapter.");
      Log.d("BLE Service", "Unable to obtain a BluetoothAdapter.");
    }
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // After using a given device, you should make sure that BluetoothGatt.close() is called
    // such that resources are cleaned up properly.  Here close() is
    // invoked when the client unbinds from the Service.
    if (gatt != null)
      gatt.close();
    // Leaves address set. A later connect to the same address finds gatt null and opens a new
    // connection instead of reusing the closed one.
    gatt = null;

    return super.onUnbind(intent);
  }

  /**
   * Value sent as EXTRA_TYPE in every broadcast. A subclass can override it to tag its broadcasts
   * differently.
   */
  protected String getExtraType() {
    return "hrate";
  }

  void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {

    final Intent intent = new Intent(action);
    intent.putExtra("EXTRA_TYPE", getExtraType());
    intent.putExtra("EXTRA_ID", connectionId);

    byte [] values = characteristic.getValue();
    String output = "";
    if (values != null) {
      for (byte value : values) {
        // Each byte becomes two upper-case hex digits plus a space, so {0x16, 0x48} gives "16 48
        // ". Unknown characteristics are broadcast with this text as EXTRA_DATA.
        output = output + String.format("%02X ", value);
      }
    }
    intent.putExtra("EXTRA_BYTES", output);

    // For all other profiles, writes the data formatted in HEX.

    String uuid = characteristic.getUuid().toString();
    if (uuid.equals(HEART_RATE_UUID)) {
      // Only bits 0 and 3 of the flags are tested below. The heart rate value starts at offset 1
      // either way.
      int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
      int energy = -1;
      int hrate = -1;
      int pos = 1;

      // bit 0 of the flags selects an 8 or 16 bit heart rate value
      if ((flag & 0x01) != 0) {
        hrate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        pos = pos + 2;
      } else {
        hrate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos);
        pos++;
      }

      // When bit 3 is set, a 16-bit energy value is skipped by moving pos past it. It is not added
      // to the output.
      if ((flag & 0x08) != 0) {
        energy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        pos = pos + 2;
      }

      output = String.format("hrt %d", hrate);
      // Reads the remaining bytes as 16-bit pairs while at least two remain. For a 6-byte value
      // with flags 0 and heart rate 0x48: hrate is 72, pos becomes 2, pairs at 2 and 4 are read,
      // pos reaches 6 and the loop ends, giving "hrt 72 a b".
      while (pos < values.length - 1) {
        int rrInterval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        pos = pos + 2;
        output = output + " " + rrInterval;
      }
      intent.putExtra("EXTRA_DATA", output);
    } else if (uuid.equals(POWER_MEASUREMENT_UUID)) {
      int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
      // The signed 16-bit power value sits at offset 2, right after the flags, so optional fields
      // start at pos 4.
      int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
      int balance = -1;
      int torque = -1;
      int crev = -1;
      int crot = -1;
      int pos = 4;

      if ((flag & 0x01) != 0) {
        balance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, pos);
        pos++;
      }
      if ((flag & 0x04) != 0) {
        torque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        pos = pos + 2;
      }
      if ((flag & 0x10) != 0) {
        crev = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, pos);
        pos = pos + 4;
        crot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        pos = pos + 2;
      }
      // Reads at pos without advancing it. If bits 0x10 and 0x20 are both set, these values
      // replace the ones read above and come from the bytes after them.
      if ((flag & 0x20) != 0) {
        crev = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        crot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos + 2);
      }
      // Fields whose flag bit is clear stay -1. For example, flags 0x00 and power 150 give "pwr
      // 150 -1 -1 -1 -1".
      output = "pwr " + power + " " + balance + " " + torque + " " + crev + " " + crot;

      intent.putExtra("EXTRA_DATA", output);
    } else {
      intent.putExtra("EXTRA_DATA", output);
    }

    sendBroadcast(intent);
  }

  /**
   * Sends the same type and id extras as characteristic broadcasts, with free text in place of
   * decoded data.
   */
  void broadcastString(final String action, final String str) {
    final Intent intent = new Intent(action);
    intent.putExtra("EXTRA_TYPE", getExtraType());
    intent.putExtra("EXTRA_ID", connectionId);
    intent.putExtra("EXTRA_DATA", str);

    sendBroadcast(intent);
  }

  void logMessage(String message) {
    if (listener != null)
      listener.onStatus(message);
    Log.d("BLE Service", message);
  }

  /**
   * Receives the same status text that is written to the log. Set through setListener.
   */
  public static abstract class StatusListener {
    public abstract void onStatus(String message);
  }

  final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      BluetoothDevice device = gatt.getDevice();
      if (listener != null)
        listener.onStatus("GattCallback: onConnectionStateChange");
      Log.d("BLE Service", "GattCallback: onConnectionStateChange");

      // Only newState decides what happens here. Other states produce no broadcast.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        // Receivers get the device name and address joined by "|". The name can be null, which is
        // printed as "null".
        String id = device.getName() + "|" + device.getAddress();
        broadcastString("ACTION_CONNECTED", id);

        if (listener != null)
          listener.onStatus("Connected to GATT server.");
        Log.d("BLE Service", "Connected to GATT server.");
        // Calls discovery on the service's own gatt field, not the callback parameter.
        // onServicesDiscovered then reports the result.
        boolean result = BluetoothLeService.this.gatt.discoverServices();
        logMessage("Discover services: result = " + result);
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        String id = device.getName() + "|" + device.getAddress();
        broadcastString("ACTION_DISCONNECTED", id);

        if (listener != null)
          listener.onStatus("Disconnected from GATT server.");
        Log.d("BLE Service", "Disconnected from GATT server.");
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      logMessage("onServicesDiscovered: status = " + status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // Tells receivers that getSupportedGattServices now has the discovered services. Nothing
        // is broadcast when discovery fails, only logged.
        final Intent intent = new Intent("ACTION_SERVICE_LIST");
        intent.putExtra("EXTRA_TYPE", getExtraType());
        intent.putExtra("EXTRA_ID", connectionId);
        sendBroadcast(intent);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {

      logMessage("onCharacteristicRead: status = " + status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

      // Notifications arrive here once setCharacteristicNotification has enabled them. They use
      // the same action as reads, so receivers treat both alike.
      broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    if (listener != null)
      listener.onStatus("Service: onBind");
    Log.d("BLE Service", "Service: onBind");
    return binder;
  }

  /**
   * Replaces any earlier listener. Null stops status callbacks but not logging.
   */
  public void setListener(StatusListener listener) {
    this.listener = listener;
  }

  /**
   * Read only when connect creates a new connection. A reused gatt keeps the setting it was
   * created with.
   */
  public void setAutoConnect(boolean autoConnect) {
    this.autoConnect = autoConnect;
  }

  /**
   * Returns true once a connection attempt has started, not once the link is up. The outcome
   * arrives later as ACTION_CONNECTED or ACTION_DISCONNECTED.
   */
  public boolean connect(final String address, final int id) {
    connectionId = id;
    logMessage("connect: id = " + id);

    if (adapter == null) {
      if (listener != null)
        listener.onStatus("BluetoothAdapter not initialized.");
      Log.d("BLE Service", "BluetoothAdapter not initialized.");
      return false;
    }
    if (address == null) {
      if (listener != null)
        listener.onStatus("address = null");
      Log.d("BLE Service", "address = null");
      return false;
    }

    // Previously connected device.  Try to reconnect.
    if (this.address != null && gatt != null &&
        address.equals(this.address)) {
      if (listener != null)
        listener.onStatus("Trying to use an existing bluetoothGatt for connection.");
      Log.d("BLE Service", "Trying to use an existing bluetoothGatt for connection.");
      // A repeat call for the current address reconnects the existing handle and keeps its
      // callback.
      return gatt.connect();
    }

    device = null;
    try {
      // getRemoteDevice throws for a malformed address. The exception is caught and logged, device
      // stays null, and connect returns false.
      device = adapter.getRemoteDevice(address);
    } catch (Exception e) {
      logMessage(e.toString());
    }
    if (device == null) {
      if (listener != null)
        listener.onStatus("Device not found.");
      Log.d("BLE Service", "Device not found.");
      return false;
    }
    // Connect to the GATT server on the device.

    if (listener != null)
      listener.onStatus("Trying to create a new connection.");
    Log.d("BLE Service", "Trying to create a new connection.");

    // Recorded before connectGatt so a later connect with the same address takes the reuse path.
    this.address = address;
    // A handle left from another device is closed so its callbacks stop.
    if (gatt != null)
      gatt.close();
    // Starts the connection asynchronously. Results go to gattCallback above.
    gatt = device.connectGatt(this, autoConnect, gattCallback);

    if (listener != null)
      listener.onStatus("done");
    Log.d("BLE Service", "done");

    return true;
  }

  public void disconnect() {
    if (adapter == null || gatt == null) {
      if (listener != null)
        listener.onStatus("disconnect: Adapter not initialized");
      Log.d("BLE Service", "disconnect: Adapter not initialized");
      return;
    }
    // Only requests the disconnect. The handle stays open for a later connect, and the state
    // change arrives through the callback.
    gatt.disconnect();
  }

  public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (adapter == null || gatt == null) {
      if (listener != null)
        listener.onStatus("BluetoothAdapter not initialized");
      Log.d("BLE Service", "BluetoothAdapter not initialized");
      return;
    }
    // The value comes back through onCharacteristicRead and is broadcast there, not returned here.
    gatt.readCharacteristic(characteristic);
  }

  public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                            boolean enabled) {
    if (adapter == null || gatt == null) {
      if (listener != null)
        listener.onStatus("BluetoothAdapter not initialized");
      Log.d("BLE Service", "BluetoothAdapter not initialized");
      return;
    }
    // This only changes local delivery. For heart rate and power, the descriptor below is also
    // written to the device.
    gatt.setCharacteristicNotification(characteristic, enabled);

    // This is specific to Heart Rate Measurement.

    // Specific to Power
    if (characteristic.getUuid().toString().equals(HEART_RATE_UUID) ||
        characteristic.getUuid().toString().equals(POWER_MEASUREMENT_UUID)) {
      BluetoothGattDescriptor descriptor = characteristic.getDescriptor
          (UUID.fromString(CLIENT_CONFIG_UUID));
      // Characteristics without this descriptor get no write, and no message is given.
      if (descriptor != null) {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
      }
    }

  }

  /**
   * Returns null before any connect or after unbind. The list is meant to be read after
   * ACTION_SERVICE_LIST.
   */
  public List<BluetoothGattService> getSupportedGattServices() {
    if (gatt == null)
      return null;
    return gatt.getServices();
  }

}
