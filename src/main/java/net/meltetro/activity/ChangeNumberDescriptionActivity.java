package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import net.meltetro.R;

/**
 * Explains what changing the phone number does before the user goes on to enter the numbers.
 */
public class ChangeNumberDescriptionActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    private Toolbar toolbar;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number_description);

        toolbar = findViewById(R.id.changeNumberDescriptionToolbar);
        btnNext = findViewById(R.id.changeNumberDescriptionNext);

        toolbar.setTitle(R.string.change_number_description_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ChangeNumberDescriptionActivity.this, ChangeNumberActivity.class));
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
