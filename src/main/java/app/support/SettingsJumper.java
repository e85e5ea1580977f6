/*
 * Opens the system app-details screen for this app's own package, addressed by a package: URI
 * built from the activity's package name.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转到本应用的设置页面，在那里允许自启动
 */
public final class SettingsJumper {

    public static void open(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
