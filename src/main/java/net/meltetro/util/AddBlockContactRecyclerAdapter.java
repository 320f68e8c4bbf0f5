/*
 * Lists contacts in a RecyclerView with a picture and a phone number reformatted to international
 * form. Tapping a row whose number is not already in the local blocked table shows a loading
 * dialog and POSTs a block request. On success, or on server error code -100, the number is stored
 * locally, the blocked list opens and the host activity finishes. The click handler and
 * callWebService share currentPosition, so the handler must set it before the request is built.
 * The application and DB helper fields are only assigned once a holder has been created and bound.
 */
package net.meltetro.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.AddBlockContactActivity;
import net.meltetro.activity.BlockedListActivity;
import net.meltetro.helper.BlockedUserDBHelper;
import net.meltetro.interfaces.showDialogInterface;
import net.meltetro.model.BlockedUser;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;

public class AddBlockContactRecyclerAdapter extends RecyclerView.Adapter<AddBlockContactRecyclerAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's list and this adapter see the same contacts.
     */
    private ArrayList<Contact> contactList;
    /**
     * Index of the most recently tapped row; callWebService reads it to pick which contact to
     * block.
     */
    private int currentPosition = 0;
    /**
     * Must be an AddBlockContactActivity, because the completion handlers cast it in order to
     * finish it.
     */
    private Context myActivity;
    private BlockedUserDBHelper blockedUserDBHelper;
    /**
     * A single instance is reused for every insert; only its number and timestamp are overwritten
     * each time.
     */
    private BlockedUser blockedUser = new BlockedUser();
    /**
     * Assigned in onCreateViewHolder; binding, isBlocked and callWebService all dereference it.
     */
    private XunApplication application;
    /**
     * Receives plain string commands: "show loading", "dismiss loading" and "no connection".
     */
    private showDialogInterface showDialogInterface;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView contactName;
        TextView contactNumber;
        TextView contactImageLabel;
        ImageView contactImage;
        TextView contactType;
        LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            contactImageLabel = itemView.findViewById(R.id.contactImageLabel);
            contactName = itemView.findViewById(R.id.contactName);
            contactNumber = itemView.findViewById(R.id.contactPhoneNumber);
            contactType = itemView.findViewById(R.id.contactType);
            contactImage = itemView.findViewById(R.id.contactImage);
            linearLayout = itemView.findViewById(R.id.list);
        }
    }

    public AddBlockContactRecyclerAdapter(ArrayList<Contact> contactList, Context c, showDialogInterface mshowDialogInterface) {
        this.contactList = contactList;
        this.myActivity = c;
        this.showDialogInterface = mshowDialogInterface;
    }

    @Override
    public AddBlockContactRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_add_block_contact_recycler, parent, false);
        // The application is captured here rather than in the constructor, so it is only available
        // after the first holder is created.
        application = (XunApplication) parent.getContext().getApplicationContext();
        AddBlockContactRecyclerAdapter.ViewHolder viewHolder = new AddBlockContactRecyclerAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ArrayList<String> users = new ArrayList<>();
        // The raw stored number is shown unchanged if parsing fails, because the catch leaves
        // formattedPhoneNo as it was.
        String formattedPhoneNo = contactList.get(position).getContactNumber();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The user's country code, uppercased, is the default region, so a national number
            // gains its country calling code in the international format.
            PhoneNumber numberProto = phoneUtil.parse(formattedPhoneNo, application.getCountryCode().toUpperCase());
            formattedPhoneNo = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        // A fresh helper replaces the field on every bind; isBlocked and the request callbacks use
        // whichever helper was bound last.
        blockedUserDBHelper = new BlockedUserDBHelper(application);

        General.displayPersonalPicture(application, application.getScreenDensity(),
                holder.contactImageLabel, holder.contactImage,
                General.readImageFile(contactList.get(position).getPath()),
                contactList.get(position).getName(), application.getDefaultColor(), null);

        // The type and image-label text are cleared after the picture call, so neither shows text
        // on these rows.
        holder.contactType.setText("");
        holder.contactName.setText(contactList.get(position).getName());
        holder.contactNumber.setText(formattedPhoneNo);
        holder.contactImageLabel.setText("");

        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value bound to this row, so currentPosition points at the row
                // that was actually tapped.
                currentPosition = position;
                // Taps are ignored for numbers already in the local table and for the "Already
                // Blocked" placeholder, so no request is sent for them.
                if (isBlocked(contactList.get(currentPosition).getContactNumber()) || contactList.get(currentPosition).getContactNumber().equals("Already Blocked")) {
                    // Do nothing
                } else {
                    showDialogInterface.showDialog("show loading");
                    JsonObject json = new JsonObject();

                    // The body pairs the app user's username as "mobile" with the contact's raw,
                    // unformatted number as "block_mobile".
                    json.addProperty("mobile", application.getUsername());

                    json.addProperty("block_mobile", contactList.get(currentPosition).getContactNumber());
                    Gson gson = new Gson();
                    callWebService("/xun/user/block", CurlWebService.RequestMethod.POST, gson.toJson(json), null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Builds a WHERE clause on blocked_number and returns true when at least one row matches.
     */
    public boolean isBlocked(String contactNumber) {
        ArrayList<String> columnNames = new ArrayList<>();
        ArrayList<String> selectionArgs = new ArrayList<>();
        columnNames.add("blocked_number");
        // Quotes are doubled so the number stays inside the SQL string literal
        String sql = "blocked_number ='" + (contactNumber == null ? null : contactNumber.replace("'", "''")) + "'";
        ArrayList<BlockedUser> data = blockedUserDBHelper.selectBlockedUserTableQuery(columnNames, sql, null, null, null);
        if (data.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void callWebService(String callurl, CurlWebService.RequestMethod requestMethod, String jsonInput, Bundle bulk) {
        // The contact is fixed when the request is built, so a later tap that moves
        // currentPosition does not change which number gets stored.
        final Contact contact = contactList.get(currentPosition);
        CurlWebService mWebService = new CurlWebService(application.getApplicationContext());
        mWebService.setUrl(callurl);
        mWebService.setRequestMethod(requestMethod);
        mWebService.setJSONInput(jsonInput);

        mWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse response) {
                // The check is repeated before inserting, so a number that was stored in the
                // meantime gets no second row. Only this branch opens the blocked list, finishes
                // the host and dismisses the dialog.
                if (!isBlocked(contact.getContactNumber()) && !contact.getContactNumber().equals("Already Blocked")) {
                    blockedUser.setBlockedContactNumber(contact.getContactNumber());
                    blockedUser.setBlockedTimestamp(System.currentTimeMillis());
                    blockedUserDBHelper.addNewBlockedUser(blockedUser);
                    myActivity.startActivity(new Intent(myActivity, BlockedListActivity.class));
                    ((AddBlockContactActivity) myActivity).finish();
                    showDialogInterface.showDialog("dismiss loading");
                }
            }
        });

        mWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse response) {
                // Only errorCode -100 (the number is already blocked on the server) is handled the
                // same way as success; any other error records nothing locally.
                if (!"-100".equals(response.getErrorCode())) {
                    showDialogInterface.showDialog("dismiss loading");
                    return;
                }
                // Once past the -100 check, this path matches the success handler: store the
                // number, open the blocked list, finish the host and dismiss loading.
                if (!isBlocked(contact.getContactNumber()) && !contact.getContactNumber().equals("Already Blocked")) {
                    blockedUser.setBlockedContactNumber(contact.getContactNumber());
                    blockedUser.setBlockedTimestamp(System.currentTimeMillis());
                    blockedUserDBHelper.addNewBlockedUser(blockedUser);
                    myActivity.startActivity(new Intent(myActivity, BlockedListActivity.class));
                    ((AddBlockContactActivity) myActivity).finish();
                    showDialogInterface.showDialog("dismiss loading");
                }
            }
        });

        mWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse response) {
                // Nothing is stored on a connection failure; the user is told there is no
                // connection and the loading dialog is closed.
                showDialogInterface.showDialog("no connection");
                showDialogInterface.showDialog("dismiss loading");
            }
        });

        // Runs on AsyncTask's shared thread pool rather than its default serial executor.
        mWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
