/*
 * Reads the document details sent by the earlier KYC steps and shows them in a summary line.
 * Submit stays disabled until the camera returns a photo. On submit, submitDocument encodes the
 * photo as Base64 JPEG, packs it with the details and the user's address into one JSON object, and
 * posts it in the background. The reply arrives through the listener callbacks.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.KycSharePreferences;

/**
 * KYC step 3: photograph the chosen identity document. Submitting sends the photo and the details
 * to the backend for review, then keeps the surname and marks the verification as pending.
 */
public class IdCaptureActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    /**
     * This request code lets onActivityResult tell the camera's reply apart from any other result.
     */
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
        // Each missing extra becomes an empty string, so the summary text and the JSON never
        // contain null.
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
        toolbar = findViewById(R.id.idCaptureToolbar);
        tvDocument = findViewById(R.id.idCaptureDocument);
        ivIdPhoto = findViewById(R.id.idCapturePhoto);
        btnCapture = findViewById(R.id.idCaptureTakePhoto);
        btnSubmit = findViewById(R.id.idCaptureSubmit);

        // The formatted resource takes four arguments in this order: document type, full name,
        // document id and country. An empty name gives a single space.
        tvDocument.setText(getString(R.string.id_capture_document, documentType, givenName + " " + surname, passportId, country));
        // Submit starts disabled because submitDocument compresses idPhoto, which is only set
        // after a successful capture.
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
                // If no app can handle the capture intent, the tap does nothing. Without this
                // check, startActivityForResult would throw ActivityNotFoundException.
                if (camera.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(camera, REQUEST_ID_PHOTO);
                }
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitDocument();
            }
        });
    }

    /** Sends the document's photo and details to the backend, which keeps it for review. */
    private void submitDocument() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality 90 is used, and the bytes are then Base64-encoded with DEFAULT flags, which
        // insert a line break every 76 characters.
        idPhoto.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JsonObject photo = new JsonObject();
        photo.addProperty("binval", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
        photo.addProperty("type", "jpeg");
        JsonObject document = new JsonObject();
        // The sender address is formed as username@host, using the host from the build
        // configuration.
        document.addProperty("stream_jid", ((XunApplication) getApplication()).getUsername() + "@" + BuildConfig.host);
        document.addProperty("country", country);
        document.addProperty("given_name", givenName);
        document.addProperty("surname", surname);
        document.addProperty("passport_id", passportId);
        document.addProperty("document_type", documentType);
        document.add("document_photo", photo);

        CurlWebService curlWebService = new CurlWebService(getApplicationContext());
        curlWebService.setUrl("/xun/app/kyc/document/upload");
        curlWebService.setRequestMethod(CurlWebService.RequestMethod.POST);
        curlWebService.setJSONInput(new Gson().toJson(document));
        curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                Log.d(tag, "/xun/app/kyc/document/upload (Message) => " + response.getMessage());
                KycSharePreferences.setKYCSurname(IdCaptureActivity.this, surname);
                KycSharePreferences.setKYCStatus(IdCaptureActivity.this, "PENDING");
                finish();
            }
        });
        curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                // The task error and connection error paths both only show the server message and
                // leave the screen open, so the user can press submit again.
                Toast.makeText(IdCaptureActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                Toast.makeText(IdCaptureActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        // The thread-pool executor lets this upload run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        curlWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or a reply without extras, leaves any earlier photo and the button
        // state as they were.
        if (requestCode == REQUEST_ID_PHOTO && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Without an output location, ACTION_IMAGE_CAPTURE returns a small bitmap under the
            // "data" extra, and that bitmap is what gets uploaded.
            idPhoto = (Bitmap) data.getExtras().get("data");
            ivIdPhoto.setImageBitmap(idPhoto);
            // The button is enabled only when a bitmap actually came back.
            btnSubmit.setEnabled(idPhoto != null);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
