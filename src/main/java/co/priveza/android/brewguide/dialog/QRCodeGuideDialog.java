/*
 * Shows the QR code guide layout full-window on the wallpaper theme without a title. Its only
 * control is the dismiss image, which closes the dialog.
 */
package co.priveza.android.brewguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import co.priveza.android.brewguide.R;

public class QRCodeGuideDialog extends Dialog{
    public QRCodeGuideDialog (Context context){
        super(context, android.R.style.Theme_Wallpaper);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_qrcode_guide);

        // findViewById only works once setContentView has inflated the layout.
        ImageView imageView_dismiss = findViewById(R.id.imageView_dismiss);
        imageView_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeGuideDialog.this.dismiss();
            }
        });

    }
}
