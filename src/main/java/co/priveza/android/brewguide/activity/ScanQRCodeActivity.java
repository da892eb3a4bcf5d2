package co.priveza.android.brewguide.activity;

import android.view.View;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import co.priveza.android.brewguide.R;

/**
 * The capture screen HomeActivity hands to IntentIntegrator. CaptureActivity does the scanning
 * with the options of the scan intent and returns the code to the caller's onActivityResult;
 * this screen only gives it its own layout with a cancel button.
 */
public class ScanQRCodeActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_scan_qrcode);

        // Cancelling returns RESULT_CANCELED, which the caller ignores.
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }
}
