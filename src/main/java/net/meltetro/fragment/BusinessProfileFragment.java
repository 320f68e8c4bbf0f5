/*
 * Shows and edits the business profile held on the host ManageBusinessProfileActivity: name,
 * website, phone, company size, email, contact URL, info text and a photo. In displayUI, values
 * flow from parentActivity's public fields into the widgets, and updateEditedInfo copies them
 * back. Company size and photo are written to parentActivity as soon as the user picks them. The
 * photo path runs through a choice dialog, a storage permission check, the image cropper and
 * onActivityResult, which stores the result both as a bitmap and as a Base64 string in binval.
 * Only the "owner" role can edit, and saving goes to parentActivity.saveDataToServer.
 */
package net.meltetro.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.meltetro.R;
import net.meltetro.activity.ManageBusinessProfileActivity;
import net.meltetro.util.File.FileHelper;
import net.meltetro.util.General;
import net.meltetro.util.Image.BitmapHelper;

import org.apache.commons.lang3.StringUtils;

public class BusinessProfileFragment extends Fragment {
    //region ---------THIS SECTION DECLARES THE WIDGETS OF THE FRAGMENT---------

    private String tag = this.getClass().getSimpleName();
    private ManageBusinessProfileActivity parentActivity;

    private RelativeLayout rlBusinessImage;
    private ImageView ivBusinessImage;
    private ImageView ivAddIcon;
    private TextView tvBusinessName;
    private EditText etWebsite;
    private EditText etPhoneNumber;
    private RelativeLayout rlSelectCompanySize;
    private TextView tvSelectCompanySize;
    private EditText etBusinessEmail;
    private EditText etContactUsUrl;
    private EditText etBusinessInfo;

    private Button btnSave;

    private BottomSheetDialog bottomSheetDialog;
    private View bottomDialogView;
    private ListView lvCompanySizeView;
    private TextView tvBottomSheetDialogTitle;

    //endregion

    //region ---------THIS SECTION IS FOR THE LIFECYCLE METHODS---------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every field below is read from and written to this activity, so a host of any other type
        // makes this cast throw.
        parentActivity = (ManageBusinessProfileActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUIVariables must run first, as every later step dereferences the widget fields.
        initUIVariables(view);
        initLocalVariables();
        displayUI();
        setupViewListener();
        hideSoftKeyboard();
    }

    //endregion

    //region ---------THIS SECTION IS FOR THE SETUP OF VIEWS---------

    private void initUIVariables(View view) {
        rlBusinessImage = view.findViewById(R.id.rlBusinessImage);
        ivBusinessImage = view.findViewById(R.id.ivBusinessImage);
        ivAddIcon = view.findViewById(R.id.ivAddIcon);

        tvBusinessName = view.findViewById(R.id.tvBusinessName);

        etWebsite = view.findViewById(R.id.etWebsite);

        etPhoneNumber = view.findViewById(R.id.etPhoneNumber);

        rlSelectCompanySize = view.findViewById(R.id.rlSelectCompanySize);
        tvSelectCompanySize = view.findViewById(R.id.tvSelectCompanySize);

        etBusinessEmail = view.findViewById(R.id.etBusinessEmail);

        etContactUsUrl = view.findViewById(R.id.etContactUsUrl);

        etBusinessInfo = view.findViewById(R.id.etBusinessInfo);

        btnSave = view.findViewById(R.id.btnSave);
    }

    private void initLocalVariables() {

    }

    private void displayUI() {

        tvBusinessName.setText(parentActivity.businessName);

        etWebsite.setText(parentActivity.website);

        etPhoneNumber.setText(parentActivity.phoneNumber);

        // A blank or null size leaves the layout's own placeholder text in place instead of an
        // empty label.
        if(StringUtils.isNotBlank(parentActivity.companySize)) {
            tvSelectCompanySize.setText(parentActivity.companySize);
        }

        // The check is on the raw byte array, while the image drawn is businessImageBitmap; these
        // are two separate fields on the activity.
        if(parentActivity.businessImage != null && parentActivity.businessImage.length != 0) {
            ivBusinessImage.setImageBitmap(parentActivity.businessImageBitmap);
            ivAddIcon.setVisibility(View.VISIBLE);
        }

        etBusinessEmail.setText(parentActivity.emailAddr);

        etContactUsUrl.setText(parentActivity.contactUsUrl);

        etBusinessInfo.setText(parentActivity.businessInfo);

        // Non-owners get every input disabled, the add icon hidden and no save button; a disabled
        // layout fires no click, so the photo dialog and company-size sheet cannot open either.
        if(parentActivity.application.getBusinessRole().equals("owner")) {
            rlBusinessImage.setEnabled(true);

            etWebsite.setEnabled(true);
            etPhoneNumber.setEnabled(true);
            rlSelectCompanySize.setEnabled(true);
            etBusinessEmail.setEnabled(true);
            etContactUsUrl.setEnabled(true);
            etBusinessInfo.setEnabled(true);

            btnSave.setVisibility(View.VISIBLE);
        } else {
            ivAddIcon.setVisibility(View.GONE);

            rlBusinessImage.setEnabled(false);

            etWebsite.setEnabled(false);
            etPhoneNumber.setEnabled(false);
            rlSelectCompanySize.setEnabled(false);
            etBusinessEmail.setEnabled(false);
            etContactUsUrl.setEnabled(false);
            etBusinessInfo.setEnabled(false);

            btnSave.setVisibility(View.GONE);
        }

    }

    private void setupViewListener() {
        // The option list depends on binval: an empty string means there is no stored photo.
        rlBusinessImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder changePhotoBuilder = new AlertDialog.Builder(getActivity());
                String[] tuneImageOptions;

                if (parentActivity.binval.equals("")) {
                    tuneImageOptions = new String[]{"Add Photo"};
                } else {
                    tuneImageOptions = new String[]{"Change Photo", "Delete Photo"};
                }

                changePhotoBuilder.setItems(tuneImageOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // with an existing photo the options start at "Change Photo"
                        if (!parentActivity.binval.equals("")) {
                            which += 1;
                        }

                        // After the shift, 0 means add, 1 change and 2 delete. Example: with a
                        // photo, tapping "Delete Photo" gives which 1, shifted to 2, so
                        // goToDeletePhoto runs; without a photo the only item gives 0. Adding and
                        // changing both open the cropper.
                        switch (which) {
                            case 0:
                                goToAddPhoto();
                                break;
                            case 1:
                                goToAddPhoto();
                                break;
                            case 2:
                                goToDeletePhoto();
                                break;
                        }

                        dialog.dismiss();
                    }
                });

                AlertDialog changePhotoDialog = changePhotoBuilder.create();
                changePhotoDialog.show();
            }
        });

        rlSelectCompanySize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet's view, list and dialog are rebuilt on every tap, so nothing carries
                // over between openings.
                bottomDialogView =
                        LayoutInflater
                                .from(getActivity())
                                .inflate(R.layout.bottom_sheet_listview, null);

                lvCompanySizeView =
                        bottomDialogView
                                .findViewById(R.id.listview);

                tvBottomSheetDialogTitle =
                        bottomDialogView
                                .findViewById(R.id.tvBottomSheetDialogTitle);
                tvBottomSheetDialogTitle.setText(getString(R.string.business_profile_btm_sheet_dialog_title_select_company_size));

                final String[] companySizeOptions = {
                        "1 - 50",
                        "51 - 100",
                        "101 - 300",
                        "301 - 500",
                        "501 - 1000"
                };
                CompanySizeAdapter arrayAdapter = new CompanySizeAdapter(getActivity(), companySizeOptions);
                lvCompanySizeView.setAdapter(arrayAdapter);

                lvCompanySizeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen label string itself is stored as the company size, and it
                        // goes to the activity at once rather than through updateEditedInfo.
                        parentActivity.companySize = companySizeOptions[position];
                        tvSelectCompanySize.setText(companySizeOptions[position]);

                        // bottomSheetDialog is assigned below before the sheet is shown, so it is
                        // set by the time any item can be clicked.
                        bottomSheetDialog.dismiss();
                    }
                });

                bottomSheetDialog = new BottomSheetDialog(getActivity());
                bottomSheetDialog.setCancelable(true);
                bottomSheetDialog.setContentView(bottomDialogView);
                bottomSheetDialog.show();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.saveDataToServer();
            }
        });
    }

    /**
     * Uses the activity's shared InputMethodManager to close the keyboard against each of the five
     * text fields' window tokens.
     */
    private void  hideSoftKeyboard() {
        parentActivity.inputMethodManager.hideSoftInputFromWindow(etWebsite.getWindowToken(), 0);
        parentActivity.inputMethodManager.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
        parentActivity.inputMethodManager.hideSoftInputFromWindow(etBusinessEmail.getWindowToken(), 0);
        parentActivity.inputMethodManager.hideSoftInputFromWindow(etContactUsUrl.getWindowToken(), 0);
        parentActivity.inputMethodManager.hideSoftInputFromWindow(etBusinessInfo.getWindowToken(), 0);
    }

    //endregion

    //region ---------THIS SECTION IS FOR THE SETUP OF UPDATING THE EDITED INFO---------

    public void updateEditedInfo() {
        // Company size and photo are not read here because they were already written to the
        // activity when chosen.
        parentActivity.website = etWebsite.getText().toString();
        parentActivity.phoneNumber = etPhoneNumber.getText().toString();
        // Only the email is trimmed; the other values keep any surrounding spaces.
        parentActivity.emailAddr = etBusinessEmail.getText().toString().trim();
        parentActivity.contactUsUrl = etContactUsUrl.getText().toString();
        parentActivity.businessInfo = etBusinessInfo.getText().toString();

        // without image data there is no update type
        if (parentActivity.binval.equals("")) {
            parentActivity.type = "";
        }
    }

    //endregion

    //region ---------THIS SECTION IS FOR THE ADD PHOTO DIALOG---------

    private void goToAddPhoto() {
        // The explanation dialog appears only when both read and write storage permissions are
        // missing; if either one is granted, the cropper opens directly.
        if (ActivityCompat.checkSelfPermission(parentActivity.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(parentActivity.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final Dialog dialog = new Dialog(parentActivity.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_storage_permission_setup_profile);
            dialog.show();

            TextView tvNotNow = dialog.findViewById(R.id.storagePermissionSetupProfileDialogNotNowBtn);
            tvNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView tvContinue = dialog.findViewById(R.id.storagePermissionSetupProfileDialogContinueBtn);
            tvContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Request code 3 is passed with the activity, so the permission result arrives
                    // at the activity, not at this fragment.
                    ActivityCompat.requestPermissions(((Activity) parentActivity.context),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            });
        } else {
            // Opens the cropper with guidelines, a rectangular fixed-ratio frame and no rotation
            // or flipping. It is started from the activity, so its result, under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE, reaches this fragment's onActivityResult only if
            // the activity passes it on.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setFixAspectRatio(true)
                    .setAllowRotation(false)
                    .setAllowFlipping(false)
                    .start(((Activity) parentActivity.context));
        }
    }

    private void goToChangePhoto() {

    }

    //endregion

    //region ---------THIS SECTION IS FOR THE DELETING PHOTO DIALOG---------

    private void goToDeletePhoto() {
        // Only a positive button is set; closing the dialog any other way keeps the photo.
        AlertDialog.Builder deletePhotoBuilder = new AlertDialog.Builder(parentActivity.context);
        deletePhotoBuilder.setTitle(R.string.setup_profile_dialog_title_deleting_business_profile_pic);
        deletePhotoBuilder.setMessage(R.string.setup_profile_dialog_msg_delete_pic_confirmation);

        deletePhotoBuilder.setPositiveButton(R.string.all_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clearing both the bytes and binval makes displayUI skip the image and makes the
                // next photo tap offer only "Add Photo"; businessImageBitmap keeps its old value.
                parentActivity.businessImage = new byte[0];
                parentActivity.binval = "";

                ivBusinessImage.setImageBitmap(null);
                // The camera drawable goes in as background, so the empty slot still shows
                // something once the bitmap is removed.
                ivBusinessImage.setBackgroundResource(R.drawable.camera_white);
                ivAddIcon.setVisibility(View.GONE);
            }
        });
        AlertDialog deletePhotoDialog = deletePhotoBuilder.create();
        deletePhotoDialog.show();
    }

    //endregion

    //region ---------THIS SECTION IS FOR THE ACTIVITY RESULT---------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful crop results are handled; cancelled crops and other request codes leave
        // the current photo untouched.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                try {
                    CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);

                    InputStream inputStream = FileHelper.getInputStreamFromUri(parentActivity.context, cropResult.getUri());
                    try {
                        // The stream is closed in finally even if decoding throws.
                        parentActivity.businessImageBitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                    // Scales the decoded bitmap with BitmapHelper, passing 75, before it is
                    // compressed.
                    parentActivity.businessImageBitmap = BitmapHelper.getResizedBitmap(parentActivity.businessImageBitmap, 75);

                    // Handler() binds to the thread running this callback, so the encoding runs
                    // after onActivityResult returns, on that same thread.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // JPEG quality comes from the application settings; the Base64 text of
                            // these bytes is what binval carries.
                            parentActivity.businessImageBitmap.compress(Bitmap.CompressFormat.JPEG, parentActivity.application.getImageQuality(), stream);
                            byte[] imageBytes = stream.toByteArray();
                            parentActivity.binval = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                            if(imageBytes != null) {
                                // Decoding the compressed bytes back makes the shown image carry
                                // the same JPEG loss as the data in binval; the corners are then
                                // rounded for display only.
                                parentActivity.businessImageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                parentActivity.businessImageBitmap = General.getRoundedCornerBitmap(parentActivity.businessImageBitmap);
                                ivBusinessImage.setImageBitmap(parentActivity.businessImageBitmap);
                            }

                            ivAddIcon.setVisibility(View.VISIBLE);
                        }
                    });
                } catch(Exception e) {
                    // Failures before the post are only printed and binval keeps its previous
                    // value; the posted Runnable runs outside this catch.
                    e.printStackTrace();
                }
            }
        }
    }

    //endregion

    public class CompanySizeAdapter extends BaseAdapter {
        /**
         * Backs the company-size list with a plain array of labels; getItem returns the label and
         * getItemId returns just the position.
         */
        String[] companySizeList;
        Context context;

        public CompanySizeAdapter(Context context, String[] companySizeList) {
            this.context = context;
            this.companySizeList = companySizeList;
        }

        @Override
        public int getCount() {
            return companySizeList.length;
        }

        @Override
        public Object getItem(int position) {
            return companySizeList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row from layout_textview and does not reuse convertView;
            // the list holds five labels.
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View listViewLayout = mInflater.inflate(R.layout.layout_textview, parent,false);

            TextView tvTextView =  listViewLayout.findViewById(R.id.textview);
            tvTextView.setText(companySizeList[position]);

            return listViewLayout;
        }
    }
}
