/*
 * Shows a vertical RecyclerView of the Integer list passed as "extra_selected_images", using
 * PhotoListAdapter. The header shows the display name, the list size and today's date. A scroll
 * listener switches the header background between an overlay drawable and the app's green,
 * depending on how far the list has scrolled.
 */
package net.meltetro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.util.PhotoListAdapter;
import net.meltetro.util.Utils;

public class PhotoListActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView txtName;
    private TextView txtPhotoDate;
    private TextView txtPhotoCount;

    private XunApplication application;
    private RecyclerView recyclerImages;
    private PhotoListAdapter adapterImages;
    private ArrayList<Integer> photoList;
    private LinearLayout toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photolist);

        application = (XunApplication) getApplication();
        application.setCurrentActivity(this);

        // The extra must be present, since the list size is read in initViews.
        photoList = (ArrayList<Integer>) getIntent().getSerializableExtra("extra_selected_images");
        initViews();
    }

    private void initViews() {

        recyclerImages = findViewById(R.id.recycler_images);
        adapterImages = new PhotoListAdapter(photoList);
        recyclerImages.setAdapter(adapterImages);
        recyclerImages.setLayoutManager(new LinearLayoutManager(this));
        recyclerImages.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Running total of vertical scroll, where positive means scrolled down. For example,
            // scrolling down 30 gives 30, which is over 20 and shows the overlay. Scrolling back
            // up 15 gives 15 and restores the green.
            private int offset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                offset += dy;
                if (offset > 20) {
                    // toolbar is assigned a few lines below. The listener only uses it when a
                    // scroll happens, which is after initViews has returned.
                    toolbar.setBackgroundResource(R.drawable.overlay);
                } else {
                    toolbar.setBackgroundResource(R.color.xun_green);
                }
            }
        });
        toolbar = findViewById(R.id.toolbar);

        txtName = findViewById(R.id.txtName);
        txtName.setText(application.getDisplayName());

        txtPhotoCount = findViewById(R.id.txtPhotoCount);
        // The count is the number of Integers in the passed list.
        txtPhotoCount.setText(String.valueOf(photoList.size()));

        txtPhotoDate = findViewById(R.id.txtPhotoDate);
        txtPhotoDate.setText(Utils.beautifyDate(new Date()));

        findViewById(R.id.back).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
