/*
 * Lets the user pick an identity document type, then moves on to the capture screen once camera
 * permission is held. showDocumentTypePickerOptions stores the choice in documentType and calls
 * checkCameraPermission. If permission is already granted the flow continues at once. Otherwise
 * the answer to the system prompt arrives in onRequestPermissionsResult, which continues only on a
 * grant. GotoNext forwards the four values received from the previous screen together with the
 * chosen type.
 */
package net.meltetro.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import net.meltetro.R;

public class IdDeclarationActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "mIdDeclaration";
    /**
     * Links the permission answer back to this request. Results with any other code are ignored
     * here.
     */
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 100;
    /**
     * Set in the dialog before the permission check, so it still holds the choice when the later
     * permission callback calls GotoNext.
     */
    private String documentType;
    private Toolbar toolbar;
    private Button btnChooseDocumentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_declaration);

        // Views are bound first because the listener and toolbar setup that follow dereference
        // them.
        initUiVariables();
        initViewListener();
        displayUi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnChooseDocumentType:
                Log.d(TAG, "onClick: btnChooseDocumentType");
                showDocumentTypePickerOptions();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
            // An empty result array means the request was interrupted, and it is treated like a
            // denial. A denial is only logged, so the user stays here and can pick a document type
            // again.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult: PackageManager.PERMISSION_DENIED");
            }else {
                Log.d(TAG, "onRequestPermissionsResult: success");
                GotoNext();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /**
     * Returns true only when camera permission is already held. Otherwise it starts the system
     * request and returns false, so the caller must wait for onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION_CODE);
            return false;
        } else {
            return true;
        }
    }

    private void displayUi(){
        showtoolbar();
    }

    private void  initViewListener() {
        btnChooseDocumentType.setOnClickListener(this);
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.toolbar);
        btnChooseDocumentType = findViewById(R.id.btnChooseDocumentType);
    }

    private void showtoolbar(){
        toolbar.setTitle(R.string.create_kyc_action_bar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void  GotoNext() {
        // Copies the extras that KnowYourIdentityActivity puts on the intent it starts this screen
        // with. An extra that is missing is forwarded as null.
        Intent priorIntent = getIntent();
        Intent intent = new Intent(this,IdCaptureActivity.class);

        intent.putExtra("country",priorIntent.getStringExtra("country"));
        intent.putExtra("given_name",priorIntent.getStringExtra("given_name"));
        intent.putExtra("surname",priorIntent.getStringExtra("surname"));
        intent.putExtra("passport_id",priorIntent.getStringExtra("passport_id"));
        intent.putExtra("document_type",documentType);
        startActivity(intent);
    }

    private void showDocumentTypePickerOptions(){
        AlertDialog.Builder builder = new AlertDialog.Builder(IdDeclarationActivity.this);
        builder.setTitle(getString(R.string.id_declare_dialog_bar_title));
        List<String> idTypesList = new ArrayList<>();
        idTypesList.add(getString(R.string.id_declare_dialog_selections_ic));
        idTypesList.add(getString(R.string.id_declare_dialog_selections_passport));
        idTypesList.add(getString(R.string.id_declare_dialog_selections_driver_license));

        // The item index follows the order the labels were added: 0 is IC, 1 is passport, 2 is
        // driver license. Each case stores its code and moves on only if permission is already
        // granted.
        DialogInterface.OnClickListener listener = (dialog, item) -> {
            switch (item) {
                case 0:
                    documentType = "IC";
                    if (checkCameraPermission()){
                        GotoNext();
                    }
                    break;
                case 1:
                    documentType = "PASSPORT";
                    if (checkCameraPermission()){
                        GotoNext();
                    }
                    break;
                case 2:
                    documentType = "DRIVER_LICENSE";
                    if (checkCameraPermission()){
                        GotoNext();
                    }
                    break;
            }
        };
        // setItems takes an array of CharSequence, so the list of labels is converted first. The
        // list order fixes the indexes the listener receives.
        builder.setItems(idTypesList.toArray(new CharSequence[idTypesList.size()]), listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
}
