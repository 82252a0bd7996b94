/*
 * Keeps a process-wide string map of adjustment settings and persists it to one file in the app's
 * files directory. init must run before getInstance returns anything but null, and the constructor
 * loads the file at once. Get and Set work on memory only; nothing reaches disk until SaveNow
 * rewrites the whole file. On disk the map is a header, a version byte, a short count and
 * length-prefixed key and value bytes, all passed through WLUserDataUtil.encrypt with a fixed key.
 */
package com.evteria.miui.networkassistant.data;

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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomAdjustConfig {
    private static final byte[] HEADER = { 'w', 'a', 'l', 'i', 'm', 'i', 'n','i' };
    private static final int VERSION = 1;

    private Context context;

    private ConcurrentHashMap<String, String> trans;
    /**
     * Initial capacity 256. ConcurrentHashMap rejects null keys and values, so Set with a null
     * argument throws NullPointerException when trans is null.
     */
    private ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>(256);

    /**
     * volatile, so a thread calling getInstance sees the instance built by init; calling init
     * again replaces it and reloads the file.
     */
    private static volatile CustomAdjustConfig sInstance;

    public static void init(Context context) {
        sInstance = new CustomAdjustConfig(context);
    }

    public static CustomAdjustConfig getInstance() {
        return sInstance;
    }

    private CustomAdjustConfig(Context context) {
        this.context = context;
        loadConfig();
    }

    public void loadConfig() {

        // Cleared first, so a missing, empty, unreadable or badly headed file leaves the map empty
        // rather than holding stale entries.
        values.clear();
        final File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator
                + "adjust_miui_v5_dual_conf0");
        if (!file.exists()) {
            return;
        }

        byte[] data;
        int len = (int) file.length();
        if (len == 0) {
            return;
        }
        data = new byte[len];
        try {
            final FileInputStream fin = new FileInputStream(file);
            fin.read(data);
            fin.close();
        } catch (final Exception e) {
            return;
        }
        // The same encrypt call and key as in saveConfig; the header check below passes only if
        // this call reverses what save wrote.
        data = WLUserDataUtil.encrypt(data, "_&^%&*20130602#$%)%^@".getBytes());
        // check header
        int header_len = HEADER.length;
        // A file shorter than the header, or a header mismatch, loads nothing.
        for (int i = 0; i < header_len; i++) {
            if (i >= data.length || data[i] != HEADER[i]) {
                return;
            }
        }
        // do load actions:
        final ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        try {

            din.skip(header_len);
            final int version = din.readByte();
            if (version != VERSION) {
            }
            // Each of count entries is read as a length-prefixed key, then a value. A read error
            // stops loading, but the pairs already put stay in the map.
            final int count = din.readShort();
            for (int i = 0; i < count; i++) {
                final String key = readString(din);
                final String val = readString(din);
                if (key == null || val == null) {
                    continue;
                }
                values.put(key, val);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                din.close();
                din = null;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    /**
     * Builds the whole file image in memory first, so the file is opened and truncated only after
     * serialization has succeeded.
     */
    private synchronized void saveConfig() {
        final File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator
                + "adjust_miui_v5_dual_conf0");
        DataOutputStream dout = null;
        FileOutputStream fout = null;
        byte[] data;
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
        dout = new DataOutputStream(bout);
        try {
            // write header:
            dout.write(HEADER);
            // write version:
            dout.writeByte(VERSION);
            // version 1 config:
            // 1. count:
            dout.writeShort(values.size());
            // 2. key-value pairs
            String key, value;

            final Iterator<Map.Entry<String, String>> it = values.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (it.hasNext()) {
                entry = it.next();
                key = entry.getKey();
                writeString(dout, key);
                value = entry.getValue();
                writeString(dout, value);
            }
            data = bout.toByteArray();
            data = WLUserDataUtil.encrypt(data, "_&^%&*20130602#$%)%^@".getBytes());

            fout = new FileOutputStream(file, false);
            fout.write(data);
            fout.flush();
            bout.close();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dout.close();
                dout = null;
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            try {
                fout.close();
                fout = null;
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    }

    /**
     * trans, when non-null, shadows values; a key found in neither yields an empty string, never
     * null.
     */
    public synchronized String Get(String key) {
        String v = getFromTrans(key);
        if (v == null) {
            v = values.get(key);
            if (v == null) {
                v = "";
            }
        }
        return v;
    }

    /**
     * Changes memory only; SaveNow is needed to persist. When trans is set, the value goes there
     * instead, and saveConfig writes values alone.
     */
    public synchronized void Set(String key, String value) {
        if (!setToTrans(key, value)) {
            values.put(key, value);
        }
    }

    /**
     * Reads a signed 16-bit length, then that many bytes decoded with the platform default
     * charset, mirroring writeString.
     */
    private synchronized String readString(DataInputStream din) throws IOException {
        final int len = din.readShort();
        final byte[] str = new byte[len];
        din.read(str);
        return new String(str);
    }

    /**
     * The length written is the byte count in the default charset, stored as a 16-bit short ahead
     * of the bytes.
     */
    private synchronized void writeString(DataOutputStream dout, String value) throws IOException {
        final byte[] strBuf = value.getBytes();
        dout.writeShort(strBuf.length);
        dout.write(strBuf);
    }

    public synchronized void SaveNow() {
        saveConfig();
    }

    private boolean setToTrans(String key, String val) {
        if (trans == null) {
            return false;
        }
        trans.put(key, val);
        return true;
    }

    private String getFromTrans(String key) {
        if (trans == null) {
            return null;
        }
        return trans.get(key);
    }

}
