/*
 * Stores device and connection settings as strings in the private "DeviceInfo" SharedPreferences
 * file. ensureInitialized calls resetDeviceInfo whenever the "flag" key is not "ok".
 * resetDeviceInfo wipes the file, rewrites each known key and either keeps or resets the
 * "privacyFlay" consent value. readPref and writePref are the single-key accessors the other two
 * methods use.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import net.ye219.ReceivingAssistant.MqttManager;

public class DevicePrefs {

    private static final String TAG = String.format("---%s---", DevicePrefs.class.getSimpleName());
    
    //_设置管理
    public static void ensureInitialized(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        String s = prefs.getString("flag", "");
        // A missing flag reads as "", so on a first run everything is reset, including consent,
        // which becomes "disagree".
        if (!s.equals("ok")) resetDeviceInfo(c, true);

    }

    public static void resetDeviceInfo(Context c, boolean resetConsent) {
        // Consent is read before clear(), because clearing would otherwise lose it when
        // resetConsent is false.
        String consent = readPref(c, "privacyFlay");
        SharedPreferences prefs = c.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        writePref(c, "flag", "ok");
        writePref(c, "mqtt_host", "");
        writePref(c, "mqtt_port", "");
        writePref(c, "device_id", "");
        writePref(c, "device_usr", "");
        writePref(c, "device_psw", "");
        writePref(c, "app_id", "");
        writePref(c, "app_usr", "");
        writePref(c, "app_psw", "");
        writePref(c, "topic_get", "");
        writePref(c, "topic_set", "");
        writePref(c, "bleAddress", "00:00:00:00:00:00");
        writePref(c, "deviceInfo", "");
        writePref(c, "netInfo", "");
        if (resetConsent) {
            writePref(c, "privacyFlay", "disagree");
        } else {
            writePref(c, "privacyFlay", consent);
        }
        // With the options dropped, SendWorker skips its reconnect attempt until the options are
        // built again.
        MqttManager.connectOptions = null;
    }

    public static String readPref(Context c, String key) {
        SharedPreferences prefs = c.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        String s = prefs.getString(key, "");
        // An absent key comes back as "", so callers get no null from here.
        return s != null ? s : "";
    }

    public static void writePref(Context c, String key, String s) {
        SharedPreferences prefs = c.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putString(key, s);
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a readPref right afterwards already sees the new value.
            e.apply();
        }
    }
}
