package net.ye219.ReceivingAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunOpensWithPrivacyDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("乐财收款(设备未绑定)", activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.ButtonA));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView mesg = dialog.getWindow().findViewById(R.id.privacy_mesg);
        assertTrue(mesg.getText().toString().contains("《用户协议》和《隐私政策》"));
    }
}
