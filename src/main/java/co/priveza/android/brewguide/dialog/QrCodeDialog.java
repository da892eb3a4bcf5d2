/*
 * Shows a brew's QR code image with its coffee name and roast, and forces the host activity's
 * window to full brightness while the dialog is open. Either constructor calls setView, which
 * binds views and the close button. The URL constructor also loads the image with Picasso and
 * wires the save button, which writes the image and then asks the media scanner to index it.
 * dismiss sets the window brightness back to the system setting read by startBright.
 */
package co.priveza.android.brewguide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.util.PictureHelper;
import co.priveza.communications.scaleService.gatt.Log;

import com.squareup.picasso.Picasso;

public class QrCodeDialog extends Dialog {
    private static final String TAG = QrCodeDialog.class.getSimpleName();

    private ImageView imageView_pop,imageView_close;
    private LinearLayout layout_parent;


    /**
     * Holds the system brightness (0..255) that startBright read most recently; dismiss applies it
     * back to the window.
     */
    private int ori_brightness;
    /**
     * Must be an Activity, not a plain Context, because brightness is set on its window and the
     * scan callback posts to its UI thread.
     */
    private Activity context;
    private TextView saveQrBtn;

    /**
     * Uses an already-built bitmap. Only the URL constructor attaches the save handler.
     */
    public QrCodeDialog(Activity activity, Bitmap bitmap, String coffeeName, String coffeeRoast){
        super(activity, android.R.style.Theme_Wallpaper);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_qrcode);

        this.context = activity;
        // setView has to follow setContentView, because it looks up views in the inflated layout.
        setView(coffeeName, coffeeRoast);
        imageView_pop.setImageBitmap(bitmap);
        startBright(255);
    }

    public QrCodeDialog(Activity activity, String url, final String coffeeName, final String coffeeRoast) {
        super(activity, android.R.style.Theme_Wallpaper);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_qrcode);

        this.context = activity;
        setView(coffeeName, coffeeRoast);
        // Picasso loads the image asynchronously, scaled to 600x600, and shows the app icon while
        // loading or on failure.
        Picasso.get().load(url).resize(600,600).placeholder(R.mipmap.app_icon).error(R.mipmap.app_icon).into(imageView_pop);

        startBright(255);

        saveQrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The cast throws if the current drawable is not a BitmapDrawable. That and
                    // any save failure go to the catch below, which logs the error and shows an
                    // error toast.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView_pop.getDrawable();
                    // The helper receives a path stem under which it writes the image, for example
                    // /priveza/image/Kenya_Light for coffee Kenya and roast Light.
                    PictureHelper.saveQrCodeImage(bitmapDrawable.getBitmap(),"/priveza/image/"+coffeeName+"_"+coffeeRoast);
                    // This path must name the same file the helper writes for this stem. For
                    // example, coffee "Kenya" and roast "Light" give
                    // /priveza/image/Kenya_Light_qrcode.jpg under external storage.
                    MediaScannerConnection.scanFile(getContext(),
                            new String[]{Environment.getExternalStorageDirectory() + "/priveza/image/" + coffeeName+"_"+coffeeRoast + "_qrcode.jpg"},
                            new String[]{"image/jpeg"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // Called on the scanner's thread, so the toast goes to the UI
                                    // thread.
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Saved!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                }catch (Exception e){
                    Log.e(TAG, "SaveQrCode Exception" +e);
                    Toast.makeText(getContext(), "Error! " +e, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Binds the dialog's views, fills in the name and roast, makes the close image dismiss the
     * dialog, and stores the save button for the URL constructor to wire.
     */
    private void setView(String coffeeName, String coffeeRoast) {
        layout_parent = findViewById(R.id.layout_parent);
        imageView_pop = findViewById(R.id.imageView_pop);
        imageView_close = findViewById(R.id.imageView_close);

        TextView tv_coffee_name = findViewById(R.id.tv_coffee_name);
        tv_coffee_name.setText(coffeeName);

        TextView tv_roast = findViewById(R.id.tv_roast);
        tv_roast.setText(coffeeRoast);

        imageView_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrCodeDialog.this.dismiss();
            }
        });

        saveQrBtn = findViewById(R.id.tv_saveQrCode);
    }

    @Override
    public void dismiss() {
        // Brightness is set back before the dialog closes, so the activity does not stay at full
        // brightness.
        startBright(ori_brightness);
        super.dismiss();
    }

    /**
     * Overrides brightness only for the activity's window; the system setting itself is not
     * changed.
     */
    private void startBright(int brightness) {

        // Reads the system brightness first, with 255 as the fallback when the setting is missing,
        // so dismiss can return to it.
        ori_brightness = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
        WindowManager.LayoutParams layoutParams = context.getWindow().getAttributes();
        // Maps 0..255 onto 0.0..1.0: 255 gives 1.0 (full), and 128 gives about 0.50.
        layoutParams.screenBrightness = (float) brightness * (1f / 255f);
        context.getWindow().setAttributes(layoutParams);
    }
}
