/*
 * Shows a list of blocked contacts, each with a picture, a name and a phone number formatted in
 * international style, and lets the user start an unblock. Tapping a row asks the
 * UnblockDialogInterface for an "unblock" dialog, while a long press leads to a context menu whose
 * item sends an unblock request to the server. Both listeners first store the contact's number,
 * name and list position in adapter fields, which the menu title, the request body and the
 * web-service callbacks later read. When the server reports success, or error code -100, the
 * contact is deleted from BlockedUserDBHelper and removed from BlockedListActivity's list, and the
 * loading dialog is closed.
 */
package net.meltetro.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import net.meltetro.activity.BlockedListActivity;
import net.meltetro.helper.BlockedUserDBHelper;
import net.meltetro.interfaces.UnblockDialogInterface;
import net.meltetro.model.Contact;
import net.meltetro.model.CurlResponse;

public class BlockedListRecyclerAdapter extends RecyclerView.Adapter<BlockedListRecyclerAdapter.ViewHolder> {

    private Context myActivity;
    private ArrayList<Contact> blockedList;
    private UnblockDialogInterface unblockDialogInterface;


    /**
     * Assigned in onCreateViewHolder, so it stays null until the first view holder is created;
     * onBindViewHolder and callWebService both depend on it.
     */
    private XunApplication application;
    /**
     * These three fields hold the row most recently tapped or long-pressed, and are shared by the
     * menu item and the web-service callbacks that run later.
     */
    private String phoneNum = "";
    private String name = "";
    private String tag = getClass().getSimpleName();
    private int contactPosition = 0; //to get the position of item in List that is being unblocked


    public BlockedListRecyclerAdapter(ArrayList<Contact> blockedList, Context myActivity,UnblockDialogInterface unblockDialogInterface) {
        this.blockedList = blockedList;
        this.myActivity = myActivity;
        this.unblockDialogInterface = unblockDialogInterface;
    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_blocked_list,parent,false);
        // Binding and the web-service call both read this field, so it must be set before any row
        // is bound.
        application = (XunApplication) parent.getContext().getApplicationContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Contact blockedUser = blockedList.get(position);

        General.displayPersonalPicture(application.getBaseContext(), application.getScreenDensity(),holder.blockedImageLabel,holder.blockedImage, General.readImageFile(blockedUser.getPath()), blockedUser.getName(), application.getDefaultColor(),null);


        String contactNumber = blockedUser.getContactNumber();
        // The app's country code is the default region, so a number with no leading + is read as a
        // local number of that country; a parse failure keeps the raw stored string.
        PhoneNumberUtil numberFormat = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber number = numberFormat.parse(contactNumber, application.getCountryCode().toUpperCase());
            contactNumber = numberFormat.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {

            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        holder.blockedName.setText(blockedUser.getName());
        holder.blockedMobile.setText(contactNumber);
        // Clears any text left over from a recycled view.
        holder.contactType.setText("");

        holder.blockedImageLabel.setText("");

        holder.linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                phoneNum = blockedUser.getContactNumber();
                name = blockedUser.getName();
                contactPosition = position;
                // Returning false leaves the long press unconsumed, so Android goes on to build
                // the context menu, whose listener is registered on the item view.
                return false;
            }
        });

        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNum = blockedUser.getContactNumber();
                name = blockedUser.getName();
                contactPosition = position;
                String title = "";
                // A contact with no name gets its phone number as the dialog title.
                if(blockedList.get(position).getName()!= null) {
                    title = blockedList.get(position).getName();
                }
                else {
                    title = blockedList.get(position).getContactNumber();
                }

                unblockDialogInterface.showDialog("unblock",blockedList.get(position).getContactNumber(),title);
            }
        });
    }


    /**
     * Holds the row's views and builds the context menu whose single item sends the unblock
     * request for the contact stored by the last long press.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, View.OnClickListener, MenuItem.OnMenuItemClickListener {

        ImageView blockedImage;
        TextView blockedImageLabel;
        TextView blockedName;
        TextView blockedMobile;
        TextView contactType;
        LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            blockedImage = itemView.findViewById(R.id.blockedContactImage);
            blockedImageLabel = itemView.findViewById(R.id.blockedContactImageLabel);
            blockedName = itemView.findViewById(R.id.blockedName);
            blockedMobile = itemView.findViewById(R.id.blockedMobile);
            contactType = itemView.findViewById(R.id.contactType);
            linearLayout = itemView.findViewById(R.id.list);

            // Registering on the whole item view lets a long press anywhere in the row open the
            // menu.
            itemView.setOnCreateContextMenuListener(this);

        }

        @Override
        public void onClick(View v) {

        }


        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Item id 1 is the value matched in onMenuItemClick, and the title uses the name
            // stored by the preceding long press.
            MenuItem unblock = menu.add(Menu.NONE,1,0,"Unblock " + name);
            unblock.setOnMenuItemClickListener(this);

        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case 1:
                    // The body carries the signed-in user's number as "mobile" and the stored
                    // contact number as "block_mobile".
                    JsonObject unblockObject = new JsonObject();
                    unblockObject.addProperty("mobile",application.getUsername());
                    unblockObject.addProperty("block_mobile", phoneNum);

                    Gson gson = new Gson();
                    callWebService("/xun/user/unblock", CurlWebService.RequestMethod.POST, gson.toJson(unblockObject),null);
                    // The loading dialog opens once the request has started; every listener set in
                    // callWebService asks for "close loading", so it is always closed.
                    unblockDialogInterface.showDialog("loading",null,null);
                    break;
            }
            return true;
        }
    }


    /**
     * Builds a CurlWebService request for the given path, method and JSON body, attaches listeners
     * for completion, server error and connection error, and starts it; the bundle argument is not
     * used.
     */
    public void callWebService(String url, CurlWebService.RequestMethod rm, String jsonString, Bundle bundle) {

        Log.i(tag, "callWebservice() at Adapter");

        CurlWebService cws = new CurlWebService(application.getApplicationContext());
        cws.setUrl(url);
        cws.setRequestMethod(rm);
        cws.setJSONInput(jsonString);
        cws.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
            @Override
            public void onTaskCompleted(CurlResponse curlResponse) {


                // Completion clears the local record first, then drops the stored position from
                // the activity's list and refreshes the adapter and visibility, so the screen
                // matches the database.
                BlockedUserDBHelper blockedUserDBHelper = new BlockedUserDBHelper(application);
                blockedUserDBHelper.deleteBlockedUserQuery(phoneNum);


                ((BlockedListActivity) myActivity).blockedContacts.remove(contactPosition);
                ((BlockedListActivity) myActivity).blockedListAdapter.notifyDataSetChanged();
                ((BlockedListActivity) myActivity).setVisibility();
                unblockDialogInterface.showDialog("close loading",null,null);



            }
        });
        cws.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
            @Override
            public void onTaskError(CurlResponse curlResponse) {
                // Only errorCode -100 (the number is not blocked on the server) takes the same
                // steps as completion; any other error leaves the local record and list unchanged.
                if (!"-100".equals(curlResponse.getErrorCode())) {
                    unblockDialogInterface.showDialog("close loading",null,null);
                    return;
                }
                BlockedUserDBHelper blockedUserDBHelper = new BlockedUserDBHelper(application);
                blockedUserDBHelper.deleteBlockedUserQuery(phoneNum);


                ((BlockedListActivity)myActivity).blockedContacts.remove(contactPosition);
                ((BlockedListActivity)myActivity).blockedListAdapter.notifyDataSetChanged();
                ((BlockedListActivity)myActivity).setVisibility();
                unblockDialogInterface.showDialog("close loading",null,null);

            }
        });
        cws.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
            @Override
            public void onConnectionError(CurlResponse curlResponse) {
                // A connection failure leaves both the database and the list unchanged and only
                // informs the user.
                unblockDialogInterface.showDialog("no connection",null,null);
                unblockDialogInterface.showDialog("close loading",null,null);
            }
        });
        // The thread-pool executor lets this request run alongside other AsyncTasks rather than
        // wait in the default serial queue.
        cws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        return blockedList.size();
    }


}
