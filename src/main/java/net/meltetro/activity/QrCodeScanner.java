/*
 * Shows a camera scanner and returns one scanned code to the activity that started it. The camera
 * runs between onResume and onPause, with this activity as the scanner's result handler. A decoded
 * result is handed to a ScanCodeScannerFragment used only for its checking logic. When that check
 * calls back, the activity sets RESULT_OK with the code's fields and finishes. The scanFrom extra
 * decides which fields go back, and a denied camera permission closes the screen.
 */
package net.meltetro.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import net.meltetro.R;
import net.meltetro.fragment.ScanCodeScannerFragment;

public class QrCodeScanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * onRequestPermissionsResult matches this code, so only this camera request can close the
     * screen.
     */
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 100;
    private ZXingScannerView mScannerView;
    private String coinType = "";
    private String scanFrom = "";
    public Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);

        // The permission is only requested here; the setup below goes on without waiting for the
        // user's answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

            // Requesting the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION_CODE);
        }

        // A missing coinType extra keeps the empty default.
        if (getIntent().getStringExtra("coinType") != null) {
            coinType = getIntent().getStringExtra("coinType");
        }

        // scanFrom stays "" unless the extra is present. The value "paymentMethodScan" changes
        // which fields handleResult returns.
        if (getIntent().hasExtra("scanFrom")) {
            scanFrom =  getIntent().getStringExtra("scanFrom");
        }

        mScannerView = findViewById(R.id.zxing_barcode_scanner);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.qr_code_scanner_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    public void onResume() {
        super.onResume();
        // The handler is set on every resume, before the camera starts, so that scans reach
        // handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The fragment is never added to a fragment manager. onAttach is called directly with this
        // activity, and result-only mode is set. The fragment runs its address check and leaves
        // the parsed values in public fields, which the callback reads.
        final ScanCodeScannerFragment cameraFragment = new ScanCodeScannerFragment();
        cameraFragment.onAttach((Context) this);
        cameraFragment.setIsToGetResultOnly(true);
        cameraFragment.setScanFrom(scanFrom);
        cameraFragment.isToGetResultOnlyCallVerifyInternalAddress(rawResult, new ScanCodeScannerFragment.IsToGetResultAPIReturn() {
            @Override
            public void onAPIReturn() {
                Intent returnIntent = new Intent();

                // A payment-method scan returns only the fragment's qrCodeReturn under "QrCode",
                // the key QRRedirectActivity also reads. Any other source returns the wallet id,
                // the external receiver address as "QrCode", the amount, subject and description,
                // with sendType "toAddress".
                if(scanFrom.equals("paymentMethodScan")) {
                    returnIntent.putExtra("QrCode",cameraFragment.qrCodeReturn);
                }else {
                    returnIntent.putExtra("walletID", cameraFragment.wallet_id);
                    returnIntent.putExtra("sendType", "toAddress");
                    returnIntent.putExtra("QrCode", cameraFragment.receiver_external_address);
                    returnIntent.putExtra("coinAmount", cameraFragment.amount);
                    returnIntent.putExtra("subject", cameraFragment.subject);
                    returnIntent.putExtra("description", cameraFragment.description);
                }
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // The preview and camera are stopped before super.onDestroy(). onPause already stops the
        // camera, so this call repeats that step during teardown.
        mScannerView.onFinishTemporaryDetach();
        mScannerView.stopCameraPreview();
        mScannerView.stopCamera();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult gives the caller RESULT_CANCELED. The toolbar's home button
        // also ends up here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checking whether user granted the permission or not.
        if (requestCode == REQUEST_CAMERA_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            // Close the scanner when the camera permission is denied
            finish();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
