package tasks;

import android.content.Intent;

import net.ye219.ReceivingAssistant.MainActivity;
import net.ye219.ReceivingAssistant.OtherActivity;

/**
 * The main menu's update: opens the settings screen, which runs its firmware check.
 */
public final class BackgroundTask {

    public final MainActivity activity;

    public BackgroundTask(MainActivity activity, int mode, boolean show) {
        this.activity = activity;
    }

    public void execute() {
        activity.startActivity(new Intent(activity, OtherActivity.class).putExtra(OtherActivity.EXTRA_UPDATE, true));
    }
}
