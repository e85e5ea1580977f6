/*
 * Launch check on a wiped phone: MainActivity shows the unbound title, its three ImageButtons and
 * the policy and update menu items, and opens the privacy dialog straight away because no consent
 * has been stored yet.
 */
package net.ye219.ReceivingAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensWithButtonsMenuAndPrivacyDialog() {
        Rig.freshPhone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("乐财收款(设备未绑定)", activity.getTitle().toString());
        for (int button : new int[] {R.id.ButtonA, R.id.ButtonB, R.id.ButtonC}) {
            assertTrue(activity.findViewById(button) instanceof ImageButton);
        }
        // RoboMenu lets onCreateOptionsMenu inflate into a plain menu without an action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_main_policy));
        assertNotNull(menu.findItem(R.id.action_main_update));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.privacy_mesg));
    }
}
