/*
 * Keeps the heart rate and cycling power measurement characteristic UUIDs as strings matching
 * UUID.toString() output.
 */
package gatt;

/**
 * Bluetooth SIG characteristic UUIDs on the Bluetooth base UUID, lower case like UUID.toString().
 */
public class GattAttributes {
  public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
  public static final String CYCLING_POWER_MEASUREMENT = "00002a63-0000-1000-8000-00805f9b34fb";
}
