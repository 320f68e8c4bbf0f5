/*
 * Shows the host ManageBusinessProfileActivity's businessInfo text in one field and lets only an
 * owner edit and save it. The fragment keeps no data of its own: displayUI reads
 * parentActivity.businessInfo when the view is created, updateEditedInfo writes the field's text
 * back, and saving goes to parentActivity.saveDataToServer. onCreate must have cast the activity
 * before onViewCreated runs, since every later step goes through parentActivity.
 */
package net.meltetro.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.meltetro.R;
import net.meltetro.activity.ManageBusinessProfileActivity;

public class BusinessInfoFragment extends Fragment {

    //region ---------THIS SECTION DECLARES THE WIDGETS OF THE FRAGMENT---------

    private String tag = this.getClass().getSimpleName();
    private ManageBusinessProfileActivity parentActivity;

    private EditText etBusinessInfo;

    private Button btnSave;

    //endregion

    //region ---------THIS SECTION IS FOR THE LIFECYCLE METHODS---------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException under any other host activity, because all shared
        // profile fields live on that activity.
        parentActivity = (ManageBusinessProfileActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the widgets must be looked up before displayUI and setupViewListener
        // touch them.
        initUIVariables(view);
        initLocalVariables();
        displayUI();
        setupViewListener();
    }

    //endregion

    //region ---------THIS SECTION IS FOR THE SETUP OF VIEWS---------

    private void initUIVariables(View view) {
        etBusinessInfo = view.findViewById(R.id.etBusinessInfo);

        btnSave = view.findViewById(R.id.btnSave);
    }

    private void initLocalVariables() {

    }

    private void displayUI() {

        etBusinessInfo.setText(parentActivity.businessInfo);

        // Any role other than "owner" gets a read-only field and no save button.
        if(parentActivity.application.getBusinessRole().equals("owner")) {
            etBusinessInfo.setEnabled(true);
            btnSave.setVisibility(View.VISIBLE);
        } else {
            etBusinessInfo.setEnabled(false);
            btnSave.setVisibility(View.GONE);
        }

    }

    private void setupViewListener() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.saveDataToServer();
            }
        });
    }

    private void  hideSoftKeyboard() {
        parentActivity.inputMethodManager.hideSoftInputFromWindow(etBusinessInfo.getWindowToken(), 0);
    }

    //endregion

    //region ---------THIS SECTION IS FOR THE SETUP OF UPDATING THE EDITED INFO---------

    public void updateEditedInfo() {
        // Edits reach the shared field only through this copy; typing alone does not change
        // parentActivity.businessInfo.
        parentActivity.businessInfo = etBusinessInfo.getText().toString();
    }

    //endregion

}
