/*
 * Shared dialog button listener whose behaviour is picked by an integer code; only code 1
 * (DISMISS) acts, by dismissing the dialog, and every other code leaves onClick without effect.
 */
package app.support;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    
    public static final DialogButtonListener NOOP = new DialogButtonListener(0);
    public static final DialogButtonListener DISMISS = new DialogButtonListener(1);
    public static final DialogButtonListener CANCEL = new DialogButtonListener(2);
    public static final DialogButtonListener HOTSPOT_NOTE = new DialogButtonListener(3);
    public static final DialogButtonListener HOTSPOT_CLOSE = new DialogButtonListener(4);
    
    public final int action;
    
    public DialogButtonListener(int action) {
        this.action = action;
    }
    
    @Override
    public final void onClick(DialogInterface dlg, int which) {
        // Codes 0, 2, 3 and 4 pass this test by with no effect.
        if (action == 1) {
            dlg.dismiss();
        }
    }
}
