/*
 * Keeps the app's device list in a local SQLite database where each row holds one device encoded
 * by an EncryptedDeviceStore, and offers string encryption through a second store. One shared
 * instance is built through getInstance. Its constructor fetches two key pairs from a native
 * library, one per store, then opens the database. Upgrading from version 3 or earlier reads the
 * old plain-column rows into DeviceInfo objects and drops that table. It then moves location
 * groups into app preferences and writes the remaining devices into the new table. Device reads
 * and writes are synchronized on the instance, and most writes return a fresh getDevices read.
 */
package com.garmetra.edilife.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.device.store.DeviceInfo;
import app.device.store.EncryptedDeviceStore;

import java.util.ArrayList;
import java.util.List;

import app.device.model.LocationList;

import util.AppPreferences;

public class DatabaseManager {

	/**
	 * Volatile so the double-checked lock in getInstance sees a fully built object; close sets it
	 * back to null.
	 */
	public static volatile DatabaseManager instance = null;

	/**
	 * The first caller's context is the one used; later calls return the same manager and ignore
	 * their argument until close clears the instance.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseManager.class) {
				if (instance == null) {
					instance = new DatabaseManager(context);
				}
			}
		}
		return instance;
	}

	// Database fields
	private final String DATABASE_NAME = "ELDBData.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; only
	 * upgrades from version 3 or below migrate data.
	 */
	private final int DATABASE_VERSION = 5;

	private final String DATA_LEG_TABLE = "ELDBDataTable";

	// legacy table column names
	private final String COLUMN_DATA_ID = "_ID";
	private final String COLUMN_DEVICE_ID = "device_id";
	private final String COLUMN_DEVICE_TYPE = "device_type";
	private final String COLUMN_NAME = "name";
	private final String COLUMN_MAC = "mac";
	private final String COLUMN_USERNAME = "username";
	private final String COLUMN_PASSWORD = "password";
	private final String COLUMN_MODEL_NAME = "model_name";
	private final String COLUMN_PUSH_REGISTER = "push_register";
	private final String COLUMN_LAN_IP = "lan_ip";
	private final String COLUMN_LAN_PORT = "lan_port";
	private final String COLUMN_FW_UPGRADE_NOTIFY = "fw_upgrade_notify";
	private final String COLUMN_FW_VERSION = "fw_version";
	private final String COLUMN_CHANGE_PS_NOTIFY = "change_ps_notify";
	private final String COLUMN_PROF_FILE = "pro_file";
	private final String COLUMN_TB_MONTHLY = "schedule_mon";
	private final String COLUMN_TB_SCHEDULE = "schedule_rules";
	private final String COLUMN_METER_PRICE = "meter_price";
	// holds the location JSON for group entries
	private final String COLUMN_DATA_OTHER = "data_other";

	/**
	 * Layout of the old plain-column table, with the columns readLegacyDevices looks up by name.
	 */
	private final String CREATE_SQL_DATA_TABLE = "create table " + DATA_LEG_TABLE + " ("
												 + COLUMN_DATA_ID	  + " INTEGER PRIMARY KEY,"
												 + COLUMN_DEVICE_ID   + " TEXT,"
												 + COLUMN_DEVICE_TYPE + " INTEGER DEFAULT 0,"
												 + COLUMN_NAME    	  + " TEXT,"
												 + COLUMN_MAC    	  + " TEXT,"
												 + COLUMN_USERNAME    + " TEXT,"
												 + COLUMN_PASSWORD    + " TEXT,"
												 + COLUMN_MODEL_NAME  + " TEXT,"
												 + COLUMN_FW_UPGRADE_NOTIFY + " INTEGER DEFAULT -1,"
												 + COLUMN_FW_VERSION  + " TEXT,"
												 + COLUMN_PUSH_REGISTER + " INTEGER DEFAULT -1,"
												 + COLUMN_LAN_IP    	  + " TEXT,"
												 + COLUMN_LAN_PORT	  + " INTEGER DEFAULT -1,"
												 + COLUMN_CHANGE_PS_NOTIFY	+ " INTEGER DEFAULT -1,"
												 + COLUMN_PROF_FILE     + " INTEGER DEFAULT -1,"
												 + COLUMN_TB_MONTHLY   + " TEXT,"
												 + COLUMN_TB_SCHEDULE	  + " TEXT,"
												 + COLUMN_METER_PRICE    + " TEXT,"
												 + COLUMN_DATA_OTHER    + " TEXT" + ");";

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private Context context;

	private EncryptedDeviceStore deviceCodec;

	/**
	 * Both key fetches fill the same two buffers, so each String is built before the next native
	 * call overwrites them. deviceCodec must exist before getWritableDatabase, because that call
	 * can run DatabaseHelper.onCreate or onUpgrade, which use it.
	 */
	public DatabaseManager(Context context){
		helper = null;
		database = null;
		deviceCodec = null;
		stringCipher = null;

		//-----getting database keys from JNI library
		byte b16[] = new byte[16];
		byte b32[] = new byte[32];
		getDBKeys(b16, b32);
		deviceCodec = new EncryptedDeviceStore(new String(b16), new String(b32));

		//-----getting QR code keys from JNI library
		getQRCodeKey(b16, b32);
		stringCipher = new EncryptedDeviceStore(new String(b16), new String(b32));

		this.context = context;

		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	private native void getDBKeys(byte[] p1, byte[] p2); // JNI 호출

	private native void getQRCodeKey(byte[] p1, byte[] p2);

	/**
	 * If the library fails to load, only a log line is written, and the native key calls in the
	 * constructor then throw UnsatisfiedLinkError.
	 */
	static
	{
		try{
			System.loadLibrary("KeyJNI");
		}catch(UnsatisfiedLinkError e){
			Log.e("DatabaseManager", e.getLocalizedMessage());
		}
	}

	private class DatabaseHelper  extends SQLiteOpenHelper { // SQLiteOpenHelper 상속

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The new table stores one encoded blob per device instead of one column per field.
			db.execSQL(deviceCodec.CREATE_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only databases at version 3 or older carry the legacy table; later versions upgrade
			// with no change to the data.
			if(3 >= oldVersion)
			{
				List<DeviceInfo>devices = new ArrayList<DeviceInfo>();

				readLegacyDevices(db, devices);

				// Rows are read before the drop, since after it the legacy data exists only in the
				// devices list.
				db.execSQL("DROP TABLE IF EXISTS " + DATA_LEG_TABLE);

				// create the new encrypted table
				this.onCreate(db);

				//--------group data ---> [JSON FORMAT]
				// device type 100 marks a location group
				for(int i = 0; i < devices.size(); i++)
				{
					// Groups run first because migrateGroup sets the location field on matching
					// entries of this same list, which migrateDevice then writes; with the loops
					// swapped, devices would be stored with no location.
					if(devices.get(i).deviceType == 100){
						// name is json data ... (Using for location)
						migrateGroup(db, devices, devices.get(i).name);
					}
				}
				//--------device data ---> [string data format]
				for(int i = 0; i < devices.size(); i++)
				{
					if(devices.get(i).deviceType != 100){
						migrateDevice(db, devices.get(i));
					}
				}

				devices.clear();
			}
		}

		/**
		 * Migrating Device Data from table to table
		 * @param db
		 * @param d
		 */
		private void migrateDevice(SQLiteDatabase db, DeviceInfo d)
		{
			// Rows missing MAC, username, password or model, or whose shifted type is 0, are
			// dropped; insert applies the same rule.
			if(d.mac == null || d.mac.length() == 0 || d.username == null || d.username.length() == 0
				|| d.password == null || d.password.length() == 0 || d.modelName == null || d.modelName.length() == 0|| d.deviceType == 0)
				return;

			if(d.duid == null || d.duid.isEmpty()) {
				// Math.random()*1000000+1 lies in [1, 1000001) and the cast truncates, so the
				// suffix runs from 1 to 1000000 and MAC "AA" could become "AA482913".
				d.duid = d.mac + (int) (Math.random() * 1000000 + 1);
			}

			byte b[] = deviceCodec.writeDevice(d);
			ContentValues v = new ContentValues();
			v.put(deviceCodec.COLUMN_DATA, b);
			db.insert(deviceCodec.TABLE_NAME, null, v);
		}

		/**
		 * Migrating Location Data from table to table
		 * @param db
		 * @param list
		 * @param JSONString
		 */
		private void migrateGroup(SQLiteDatabase db, List<DeviceInfo>list, String  JSONString)
		{
			// The new location is built against the list already in preferences and is added to it
			// only after the whole JSON parses.
			LocationList ll = AppPreferences.getLocations(context);
			LocationList.Location2 loc = ll.new Location2();
			try {
				JsonParser jParser = new JsonParser();
				JsonObject jobj = jParser.parse(JSONString).getAsJsonObject();

				if((loc.id = jobj.get("id").getAsString()) == null)
					loc.id = "";
				if((loc.name = jobj.get("name").getAsString()) == null)
					loc.name = "";
				loc.background = jobj.get("background").getAsInt();

				loc.txtGravity = jobj.get("txt.gravity").getAsInt();

				// Each entry's device.name is matched to a device MAC ignoring case; for example
				// {"device.name":"aa:bb"} gives the device with MAC AA:BB this location's id, and
				// only the first matching device is tagged.
				JsonArray ja = jobj.getAsJsonArray("device.list");
				if(ja != null)
				{
					for(int i = 0; i < ja.size(); i++)
					{
						JsonObject jo = ja.get(i).getAsJsonObject();
						String dMac = jo.get("device.name").getAsString();

						for(int j = 0; j < list.size(); j++)
						{
							if(dMac.equalsIgnoreCase(list.get(j).mac))
							{
								list.get(j).location = loc.id;
								break;
							}
						}
					}
				}
			} catch (RuntimeException e) {
				// On malformed JSON, or a key missing or null, the location is not saved. Devices
				// matched before the error keep the location id they were given.
				return;
			}

			AppPreferences.addLocation(context, ll, loc);
		}
	} /***** END OF DATABASE HELPER CLASS *****/

	/**
	 * Read device list from old table
	 * @param db
	 * @param devices
	 */
	private void readLegacyDevices(SQLiteDatabase db, List<DeviceInfo> devices)
	{

		Cursor c;
		try{
			String whereClause = null;
			// A missing legacy table makes the query throw, and the method then returns with the
			// list untouched.
			c = db.query(DATA_LEG_TABLE, null, whereClause, null, null, null, null);
		} catch (SQLiteException e) {
			return;
		}
		if ((c != null && c.moveToFirst()) || (c.getCount() > 0)) {
			do{
				DeviceInfo d = new DeviceInfo();

				c.getString(c.getColumnIndex(COLUMN_DEVICE_ID));
				int idx = -1;

				if((idx = c.getColumnIndex(COLUMN_DEVICE_TYPE)) != -1){
					// Stored types are shifted up by one, so a legacy 99 becomes 100, the group
					// marker onUpgrade checks, and a legacy -1 becomes 0, which migrateDevice
					// rejects.
					d.deviceType = c.getInt(idx)+1;
				}

				if((idx = c.getColumnIndex(COLUMN_NAME)) != -1){
					d.name = c.getString(idx);
				}

				if((idx = c.getColumnIndex(COLUMN_MAC)) != -1){
					d.mac = c.getString(idx);
				}

				if((idx = c.getColumnIndex(COLUMN_USERNAME)) != -1){
					d.username = c.getString(idx);
				}

				if((idx = c.getColumnIndex(COLUMN_PASSWORD)) != -1){
					d.password = c.getString(idx);
				}

				if((idx = c.getColumnIndex(COLUMN_MODEL_NAME)) != -1){
					d.modelName = c.getString(idx);
				}
				if((idx = c.getColumnIndex(COLUMN_FW_UPGRADE_NOTIFY)) != -1){
					// The column default -1 means never set; it maps to 1 here, to 0 for the LAN
					// port and to 2 for the stream profile below.
					d.fwUpgradeAlert = c.getInt(idx) != -1 ? c.getInt(idx) : 1;
				}
				if((idx = c.getColumnIndex(COLUMN_FW_VERSION)) != -1){
					d.fwUpgradeVersion = c.getString(idx);
				}
				if((idx = c.getColumnIndex(COLUMN_PUSH_REGISTER)) != -1){
					d.pushRegister = c.getInt(idx) != -1 ? c.getInt(idx) : 1;
				}
				if((idx = c.getColumnIndex(COLUMN_LAN_IP)) != -1){
					d.lanIp = c.getString(idx);
				}
				if((idx = c.getColumnIndex(COLUMN_LAN_PORT)) != -1){
					d.lanPort = c.getInt(idx) != -1 ? c.getInt(idx) : 0;
				}
				if((idx = c.getColumnIndex(COLUMN_CHANGE_PS_NOTIFY)) != -1){
					d.defaultPasswordAlert = c.getInt(idx) != -1 ? c.getInt(idx) : 1;
				}
				if((idx = c.getColumnIndex(COLUMN_PROF_FILE)) != -1){
					d.icStreamProfile = c.getInt(idx) != -1 ? c.getInt(idx) : 2;
				}
				 String dataOther =  c.getString(c.getColumnIndex(COLUMN_DATA_OTHER));
				// group entries keep their location JSON in data_other
				if(d.deviceType == 100)
				{
					// For a group the location JSON replaces the name, and onUpgrade hands that
					// name to migrateGroup.
					d.name = dataOther;
				}

				devices.add(d);
			}  while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * Clears the table and reinserts each entry through insert, so entries failing its checks are
	 * dropped. It then empties the caller's list and returns what was read back.
	 */
	public synchronized List<DeviceInfo> replaceAllDevices(List<DeviceInfo>devices)
	{
		deleteAllDevices();
		for(int i = 0; i < devices.size(); i++)
		{
			insert(devices.get(i));
		}
		devices.clear();
		return getDevices();
	}

	/**
	 * Delete specific device.
	 * @param devToDel
	 */
	public synchronized List<DeviceInfo> deleteDevice(DeviceInfo devToDel)
	{
		// Matches the row whose key column equals devToDel.index; if none matches, nothing is
		// deleted and the list is returned unchanged.
		database.delete(deviceCodec.TABLE_NAME, deviceCodec.COLUMN_KEY + " = " + devToDel.index, null);
		return getDevices();
	}

	public synchronized int deleteAllDevices()
	{
		// A null where clause deletes every row, and the returned count is the number of rows
		// removed.
		return database.delete(deviceCodec.TABLE_NAME, null, null);
	}

	/* INSERT */
	public synchronized List<DeviceInfo> saveDevice(DeviceInfo d) {

		insert(d);
		return getDevices();
	}

	/**
	 * Insert the device, replacing a stored one with the same MAC and sub number.
	 * @param d
	 */
	private synchronized void insert(DeviceInfo d)
	{
		if(d.mac == null || d.mac.length() == 0 || d.username == null || d.username.length() == 0
				|| d.password == null || d.password.length() == 0 || d.modelName == null || d.modelName.length() == 0|| d.deviceType == 0)
		{
			return;
		}
		List<DeviceInfo> allDevs = getDevices();
		for(int i = 0; i < allDevs.size(); i++)
		{
			DeviceInfo oldd = allDevs.get(i);
			// Only the first stored entry with the same MAC, compared ignoring case, and the same
			// sub number is deleted before the new row goes in, so saving acts as a replace.
			if(oldd.mac.equalsIgnoreCase(d.mac) && oldd.deviceSubNo == d.deviceSubNo)
			{
				deleteDevice(oldd);
				break;
			}
		}

		if(d.duid == null || d.duid.isEmpty())
			d.duid = d.mac + (int) (Math.random() * 1000000 + 1);

		// Encoding happens after the duid is filled so the stored blob includes it.
		byte b[] = deviceCodec.writeDevice(d);
		ContentValues values = new ContentValues();
		values.put(deviceCodec.COLUMN_DATA, b);
		database.insert(deviceCodec.TABLE_NAME, null, values);
	}

	/**
	 * Update the stored entry with the device's index.
	 * @param d
	 */
	public synchronized void updateDevice(DeviceInfo d)
	{
			// update
			byte b[] = deviceCodec.writeDevice(d);
			ContentValues values = new ContentValues();
			values.put(deviceCodec.COLUMN_DATA, b);
			// Unlike insert, no field checks run here; if no row has this index, nothing changes.
			database.update(deviceCodec.TABLE_NAME, values, deviceCodec.COLUMN_KEY + "=" + d.index, null);
	}

	/* SELECT ALL */
	public synchronized List<DeviceInfo> getDevices() {
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

		Cursor c = database.query(deviceCodec.TABLE_NAME, null, null, null, null, null, null); // 모든 컬럼을 리턴한다 !!
		if ((c != null && c.moveToFirst()) || (c.getCount() > 0)) {
			do{
				// Each row is decoded by the store from the cursor's current position; an empty
				// table gives an empty list.
				devices.add(deviceCodec.readDevice(c));
			}
			while (c.moveToNext());
		}

		c.close();
		return devices;
	}

	public String decrypt(String s)
	{
		// A null result from decryptAes becomes an empty string, so callers get the same value for
		// a failed decryption and an empty plaintext.
		byte p[] = stringCipher.decryptAes(s);
		if(p != null)
			return new String(p);
		return "";
	}

	public String encrypt(String s)
	{
		return stringCipher.encryptAes(s);
	}


	public void close(){
		if(null != database){
			database.close();
			database = null;
		}
		if(helper != null) {
			helper.close();
			helper = null;
		}

		deviceCodec = null;
		context = null;
		// Clearing the instance lets the next getInstance build a new manager with a reopened
		// database; any caller still holding this object has a null database afterwards.
		instance = null;
	}

	/**
	 * Built from the getQRCodeKey pair and used only by encrypt and decrypt, never for stored
	 * device rows.
	 */
	private EncryptedDeviceStore stringCipher;
}
