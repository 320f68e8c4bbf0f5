/*
 * Shows the profile screen. onCreate reads the intent and binds the views, and onResume fills them
 * each time the screen returns to the front. The activity and businessID extras are read once and
 * choose between the employee vCard branch and the user's own profile. Both default to the empty
 * string, so the later equals and split calls never see null.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.vCard;
import net.meltetro.util.General;

/**
 * Shows the signed-in user's profile: photo, name and number. Opened with activity "staff" and a
 * businessID it shows the user's employee profile in that business instead, from the stored
 * employee vCard.
 */
public class ViewProfileActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    /**
     * Cast of the process-wide Application, which supplies the username, nickname, picture,
     * business name and screen density that displayProfile reads.
     */
    private XunApplication application;
    private vCardDBHelper vCardDBHelper;

    /**
     * Stays empty unless the intent carries the extra; only the exact value "staff" selects the
     * employee branch.
     */
    private String activity = "";
    private String businessID = "";

    private Toolbar toolbar;
    private TextView userInitial;
    private ImageView userPhoto;
    private TextView userName;
    private TextView userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        initLocalVariables();
        readIntent(getIntent());
        // The views must be looked up before setupToolbar and onResume use them.
        initUiVariables();
        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayProfile();
    }

    private void initLocalVariables() {
        application = (XunApplication) getApplication();
        vCardDBHelper = new vCardDBHelper(this);
    }

    private void readIntent(Intent intent) {
        // A missing extra keeps the empty default instead of storing null.
        if (intent.getStringExtra("activity") != null) {
            activity = intent.getStringExtra("activity");
        }
        if (intent.getStringExtra("businessID") != null) {
            businessID = intent.getStringExtra("businessID");
        }
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.viewProfileToolbar);
        userInitial = findViewById(R.id.viewProfileUserInitial);
        userPhoto = findViewById(R.id.viewProfileUserPhoto);
        userName = findViewById(R.id.viewProfileUserName);
        userInfo = findViewById(R.id.viewProfileUserInfo);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.view_profile_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The Up arrow is drawn with the back drawable, and pressing it reaches
        // onSupportNavigateUp.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    private void displayProfile() {
        userInfo.setText("+" + application.getUsername());

        // Staff branch: for businessID "b1@x" and username "+6012", the part before the first "@"
        // and the number without its plus give "b1_6012@" followed by the live chat host. A
        // businessID without "@" is used whole.
        if (activity.equals("staff")) {
            // The employee's vCard row is keyed by <business uuid>_<user number>@<live chat host>.
            String employeeJid = businessID.split("@")[0] + "_" + application.getUsername().replace("+", "") + "@" + BuildConfig.live_chat_host;
            // Only the nickname and image path columns are requested, and these are the only ones
            // this screen reads.
            ArrayList<String> fields = new ArrayList<String>() {{
                add("vcard_nickname");
                add("vcard_image_path");
            }};
            // The user_id placeholder is bound to employeeJid, and only the first returned row is
            // used.
            ArrayList<vCard> vCardList = vCardDBHelper.selectvCardTableQuery(fields, "user_id = ?", null, null, "1", new String[]{employeeJid});
            if (!vCardList.isEmpty()) {
                vCard employee = vCardList.get(0);
                userName.setText(employee.getvCardNickname());
                if (employee.getvCardImg() != null) {
                    General.displayEmployeePicture(getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto, General.readImageFile(employee.getvCardImg()));
                } else {
                    // An employee row with no image path falls back to the large employee
                    // drawable, and userInitial is left untouched.
                    userPhoto.setImageResource(R.drawable.employee_large);
                }
            } else {
                // With no stored employee row, the business name stands in for the employee's
                // nickname.
                userName.setText(application.getBusinessName());
                userPhoto.setImageResource(R.drawable.employee_large);
            }
        } else {
            // The user's own name and photo are changed on MainActivity's profile page.
            userName.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class).putExtra("fragment", "View Profile")));
            userName.setText(application.getUserNickName());
            if (application.getDisplayPicture() != null) {
                General.displayPersonalPicture(getApplicationContext(), application.getScreenDensity(), userInitial, userPhoto, application.getDisplayPicture(), application.getUserNickName(), null, null);
            } else {
                userPhoto.setImageResource(R.drawable.view_profile_empty_photo);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just finishes, returning to whichever screen opened this one.
        finish();
        return true;
    }
}
