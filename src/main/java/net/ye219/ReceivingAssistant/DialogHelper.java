/*
 * Keeps app-wide AlertDialogs in static fields. showConfirmDialog builds a message dialog whose
 * single button hands a ConfirmCallback to ClickListenerWrapper, and dismissProgress closes and
 * forgets the progress dialog.
 */
package net.ye219.ReceivingAssistant;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.support.ClickListenerWrapper;

public class DialogHelper {
    public static AlertDialog progressDialog;
    public static AlertDialog confirmDialog;

    public interface ConfirmCallback {
        void onConfirm();
    }

    public static void showConfirmDialog(Context context, String message, final ConfirmCallback callback) {
        // A showing dialog is reused; a hidden one, closed with the back key, may belong to a
        // closed screen and is replaced. Each call puts a fresh view into it.
        if (confirmDialog == null || !confirmDialog.isShowing()) confirmDialog = new AlertDialog.Builder(context, R.style.Theme_Custom_NoDialog).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_message5, null);
        confirmDialog.setView(view, 0, 0, 0, 0);
        // Touching outside does not close the dialog; only its button or the back key do.
        confirmDialog.setCanceledOnTouchOutside(false);

        TextView msgText = view.findViewById(R.id.text_message);
        // A null message is replaced with a fixed default text.
        msgText.setText(message == null ? "确 定" : message);

        ProgressBar progressBar = view.findViewById(R.id.progressBar1);
        // The layout's spinner is hidden but, being INVISIBLE, still keeps its space.
        progressBar.setVisibility(View.INVISIBLE);

        Button okBtn = view.findViewById(R.id.button_ok);
        okBtn.setText("确 认");
        okBtn.setOnClickListener(new ClickListenerWrapper(callback, 0));

        confirmDialog.show();
    }

    public static void dismissProgress() {
        // Only a showing dialog is dismissed and cleared. A hidden but non-null one is left as it
        // is, so the next check sees it again.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
