package net.meltetro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.util.KycSharePreferences;

/**
 * KYC step 3: photograph the chosen identity document. Submitting keeps the surname and marks the
 * verification as pending.
 */
public class IdCaptureActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private static final int REQUEST_ID_PHOTO = 1;

    private String country = "";
    private String givenName = "";
    private String surname = "";
    private String passportId = "";
    private String documentType = "";
    private Bitmap idPhoto;

    private Toolbar toolbar;
    private TextView tvDocument;
    private ImageView ivIdPhoto;
    private Button btnCapture, btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_capture);

        readIntent(getIntent());
        initUiVariables();
        setupToolbar();
        initViewListener();
    }

    private void readIntent(Intent intent) {
        country = nonNull(intent.getStringExtra("country"));
        givenName = nonNull(intent.getStringExtra("given_name"));
        surname = nonNull(intent.getStringExtra("surname"));
        passportId = nonNull(intent.getStringExtra("passport_id"));
        documentType = nonNull(intent.getStringExtra("document_type"));
        Log.d(tag, "readIntent: country->" + country + " document_type->" + documentType);
    }

    private String nonNull(String value) {
        return value == null ? "" : value;
    }

    private void initUiVariables() {
        toolbar = (Toolbar) findViewById(R.id.idCaptureToolbar);
        tvDocument = (TextView) findViewById(R.id.idCaptureDocument);
        ivIdPhoto = (ImageView) findViewById(R.id.idCapturePhoto);
        btnCapture = (Button) findViewById(R.id.idCaptureTakePhoto);
        btnSubmit = (Button) findViewById(R.id.idCaptureSubmit);

        tvDocument.setText(getString(R.string.id_capture_document, documentType, givenName + " " + surname, passportId, country));
        btnSubmit.setEnabled(false);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.id_capture_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void initViewListener() {
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (camera.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(camera, REQUEST_ID_PHOTO);
                }
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KycSharePreferences.setKYCSurname(IdCaptureActivity.this, surname);
                KycSharePreferences.setKYCStatus(IdCaptureActivity.this, "PENDING");
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ID_PHOTO && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            idPhoto = (Bitmap) data.getExtras().get("data");
            ivIdPhoto.setImageBitmap(idPhoto);
            btnSubmit.setEnabled(idPhoto != null);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
