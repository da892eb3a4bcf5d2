/*
 * Shows a full-screen introduction to one scale mode: an image, a title and a description all
 * picked by the same mode index, plus a cancel button that closes it. The image resources are
 * stored in a list whose order must match the title and description string arrays.
 */
package co.priveza.android.brewguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.priveza.android.brewguide.R;

import java.util.ArrayList;

/**
 * Description:
 * Allows user to view the introduction of scale mode.
 **/
public class SacleModeDialog extends Dialog {
    /**
     * Raw list of drawable resource ids, stored as boxed Integers and unboxed by the cast when one
     * is shown.
     */
    private ArrayList imageList = new ArrayList();

    /**
     * mode picks the scale mode shown and must be 0..7. It indexes imageList and both string
     * arrays, so all three must keep the same order.
     */
    public SacleModeDialog(@NonNull Context context,int mode,Boolean more) {
        // The full-screen theme without a title bar makes the introduction cover the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A translucent status bar lets the layout draw behind the status bar.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.setContentView(R.layout.dialog_sacle_mode);
        this.getWindow().setWindowAnimations(R.style.CustomDialog);

        // List order defines the mode index: 0 is weighing mode, 2 is brew guide mode, and 7 is
        // flow rate practice.
        imageList.add(R.mipmap.img_07weighingmode);
        imageList.add(R.mipmap.img_02dualdisplaymode);
        imageList.add(R.mipmap.img_01brewguidemode);
        imageList.add(R.mipmap.img_08pouroverautostartmode);
        imageList.add(R.mipmap.img_05portafiltermode);
        imageList.add(R.mipmap.img_03espressomode);
        imageList.add(R.mipmap.img_06pourovermode);
        imageList.add(R.mipmap.img_04flowratepractice);

        ImageView imageView_mode = (ImageView) findViewById(R.id.imageview_mode);
        TextView mode_tittle_textview = (TextView) findViewById(R.id.mode_tittle_textview);
        TextView textview_basic = (TextView) findViewById(R.id.textview_basic);
        TextView mode_description_textview = (TextView) findViewById(R.id.mode_description_textview);
        // The same mode picks the image, the title and the description. For example, mode 5 shows
        // the espresso image and the sixth entry of each string array. A mode outside 0..7 throws
        // IndexOutOfBoundsException here.
        imageView_mode.setBackgroundResource((int)imageList.get(mode));
        mode_tittle_textview.setText(getContext().getResources().getStringArray(R.array.sacle_mode_tittle)[mode]);
        mode_description_textview.setText(getContext().getResources().getStringArray(R.array.sacle_mode_description)[mode]);
        // The cancel button is the only control wired in this dialog, and it closes it.
        ImageButton btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


    }
}
