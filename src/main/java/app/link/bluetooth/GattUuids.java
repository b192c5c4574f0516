/*
 * Holds lowercase text forms of Bluetooth GATT service and characteristic UUIDs as public static
 * strings, plus a private map from several of them to readable names, filled by a static block
 * when the class first loads.
 */
package app.link.bluetooth;

import java.util.HashMap;

public class GattUuids {
	/**
	 * Keyed by lowercased UUID text, so any lookup must pass lowercase strings to match.
	 */
	private static HashMap<String, String> uuidNames = new HashMap<String, String>();

	/**
	 * The lowercasing runs once at class initialisation, so "00002A05-..." below is stored as
	 * "00002a05-...".
	 */
	public static String serialServiceUuid = "00005301-0000-0041-4C50-574953450000".toLowerCase();
	public static String genericAccessUuid = "00001800-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static String genericAttributeUuid = "00001801-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static String rxCharUuid = "00005302-0000-0041-4C50-574953450000".toLowerCase();
	public static String txCharUuid = "00005303-0000-0041-4C50-574953450000".toLowerCase();
	public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static String serviceChangedUuid = "00002A05-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static String deviceNameUuid = "00002A00-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static String appearanceUuid = "00002A01-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static String softwareRevisionUuid = "00002A28-0000-1000-8000-00805f9b34fb".toLowerCase();
	public static String manufacturerNameUuid = "00002A29-0000-1000-8000-00805f9b34fb".toLowerCase();

	static {
		// Services.
		uuidNames.put(serialServiceUuid, "Data Exchange Service");
		// Static initialisers run in text order, so the fields are already set here; the keys are
		// their values at this moment, and later reassigning a field leaves its old key in the
		// map.
		uuidNames.put(genericAccessUuid, "Generic Access Service");
		uuidNames.put(genericAttributeUuid, "Generic Attribute Service");

		// Characteristics.
		uuidNames.put(rxCharUuid, "Rx Data");
		uuidNames.put(txCharUuid, "Tx Data");
		uuidNames.put(serviceChangedUuid, "Service changed");
		uuidNames.put(deviceNameUuid, "Device name");
		uuidNames.put(appearanceUuid, "Appearance");
		uuidNames.put(softwareRevisionUuid, "Software revision string");
		uuidNames.put(manufacturerNameUuid, "Manufacturer name string");

	}
}
