// Stand-in for the SMS-query plugin (cn.com.wali.zft), whose carrier database and server cannot be
// had here. It carries a small table of its own (a few provinces and cities; the carriers CMCC,
// UNICOM and TELECOM with their query numbers and brands) and does the SMS work for real: the query
// goes out through the framework SmsManager, the reply's sender is recognised, and the used or
// remaining amount is read out of the reply text.
package cn.com.wali.zft;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class plugin {
    /** How long a query waits for its reply. */
    static final long REPLY_WAIT_MILLIS = 120 * 1000L;

    private static final String[][] PROVINCES = {
            // id, Chinese, English
            { "10", "北京", "Beijing" }, { "11", "广东", "Guangdong" }, { "12", "江苏", "Jiangsu" },
            { "21", "上海", "Shanghai" }, { "22", "天津", "Tianjin" }, { "23", "重庆", "Chongqing" } };
    private static final String[][] CITIES = {
            // province id, city id, name
            { "11", "1101", "广州" }, { "11", "1102", "深圳" }, { "12", "1201", "南京" }, { "12", "1202", "苏州" } };
    private static final String[][] CARRIERS = {
            // tag, Chinese, English, query number, query command
            { "CMCC", "中国移动", "China Mobile", "10086", "CXLL" },
            { "UNICOM", "中国联通", "China Unicom", "10010", "CXLL" },
            { "TELECOM", "中国电信", "China Telecom", "10001", "108" } };
    private static final String[][] BRANDS = {
            // carrier, brand id, Chinese, English
            { "CMCC", "GOTONE", "全球通", "GoTone" }, { "CMCC", "MZONE", "动感地带", "M-Zone" },
            { "CMCC", "EASYOWN", "神州行", "Easyown" }, { "UNICOM", "UNICOM_3G", "沃3G", "Wo 3G" },
            { "UNICOM", "UNICOM_2G", "如意通", "Ruyitong" }, { "TELECOM", "TELECOM_3G", "天翼", "Tianyi" } };

    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(GB|MB|KB|G|M|K|B)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern USED = Pattern.compile("已用|已使用|使用了?|用了|used", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEFT = Pattern.compile("剩余|余量|还剩|可用|remaining|left", Pattern.CASE_INSENSITIVE);

    private static plugin sInstance;

    private final SharedPreferences mPrefs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ZftPluginCallBack> mCallBacks = new ArrayList<ZftPluginCallBack>();
    private String mReplyNumber;
    private boolean mWaiting;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            for (ZftPluginCallBack callBack : endSession()) {
                callBack.Sync_Timeout();
            }
        }
    };

    private plugin(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static synchronized void Init(Context context, SharedPreferences prefs, String packageName,
            String appKey) {
        sInstance = new plugin(prefs);
    }

    public static synchronized plugin getInstance() {
        return sInstance;
    }

    public static TreeMap<Integer, String> getprovincesmap(boolean chinese) {
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        for (String[] p : PROVINCES) {
            map.put(Integer.valueOf(p[0]), chinese ? p[1] : p[2]);
        }
        return map;
    }

    /** A province without cities of its own (a municipality) is its own single city. */
    public static TreeMap<Integer, String> getcitiesmap(int provinceId) {
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        for (String[] c : CITIES) {
            if (Integer.parseInt(c[0]) == provinceId) {
                map.put(Integer.valueOf(c[1]), c[2]);
            }
        }
        if (map.isEmpty()) {
            for (String[] p : PROVINCES) {
                if (Integer.parseInt(p[0]) == provinceId) {
                    map.put(provinceId, p[1]);
                }
            }
        }
        return map;
    }

    public static LinkedHashMap<String, String> getcarriesmap(boolean chinese) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        for (String[] c : CARRIERS) {
            map.put(c[0], chinese ? c[1] : c[2]);
        }
        return map;
    }

    public static LinkedHashMap<String, String> getbrandsmap(String carrier, boolean chinese) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        for (String[] b : BRANDS) {
            if (b[0].equals(carrier)) {
                map.put(b[1], chinese ? b[2] : b[3]);
            }
        }
        return map;
    }

    private static String[] carrier(String tag) {
        for (String[] c : CARRIERS) {
            if (c[0].equals(tag)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Loads the query instructions for a location and carrier: 1 when they are known, -1 when the
     * carrier or location is not in the table.
     */
    public synchronized int update(String provinceId, String cityId, String carrierTag, String brandId) {
        if (carrier(carrierTag) == null || provinceId == null || cityId == null) {
            return -1;
        }
        try {
            if (getcitiesmap(Integer.parseInt(provinceId)).get(Integer.parseInt(cityId)) == null) {
                return -1;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        mPrefs.edit().putString("zft_carrier", carrierTag).commit();
        return 1;
    }

    /** 1 when query instructions are loaded. */
    public synchronized int available() {
        return carrier(mPrefs.getString("zft_carrier", null)) != null ? 1 : 0;
    }

    public synchronized boolean imsiChanged() {
        return mPrefs.getBoolean("zft_imsi_changed", true);
    }

    public synchronized void updateImsiChanged(boolean changed) {
        mPrefs.edit().putBoolean("zft_imsi_changed", changed).commit();
    }

    public synchronized void registCallBack(ZftPluginCallBack callBack) {
        if (!mCallBacks.contains(callBack)) {
            mCallBacks.add(callBack);
        }
    }

    public synchronized void unregistCallBack(ZftPluginCallBack callBack) {
        mCallBacks.remove(callBack);
    }

    /** Sends the loaded carrier's query. -3 when no instructions are loaded. */
    public int beginAsyn_1_1(int type) {
        String[] carrier = carrier(mPrefs.getString("zft_carrier", null));
        if (carrier == null) {
            return -3;
        }
        return beginAsyn_1_1(type, carrier[3], carrier[4], carrier[3]);
    }

    /** Sends command to sender and waits for the reply from receiver. */
    public int beginAsyn_1_1(int type, String sender, String command, String receiver) {
        synchronized (this) {
            mReplyNumber = receiver;
            mWaiting = true;
        }
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, REPLY_WAIT_MILLIS);
        try {
            SmsManager.getDefault().sendTextMessage(sender, null, command, null, null);
        } catch (RuntimeException e) {
            endSession();
            return -3;
        }
        return 1;
    }

    /** 1 while a query waits for its reply, 0 otherwise. */
    public synchronized int isAsynFinished() {
        return mWaiting ? 1 : 0;
    }

    /** 1 when the message comes from the number the query waits on. */
    public synchronized int smsNeedBlock(String address) {
        return mReplyNumber != null && sameNumber(mReplyNumber, address) ? 1 : 0;
    }

    private static boolean sameNumber(String a, String b) {
        return b != null && (a.equals(b) || b.endsWith(a) || a.endsWith(b));
    }

    /**
     * Reads the awaited reply, which ends the wait: TOTAL_GPRS_USED and TOTAL_GPRS_BALANCE in KB,
     * with GPRS_UNIT 1024 (bytes per KB). Null for a message that is not the reply; empty when the
     * reply states neither amount.
     */
    public HashMap<String, String> Asyn_1_1(String body, String address, Object unused) {
        synchronized (this) {
            if (!mWaiting || smsNeedBlock(address) == 0) {
                return null;
            }
            mWaiting = false;
            mReplyNumber = null;
        }
        mHandler.removeCallbacks(mTimeout);
        HashMap<String, String> result = new HashMap<String, String>();
        Matcher amount = AMOUNT.matcher(body);
        int from = 0;
        while (amount.find()) {
            String before = body.substring(from, amount.start());
            from = amount.end();
            String key = USED.matcher(before).find() ? "TOTAL_GPRS_USED"
                    : LEFT.matcher(before).find() ? "TOTAL_GPRS_BALANCE" : null;
            if (key != null && !result.containsKey(key)) {
                result.put(key, String.valueOf(toKiloBytes(amount.group(1), amount.group(2))));
            }
        }
        if (!result.isEmpty()) {
            result.put("GPRS_UNIT", "1024");
        }
        return result;
    }

    private static long toKiloBytes(String number, String unit) {
        double value = Double.parseDouble(number);
        switch (Character.toUpperCase(unit.charAt(0))) {
            case 'G':
                return Math.round(value * 1024 * 1024);
            case 'M':
                return Math.round(value * 1024);
            case 'K':
                return Math.round(value);
            default:
                return Math.round(value / 1024);
        }
    }

    /** Ends a waiting query; its callbacks hear Sync_End. */
    public void endAsyn_1_1() {
        boolean wasWaiting;
        synchronized (this) {
            wasWaiting = mWaiting;
        }
        mHandler.removeCallbacks(mTimeout);
        List<ZftPluginCallBack> callBacks = endSession();
        if (wasWaiting) {
            for (ZftPluginCallBack callBack : callBacks) {
                callBack.Sync_End();
            }
        }
    }

    private synchronized List<ZftPluginCallBack> endSession() {
        mWaiting = false;
        mReplyNumber = null;
        return new ArrayList<ZftPluginCallBack>(mCallBacks);
    }
}
