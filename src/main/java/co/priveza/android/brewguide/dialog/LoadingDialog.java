/*
 * Shows the loading layout in a titleless ProgressDialogStyle dialog that neither the back key nor
 * an outside touch can close, so the code that shows it must dismiss it.
 */
package co.priveza.android.brewguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import co.priveza.android.brewguide.R;

/**
 * Description:
 * Progress dialog that cannot be cancelled by the user.
 **/
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.ProgressDialogStyle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.loading);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

}
