/*
 * Drives BluetoothLeService under Robolectric against a fake GATT server and checks its status
 * messages, broadcasts and decoded sensor values. Each test binds a fresh service, and connect()
 * opens a shadow BluetoothGatt that already offers the sensor service, so the service's own
 * connection callback runs discovery. Data then enters through readCharacteristic or through the
 * GATT callback. Every outcome is read back from the intents recorded by the shadow application,
 * which pile up over one test.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
  static final String ADDRESS = "AA:BB:CC:DD:EE:01";
  /**
   * Neither heart rate nor power, so its values come back as plain hex text.
   */
  static final String OTHER_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

  Application application;
  BluetoothLeService service;
  /**
   * Holds every message the service reports through its listener, in order, so tests can check
   * exact wording.
   */
  List<String> status = new ArrayList<>();
  BluetoothGattService sensor;

  @Before
  public void setUp() {
    application = RuntimeEnvironment.getApplication();
    service = BluetoothLeService.fromBinder(
        Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));
    service.setListener(new BluetoothLeService.StatusListener() {
      @Override
      public void onStatus(String message) {
        status.add(message);
      }
    });
    sensor = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (String uuid : new String[] {BluetoothLeService.HEART_RATE_UUID,
        BluetoothLeService.POWER_MEASUREMENT_UUID, OTHER_UUID}) {
      BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
          UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_READ, 0);
      // Each characteristic carries a client config descriptor, which
      // setCharacteristicNotification looks up to write the enable value.
      characteristic.addDescriptor(new BluetoothGattDescriptor(
          UUID.fromString(BluetoothLeService.CLIENT_CONFIG_UUID), 0));
      sensor.addCharacteristic(characteristic);
    }
  }

  BluetoothGatt connect(int id) {
    assertTrue(service.connect(ADDRESS, id));
    // The service must be discoverable before the connection is announced, since the connection
    // callback starts discovery at once.
    shadowOf(service.gatt).addDiscoverableService(sensor);
    shadowOf(service.gatt).notifyConnection(ADDRESS);
    return service.gatt;
  }

  List<Intent> sent(String action) {
    List<Intent> intents = new ArrayList<>();
    // Broadcasts are kept for the whole test, so a later intent with the same action is appended
    // after the earlier ones.
    for (Intent intent : shadowOf(application).getBroadcastIntents())
      if (action.equals(intent.getAction()))
        intents.add(intent);
    return intents;
  }

  /**
   * Changes the shared characteristic inside sensor, so later lookups see the latest value; ints
   * are narrowed to bytes, so 0xFF becomes -1.
   */
  BluetoothGattCharacteristic characteristic(String uuid, int... bytes) {
    BluetoothGattCharacteristic characteristic = sensor.getCharacteristic(UUID.fromString(uuid));
    byte[] value = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++)
      value[i] = (byte) bytes[i];
    characteristic.setValue(value);
    return characteristic;
  }

  /** Plays a notification as Android delivers it and returns the EXTRA_DATA broadcast for it. */
  String notify(BluetoothGatt gatt, String uuid, int... bytes) {
    BluetoothGattCharacteristic characteristic = characteristic(uuid, bytes);
    shadowOf(gatt).getGattCallback()
        .onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    // Taking the last intent separates this notification from earlier ones in the same test.
    List<Intent> data = sent("ACTION_DATA_AVAILABLE");
    return data.get(data.size() - 1).getStringExtra("EXTRA_DATA");
  }

  @Test
  public void bindGivesBackTheServiceWithTheAdapter() {
    assertNotNull(service.adapter);
    assertSame(service, BluetoothLeService.fromBinder(service.onBind(new Intent())));
  }

  @Test
  public void connectBroadcastsConnectionAndServiceList() {
    // No service list is available before any gatt exists.
    assertNull(service.getSupportedGattServices());
    shadowOf(service.adapter.getRemoteDevice(ADDRESS)).setName("Strap");
    BluetoothGatt gatt = connect(7);
    assertTrue(status.contains("Trying to create a new connection."));

    Intent connected = sent("ACTION_CONNECTED").get(0);
    // EXTRA_DATA joins the device name and the address with a bar.
    assertEquals("Strap|" + ADDRESS, connected.getStringExtra("EXTRA_DATA"));
    assertEquals("hrate", connected.getStringExtra("EXTRA_TYPE"));
    assertEquals(7, connected.getIntExtra("EXTRA_ID", -1));
    assertTrue(status.contains("Discover services: result = true"));
    assertEquals(7, sent("ACTION_SERVICE_LIST").get(0).getIntExtra("EXTRA_ID", -1));
    assertEquals(sensor.getUuid(), service.getSupportedGattServices().get(0).getUuid());

    // The same address reuses the open gatt rather than opening another; a new address closes it
    // and opens a new one.
    assertTrue(service.connect(ADDRESS, 7));
    assertSame(gatt, service.gatt);
    assertTrue(status.contains("Trying to use an existing bluetoothGatt for connection."));

    assertTrue(service.connect("AA:BB:CC:DD:EE:02", 8));
    assertTrue(shadowOf(gatt).isClosed());
    assertNotSame(gatt, service.gatt);
  }

  @Test
  public void connectRefusesNullAndMalformedAddresses() {
    // Null is refused before any device lookup; a malformed address fails at lookup, and neither
    // leaves a gatt behind.
    assertFalse(service.connect(null, 1));
    assertTrue(status.contains("address = null"));
    assertFalse(service.connect("not an address", 1));
    assertTrue(status.contains("Device not found."));
    assertNull(service.gatt);
  }

  @Test
  public void disconnectBroadcastsWithTheConnectionId() {
    service.disconnect();
    // Before any connect, disconnect leaves exactly this one status message.
    assertEquals(List.of("disconnect: Adapter not initialized"), status);

    BluetoothGatt gatt = connect(3);
    service.disconnect();
    shadowOf(gatt).notifyDisconnection(ADDRESS);
    Intent disconnected = sent("ACTION_DISCONNECTED").get(0);
    // No name was set here, so the name part is the text null; the id 3 is kept from connect.
    assertEquals("null|" + ADDRESS, disconnected.getStringExtra("EXTRA_DATA"));
    assertEquals(3, disconnected.getIntExtra("EXTRA_ID", -1));
  }

  @Test
  public void readBroadcastsBytesAndDecodedData() {
    connect(5);
    // Flags 0x16 have bit 0 clear, so the rate is the single byte 0x48 = 72; bit 4 asks for RR
    // intervals, but none follow, so none print.
    service.readCharacteristic(characteristic(BluetoothLeService.HEART_RATE_UUID, 0x16, 0x48));
    service.readCharacteristic(characteristic(OTHER_UUID, 0x64, 0xFF));

    List<Intent> data = sent("ACTION_DATA_AVAILABLE");
    // EXTRA_BYTES is upper case hex with a space after every byte.
    assertEquals("16 48 ", data.get(0).getStringExtra("EXTRA_BYTES"));
    assertEquals("hrt 72", data.get(0).getStringExtra("EXTRA_DATA"));
    assertEquals(5, data.get(0).getIntExtra("EXTRA_ID", -1));
    assertEquals("64 FF ", data.get(1).getStringExtra("EXTRA_DATA"));
  }

  @Test
  public void notificationsWriteTheConfigDescriptorForHeartRateAndPower() {
    BluetoothGatt gatt = connect(2);
    // An unrelated characteristic writes no descriptor at all.
    service.setCharacteristicNotification(characteristic(OTHER_UUID), true);
    assertNull(shadowOf(gatt).getLatestWrittenBytes());
    for (String uuid : new String[] {BluetoothLeService.HEART_RATE_UUID,
        BluetoothLeService.POWER_MEASUREMENT_UUID}) {
      service.setCharacteristicNotification(characteristic(uuid), true);
      assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic(uuid)
          .getDescriptor(UUID.fromString(BluetoothLeService.CLIENT_CONFIG_UUID)).getValue());
    }
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        shadowOf(gatt).getLatestWrittenBytes());

    // Flags 0 and the one byte 60 give an 8-bit rate.
    assertEquals("hrt 60", notify(gatt, BluetoothLeService.HEART_RATE_UUID, 0x00, 60));
  }

  @Test
  public void heartRateFlagsChooseWidthAndSkipEnergy() {
    BluetoothGatt gatt = connect(1);
    String hr = BluetoothLeService.HEART_RATE_UUID;
    // Flag bit 0 widens the rate to 16 bits, little endian: 0x012C = 300.
    assertEquals("hrt 300", notify(gatt, hr, 0x01, 0x2C, 0x01));
    // Flag 0x10 appends RR intervals: 0x03E8 = 1000 and 0x0320 = 800.
    assertEquals("hrt 70 1000 800", notify(gatt, hr, 0x10, 70, 0xE8, 0x03, 0x20, 0x03));
    // Flag 0x08 adds two energy bytes (0x0909), which are skipped; the lone trailing 0x01 is too
    // short for another RR interval.
    assertEquals("hrt 70 1000", notify(gatt, hr, 0x18, 70, 0x09, 0x09, 0xE8, 0x03, 0x01));
  }

  @Test
  public void powerFieldsFollowTheFlagsAndCrankOverwritesWheel() {
    BluetoothGatt gatt = connect(1);
    String pwr = BluetoothLeService.POWER_MEASUREMENT_UUID;
    // Flags 0 leave only the signed power 0xFFFA = -6; absent fields print -1.
    assertEquals("pwr -6 -1 -1 -1 -1", notify(gatt, pwr, 0x00, 0x00, 0xFA, 0xFF));
    // Flags 0x0015 give balance 50, torque 0x0201 = 513, 32-bit wheel revolutions 0x00010000 =
    // 65536 and wheel time 3.
    assertEquals("pwr 250 50 513 65536 3", notify(gatt, pwr, 0x15, 0x00, 0xFA, 0x00,
        50, 0x01, 0x02, 0x00, 0x00, 0x01, 0x00, 0x03, 0x00));
    // Flags 0x30 carry wheel data (1 revolution, time 2) and then crank data; crank revolutions 9
    // and time 10 take the same last two slots.
    assertEquals("pwr 250 -1 -1 9 10", notify(gatt, pwr, 0x30, 0x00, 0xFA, 0x00,
        0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x09, 0x00, 0x0A, 0x00));
  }

  @Test
  public void unbindClosesTheGattSoTheNextConnectIsNew() {
    BluetoothGatt gatt = connect(1);
    // Unbinding closes and clears the gatt, so the following connect cannot reuse it.
    service.onUnbind(new Intent());
    assertTrue(shadowOf(gatt).isClosed());
    assertNull(service.gatt);
    assertTrue(service.connect(ADDRESS, 1));
    assertNotSame(gatt, service.gatt);
  }
}
