/*
 * Keeps string key/value pairs in memory for one process-wide instance and persists them to
 * "firewall_conf" in the app's files directory. The map is loaded when the instance is built, and
 * it reaches disk only through SaveNow; Set, Delete and Remove change memory alone. The file holds
 * the fixed header, a version byte, a short entry count, then each key and value as a short length
 * plus bytes. The whole buffer goes through WLUserDataUtil.encrypt with keyBytes, both when saving
 * and when loading.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;

import com.evteria.miui.networkassistant.utils.WLUserDataUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 存储防火墙规则
 * 
 */
public class FirewallConfig {
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance.
	 */
	private volatile static FirewallConfig sInstance = null;

	/**
	 * The context passed on the first call is kept for the life of the process; later arguments
	 * are ignored.
	 */
	public static FirewallConfig getInstance(Context context) {
		if (sInstance == null) {
			synchronized (FirewallConfig.class) {
				if (sInstance == null) {
					sInstance = new FirewallConfig(context);
				}
			}
		}
		return sInstance;
	}

	private Context context;
	/**
	 * ConcurrentHashMap rejects null keys and values, so Set needs both to be non-null.
	 */
	private ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>(
			256);
	private static final byte[] HEADER = new byte[] { 0x46, 0x49, 0x52, 0x45,
			0x57, 0x41, 0x41, 0x4c };
	private static final int VERSION = 1;

	private FirewallConfig(Context context) {
		this.context = context;
		loadConfig();
	}

	public void loadConfig() {
		// The map is cleared first, so any early return below leaves it empty and drops unsaved
		// edits.
		values.clear();
		File file = new File(context.getFilesDir().getAbsoluteFile()
				+ File.separator + "firewall_conf");
		if (file.exists()) {
			int filelen = (int) file.length();
			if (filelen == 0) {
				return;
			}
			byte[] data = new byte[filelen];
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				fis.read(data);
				fis.close();
			} catch (Exception ex) {
				return;
			}
			// Load runs the same encrypt call as save and then checks the header, so the check
			// passes only if applying encrypt twice with this key restores the bytes.
			data = WLUserDataUtil.encrypt(data, keyBytes);
			int len = HEADER.length;
			for (int i = 0; i < len; i++) {
				// A file shorter than the header, or a header mismatch after decoding (wrong key
				// or foreign file), leaves the values empty.
				if (i >= data.length || data[i] != HEADER[i]) {
					return;
				}
			}
			ByteArrayInputStream fin = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(fin);
			try {
				dis.skip(len);
				int ver = dis.readByte();
				if (ver != VERSION) {

				}
				// The count is a signed short, matching writeShort(values.size()) in saveConfig.
				int count = dis.readShort();
				for (int i = 0; i < count; i++) {
					String key = readString(dis);
					String value = readString(dis);
					if (key != null & value != null) {
						values.put(key, value);
					}
				}
			} catch (Exception ex) {
				// Pairs read before the failure stay in the map.
				ex.printStackTrace();
			} finally {
				try {
					dis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Instance field initializers run before the constructor body, so this is set before the
	 * constructor calls loadConfig.
	 */
	private byte[] keyBytes = "_&^%&*20120713#$%)%^@".getBytes();

	/**
	 * Rebuilds the whole file from the map and overwrites the old contents.
	 */
	private synchronized void saveConfig() {
		File file = new File(context.getFilesDir().getAbsoluteFile()
				+ File.separator + "firewall_conf");
		ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
		DataOutputStream output = new DataOutputStream(bout);
		FileOutputStream foutput = null;
		try {
			output.write(HEADER);
			output.writeByte(VERSION);
			output.writeShort(values.size());
			for (Map.Entry<String, String> value : values.entrySet()) {
				writeString(output, value.getKey());
				writeString(output, value.getValue());
			}
			byte[] data = bout.toByteArray();
			data = WLUserDataUtil.encrypt(data, keyBytes);
			foutput = new FileOutputStream(file, false);
			foutput.write(data);
			foutput.flush();
			bout.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				foutput.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public synchronized String Get(String key, String defaultValue) {
		String value = values.get(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

	public synchronized String Get(String key) {
		return values.get(key);
	}

	public synchronized void Set(String key, String value) {
		values.put(key, value);
	}

	public synchronized void Delete(String key) {
		values.remove(key);
	}

	private synchronized String readString(DataInputStream in)
			throws IOException {
		// Each string is a short byte length followed by the bytes in the platform default
		// charset, mirroring writeString; "ab" is stored as length 2 and two bytes.
		int len = in.readShort();
		byte[] b = new byte[len];
		in.read(b);
		return new String(b);
	}

	private synchronized void writeString(DataOutputStream out, String s)
			throws IOException {
		byte b[] = s.getBytes();
		out.writeShort(b.length);
		out.write(b);
	}

	public synchronized boolean getBoolean(String key, boolean defaultValue) {
		String value = values.get(key);
		boolean b = defaultValue;
		if (value != null) {
			try {
				// parseBoolean never throws and gives true only for "true" in any case, so a
				// stored "yes" yields false, not defaultValue.
				b = Boolean.parseBoolean(value);
			} catch (Exception ex) {

			}
		}
		return b;
	}

	public synchronized void SaveNow() {
		saveConfig();
	}

	public synchronized void Remove(String key) {
		Delete(key);
	}
}
