package net.meltetro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;

import net.meltetro.R;

/**
 * Full-screen translucent loading dialog shown while a request runs. It cannot be cancelled, so
 * the screen that shows it must dismiss it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Translucent);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.dialog_background_mask);
        setCancelable(false);

        LinearLayout loadingView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_loading, null, false);
        setContentView(loadingView);
    }
}
