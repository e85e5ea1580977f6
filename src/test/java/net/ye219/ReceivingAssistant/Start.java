/*
 * Prepares a phone through phone(), which ScreensTest and Rig.freshPhone also use, then starts the
 * broker, the firmware server and an advertising speaker before the manifest's launcher activity
 * opens. The screen is printed by print and texts, which walk the decor view and every showing
 * dialog depth first. The window is then drawn into a bitmap for the PNG. The servers and the
 * speaker are stopped only at the end, after the optional consent step, so that step still has
 * them running.
 */
package net.ye219.ReceivingAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.Broker;
import standin.FirmwareServer;
import standin.Speaker;

/**
 * The app's start, not a test: a phone with Bluetooth LE opens the launcher activity of the
 * manifest, with the broker, a speaker in range and the firmware server running. It prints the
 * window title and the texts on the screen and writes target/main-screen.png; with
 * -Dconsent=agree it then agrees to the privacy dialog, which binds MainService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** A phone with Bluetooth LE, its one adapter on. */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the Bluetooth LE system feature for the package manager, so a feature check on this
        // phone finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothManager bluetooth = app.getSystemService(BluetoothManager.class);
        // Registers this same manager under BLUETOOTH_SERVICE, so a lookup by name, as in
        // Speaker.advertise, returns the manager and adapter configured here.
        shadowOf(app).setSystemService(Context.BLUETOOTH_SERVICE, bluetooth);
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        return app;
    }

    @Test
    public void start() throws Exception {
        Application app = phone();
        Broker broker = Broker.start();
        FirmwareServer firmware = FirmwareServer.start("1.0.4");
        Speaker speaker = new Speaker("A4:C1:38:00:00:01", "YK2026120001", "1.0.3", broker);
        speaker.networks.put("HomeWiFi", "12345678");
        // Advertised before the launch, so the scan result is already queued in the shadow scanner
        // when the app scans.
        speaker.advertise(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded by the name in the launch intent, so the run follows
        // whatever the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work already posted to the main looper, such as showing dialogs, before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size; with NATIVE graphics, drawing produces real
        // pixels. Bitmap.createBitmap throws if the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the target folder must exist under the working directory; otherwise
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());

        // Only the exact value "agree" takes this step; a missing or different property skips it.
        if ("agree".equals(System.getProperty("consent"))) {
            ShadowDialog.getLatestDialog().findViewById(R.id.priarg2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
            // This cast needs the launcher to be MainActivity; any other launcher throws
            // ClassCastException here.
            System.out.println("MainService bound: " + ((MainActivity) activity).serviceBound);
        }
        speaker.stop();
        firmware.stop();
        broker.stop();
    }

    static void print(Activity activity) {
        System.out.println("title: " + activity.getTitle());
        texts(activity.getWindow().getDecorView());
        // getShownDialogs also lists dialogs that were dismissed, so only the ones still showing
        // are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                texts(dialog.getWindow().getDecorView());
            }
        }
    }

    static void texts(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, in depth-first order, each indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
