package net.meltetro.activity;

import android.database.DatabaseUtils;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.Date;
import net.meltetro.XunApplication;
import net.meltetro.fragment.BusinessDepartmentChatroomListFragment;
import net.meltetro.fragment.BusinessDetailFragment;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.fragment.ContactProfileFragment;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;

/**
 * Holds the UI-thread refresh routines that reload business, chat inbox, chatroom and
 * contact data after a server update, and the routine that pushes the local contact
 * list to the server.
 */
public class MainActivity extends AppCompatActivity
        implements
        View.OnClickListener {

    private XunApplication application;
    
    private ImageView userPhoto;
    private TextView userInitial;
    private String currentViewFragment = "";
    
    public void afterUpdateBusiness() {
        // Nothing is posted once the activity is finishing. The refresh runs on the UI thread
        // because it touches views, so this method may be called from a background thread.
        if (!isFinishing()) runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fragmentManager;
                BusinessDetailFragment businessDetailFragment;
                Date date;

                fragmentManager = getSupportFragmentManager();
                // findFragmentByTag returns null when no fragment is added under this tag. Each
                // block below checks for that on its own, so any mix of open screens gets
                // refreshed.
                businessDetailFragment = (BusinessDetailFragment) fragmentManager.findFragmentByTag("Business Detail");

                if (businessDetailFragment != null) {
                    ArrayList<ArrayList> results;
                    // Both the username and the uuid go through quote so a quote character inside
                    // them cannot end the string literal early.
                    String selectSQL = "SELECT id, business_user_uuid, business_name, business_image_path," +
                            "business_email, business_website, " +
                            "business_address_1, business_address_2, business_city, " +
                            "business_state, business_postal, business_country, " +
                            "business_info, business_verified, " +
                            "business_status, business_company_size, " +
                            "business_created_date, business_followed, business_block " +
                            "FROM business WHERE business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(businessDetailFragment.uuid);
                    // Row cells follow the SELECT column order, so 2 is the name, 3 the image path
                    // and 13 the verified flag. Only the first row is used. Only the image path
                    // cell is null-checked, so every other cell read below must be non-null.
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    // When no row matches, the fragment keeps its previous fields and views
                    // unchanged.
                    if (!results.isEmpty()) {
                        businessDetailFragment.name = results.get(0).get(2).toString();

                        if (results.get(0).get(3) != null) {
                            if (!results.get(0).get(3).toString().equals("")) {
                                businessDetailFragment.image = General.readImageFile(results.get(0).get(3).toString());
                            } else {
                                businessDetailFragment.image = null;
                            }
                        } else {
                            businessDetailFragment.image = null;
                        }

                        businessDetailFragment.email = results.get(0).get(4).toString();
                        businessDetailFragment.website = results.get(0).get(5).toString();
                        businessDetailFragment.address1 = results.get(0).get(6).toString();
                        businessDetailFragment.address2 = results.get(0).get(7).toString();
                        businessDetailFragment.city = results.get(0).get(8).toString();
                        businessDetailFragment.state = results.get(0).get(9).toString();
                        businessDetailFragment.postal = results.get(0).get(10).toString();
                        businessDetailFragment.country = results.get(0).get(11).toString();
                        businessDetailFragment.info = results.get(0).get(12).toString();

                        // Only the exact text "1" counts as verified; "0", "true" or anything else
                        // gives false.
                        if (results.get(0).get(13).toString().equals("1")) {
                            businessDetailFragment.verified = true;
                        } else {
                            businessDetailFragment.verified = false;
                        }
                        // The status column must hold integer text, or Integer.valueOf throws
                        // NumberFormatException and the rest of this refresh is skipped.
                        businessDetailFragment.status = Integer.valueOf(results.get(0).get(14).toString());
                        businessDetailFragment.companySize = results.get(0).get(15).toString();

                        date = new Date();
                        if (!results.get(0).get(16).toString().equals("0")) {
                            // business_created_date is stored in seconds, and Date needs
                            // milliseconds. For example, 1500000000 becomes 1500000000000. A
                            // stored "0" skips this step, so createdDate stays at the current
                            // time. Any text that is not a number throws NumberFormatException.
                            date.setTime(Long.valueOf(results.get(0).get(16).toString()) * 1000);
                        }
                        businessDetailFragment.createdDate = date;

                        if (results.get(0).get(17).toString().equals("1")) {
                            businessDetailFragment.followed = true;
                        } else {
                            businessDetailFragment.followed = false;
                        }

                        //Load business image
                        Picasso.with(getApplicationContext()).cancelRequest(businessDetailFragment.businessPhoto);
                        // The pending Picasso load into businessPhoto is cancelled just before
                        // this call. Without that, an older request could finish later and replace
                        // what is drawn here.
                        General.displayBusinessDepartment(
                                getApplicationContext(),
                                application.getScreenDensity(),
                                businessDetailFragment.businessInitial,
                                businessDetailFragment.businessPhoto,
                                null,
                                businessDetailFragment.name,
                                null);
                        businessDetailFragment.businessName.setText(businessDetailFragment.name);
                        // GONE rather than INVISIBLE, so the row takes no space for unverified
                        // businesses.
                        if (businessDetailFragment.verified) {
                            businessDetailFragment.verifiedColumn.setVisibility(View.VISIBLE);
                        } else {
                            businessDetailFragment.verifiedColumn.setVisibility(View.GONE);
                        }

                        if (businessDetailFragment.country != null && !businessDetailFragment.country.equals("")) {
                            businessDetailFragment.businessCountryRow.setVisibility(View.VISIBLE);
                            businessDetailFragment.businessCountry.setText("");
                        } else {
                            businessDetailFragment.businessCountryRow.setVisibility(View.VISIBLE);
                            businessDetailFragment.businessCountry.setText("");
                        }

                        businessDetailFragment.businessInfo.setText(businessDetailFragment.info);
                        businessDetailFragment.businessWebsite.setText(businessDetailFragment.website);
                    }
                }

                // Get chat inbox fragment
                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

                if (chatInboxFragment != null) {
                    ArrayList<ArrayList> results;

                    // This query matches the first one except that business_block is dropped.
                    // Indexes 0 to 17 therefore mean the same columns, and the parsing below
                    // mirrors the Business Detail block.
                    String selectSQL = "SELECT id, business_user_uuid, business_name, " +
                            "business_image_path,business_email, business_website, " +
                            "business_address_1, business_address_2, business_city, " +
                            "business_state, business_postal, business_country, " +
                            "business_info, business_verified, " +
                            "business_status, business_company_size, business_created_date, business_followed " +
                            "FROM business WHERE business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(chatInboxFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        chatInboxFragment.name = results.get(0).get(2).toString();
                        if (results.get(0).get(3) != null) {
                            if (!results.get(0).get(3).toString().equals("")) {
                                chatInboxFragment.image = General.readImageFile(results.get(0).get(3).toString());
                            } else {
                                chatInboxFragment.image = null;
                            }
                        } else {
                            chatInboxFragment.image = null;
                        }
                        chatInboxFragment.email = results.get(0).get(4).toString();
                        chatInboxFragment.website = results.get(0).get(5).toString();
                        chatInboxFragment.address1 = results.get(0).get(6).toString();
                        chatInboxFragment.address2 = results.get(0).get(7).toString();
                        chatInboxFragment.city = results.get(0).get(8).toString();
                        chatInboxFragment.state = results.get(0).get(9).toString();
                        chatInboxFragment.postal = results.get(0).get(10).toString();
                        chatInboxFragment.country = results.get(0).get(11).toString();
                        chatInboxFragment.info = results.get(0).get(12).toString();

                        if (results.get(0).get(13).toString().equals("1")) {
                            chatInboxFragment.verified = true;
                        } else {
                            chatInboxFragment.verified = false;
                        }
                        chatInboxFragment.status = Integer.valueOf(results.get(0).get(14).toString());
                        chatInboxFragment.companySize = results.get(0).get(15).toString();

                        // Same rule as above: the stored value is in seconds and is scaled by
                        // 1000, and "0" keeps the current time.
                        date = new Date();
                        if (!results.get(0).get(16).toString().equals("0")) {
                            date.setTime(Long.valueOf(results.get(0).get(16).toString()) * 1000);
                        }
                        chatInboxFragment.createdDate = date;

                        if (results.get(0).get(17).toString().equals("1")) {
                            chatInboxFragment.followed = true;
                        } else {
                            chatInboxFragment.followed = false;
                        }

                        // Display business contact name info
                        if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                            // Only the fields are refreshed when the inbox is not the visible
                            // view. The header is redrawn only when the app reports Chat Inbox as
                            // the current view.
                            displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image,
                                    chatInboxFragment.defaultColor,
                                    chatInboxFragment.departmentName,
                                    chatInboxFragment.chatroomType,
                                    chatInboxFragment.selectionAction);
                        }
                    }
                }

                // Get business department chatroom list fragment
                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager()
                        .findFragmentByTag("Business Department Chatroom List");

                if (businessDepartmentChatroomListFragment != null) {
                    ArrayList<ArrayList> results;

                    String selectSQL = "SELECT id, business_user_uuid, business_name, business_image_path, " +
                            "business_email, business_website, " +
                            "business_address_1, business_address_2, business_city, " +
                            "business_state, business_postal, business_country, " +
                            "business_info, business_verified, " +
                            "business_status, business_company_size, business_created_date, business_followed " +
                            "FROM business WHERE business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(businessDepartmentChatroomListFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        businessDepartmentChatroomListFragment.name = results.get(0).get(2).toString();
                        if (results.get(0).get(3) != null) {
                            if (!results.get(0).get(3).toString().equals("")) {
                                businessDepartmentChatroomListFragment.image = General.readImageFile(results.get(0).get(3).toString());
                            } else {
                                businessDepartmentChatroomListFragment.image = null;
                            }
                        } else {
                            businessDepartmentChatroomListFragment.image = null;
                        }
                        businessDepartmentChatroomListFragment.email = results.get(0).get(4).toString();
                        businessDepartmentChatroomListFragment.website = results.get(0).get(5).toString();
                        businessDepartmentChatroomListFragment.address1 = results.get(0).get(6).toString();
                        businessDepartmentChatroomListFragment.address2 = results.get(0).get(7).toString();
                        businessDepartmentChatroomListFragment.city = results.get(0).get(8).toString();
                        businessDepartmentChatroomListFragment.state = results.get(0).get(9).toString();
                        businessDepartmentChatroomListFragment.postal = results.get(0).get(10).toString();
                        businessDepartmentChatroomListFragment.country = results.get(0).get(11).toString();
                        businessDepartmentChatroomListFragment.info = results.get(0).get(12).toString();

                        if (results.get(0).get(13).toString().equals("1")) {
                            businessDepartmentChatroomListFragment.verified = true;
                        } else {
                            businessDepartmentChatroomListFragment.verified = false;
                        }
                        businessDepartmentChatroomListFragment.status = Integer.valueOf(results.get(0).get(14).toString());
                        businessDepartmentChatroomListFragment.companySize = results.get(0).get(15).toString();

                        date = new Date();
                        if (!results.get(0).get(16).toString().equals("0")) {
                            date.setTime(Long.valueOf(results.get(0).get(16).toString()) * 1000);
                        }
                        businessDepartmentChatroomListFragment.createdDate = date;

                        if (results.get(0).get(17).toString().equals("1")) {
                            businessDepartmentChatroomListFragment.followed = true;
                        } else {
                            businessDepartmentChatroomListFragment.followed = false;
                        }

                        // When the business is not followed, the follow row is shown and the
                        // chatroom list is emptied. notifyDataSetChanged must come after clear so
                        // the list view stops showing the removed items.
                        if (businessDepartmentChatroomListFragment.followed == false) {
                            businessDepartmentChatroomListFragment.xunFollowBusinessRow.setVisibility(View.VISIBLE);
                            businessDepartmentChatroomListFragment.chatroomListItems.clear();
                            businessDepartmentChatroomListFragment.adapter.notifyDataSetChanged();
                        } else {
                            // Load chatroom list
                            businessDepartmentChatroomListFragment.loadChatroomList();
                        }
                    }
                }

                // Get chatroomListFragment fragment
                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                if (chatroomListFragment != null) {
                    // The chatroom list is reloaded whenever that fragment exists; no database
                    // check happens here.
                    chatroomListFragment.loadChatroomList();
                }
            }
        });
    }

    /**
     * Refreshes every open screen that shows a business or chatroom image. chatroomId is only
     * passed on to the chatroom list; the other fragments look up their own uuid or chatroomID. It
     * is final so the anonymous Runnable can capture it.
     */
    public void afterUpdateChatroomImage(final String chatroomId) {
        if (!isFinishing()) runOnUiThread(new Runnable() {
            public void run() {
                // Get business detail fragment
                BusinessDetailFragment businessDetailFragment = (BusinessDetailFragment) getSupportFragmentManager()
                        .findFragmentByTag("Business Detail");

                if (businessDetailFragment != null) {
                    ArrayList<ArrayList> results;
                    // This narrower query returns only id, name and image path, so the indexes
                    // here are 1 and 2. They are not the 2 and 3 used in afterUpdateBusiness.
                    String selectSQL = "SELECT id, business_name, business_image_path FROM business WHERE " +
                            "business_user_belong_id = " + quote(application.getUsername()) + " AND " +
                            "business_uuid = " + quote(businessDetailFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        businessDetailFragment.name = results.get(0).get(1).toString();

                        // A null or empty image path both clear the cached image instead of
                        // reading a file.
                        if (results.get(0).get(2) != null) {
                            if (!results.get(0).get(2).toString().equals("")) {
                                businessDetailFragment.image = General.readImageFile(results.get(0).get(2).toString());
                            } else {
                                businessDetailFragment.image = null;
                            }
                        } else {
                            businessDetailFragment.image = null;
                        }

                        //Load business image
                        Picasso.with(getApplicationContext()).cancelRequest(businessDetailFragment.businessPhoto);
                        General.displayBusinessDepartment(
                                getApplicationContext(),
                                application.getScreenDensity(),
                                businessDetailFragment.businessInitial,
                                businessDetailFragment.businessPhoto,
                                null,
                                businessDetailFragment.name,
                                null);
                        businessDetailFragment.businessName.setText(businessDetailFragment.name);
                    }
                }

                // Get contact profile fragment
                ContactProfileFragment contactProfileFragment = (ContactProfileFragment) getSupportFragmentManager()
                        .findFragmentByTag("Contact Profile");

                if (contactProfileFragment != null) {
                    ArrayList<ArrayList> results;
                    // Personal chatroom images live in the chatroom table, keyed by owner and
                    // chatroom_id rather than by business uuid.
                    String selectSQL = "SELECT id, chatroom_image_path FROM chatroom WHERE " +
                            "chatroom_belong_id = " + quote(application.getUsername()) + " AND " +
                            "chatroom_id = " + quote(contactProfileFragment.chatroomID);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    if (!results.isEmpty()) {
                        if (results.get(0).get(1) != null) {
                            if (!results.get(0).get(1).toString().equals("")) {
                                contactProfileFragment.image = General.readImageFile(results.get(0).get(1).toString());
                            } else {
                                contactProfileFragment.image = null;
                            }
                        } else {
                            contactProfileFragment.image = null;
                        }

                        // Update the profile photo
                        if (application.getCurrentViewFragment().equals("Contact Profile")) {
                            // The profile photo is redrawn only while Contact Profile is the
                            // current view, though the cached image above is always updated.
                            Picasso.with(getApplicationContext()).cancelRequest(userPhoto);
                            General.displayPersonalPicture(
                                    getApplicationContext(),
                                    application.getScreenDensity(),
                                    contactProfileFragment.userInitial,
                                    contactProfileFragment.userPhoto,
                                    contactProfileFragment.image,
                                    contactProfileFragment.name,
                                    contactProfileFragment.defaultColor,
                                    contactProfileFragment.chatroomID);
                        }
                    }
                }

                // Get chat inbox fragment
                ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

                if (chatInboxFragment != null) {
                    ArrayList<ArrayList> results;
                    String selectSQL;

                    // The text "business" selects the business table by uuid. Any other value,
                    // including a different letter case, takes the personal branch. chatroomType
                    // must be non-null here, or equals throws.
                    if (chatInboxFragment.chatroomType.equals("business")) {
                        // Chatroom type is business
                        selectSQL = "SELECT id, business_name, business_image_path FROM business WHERE " +
                                "business_user_belong_id = " + quote(application.getUsername()) +
                                " AND business_uuid = " + quote(chatInboxFragment.uuid);
                        results = DatabaseHelper.freeStyleSelect(selectSQL);

                        if (!results.isEmpty()) {
                            // In the business branch the name is refreshed from the business row.
                            // The personal branch below leaves the name as it was.
                            chatInboxFragment.name = results.get(0).get(1).toString();
                            if (results.get(0).get(2) != null) {
                                if (!results.get(0).get(2).toString().equals("")) {
                                    chatInboxFragment.image = null;
                                } else {
                                    chatInboxFragment.image = null;
                                }
                            } else {
                                chatInboxFragment.image = null;
                            }

                            // Display business contact name info
                            if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image,
                                        chatInboxFragment.defaultColor,
                                        chatInboxFragment.departmentName,
                                        chatInboxFragment.chatroomType,
                                        chatInboxFragment.selectionAction);
                            }
                        }
                    } else {
                        // Chatroom type is personal
                        selectSQL = "SELECT id, chatroom_image_path FROM chatroom WHERE " +
                                "chatroom_belong_id = " + quote(application.getUsername()) + " AND " +
                                "chatroom_id = " + quote(chatInboxFragment.chatroomID);
                        results = DatabaseHelper.freeStyleSelect(selectSQL);

                        // The personal branch updates only the image, because this query returns
                        // no name column.
                        if (!results.isEmpty()) {
                            if (results.get(0).get(1) != null) {
                                if (!results.get(0).get(1).toString().equals("")) {
                                    chatInboxFragment.image = General.readImageFile(results.get(0).get(1).toString());
                                } else {
                                    chatInboxFragment.image = null;
                                }
                            } else {
                                chatInboxFragment.image = null;
                            }

                            // Display personal contact name info
                            if (application.getCurrentViewFragment().equals("Chat Inbox")) {
                                displayReceiverInfo(chatInboxFragment.name, chatInboxFragment.image,
                                        chatInboxFragment.defaultColor,
                                        chatInboxFragment.departmentName,
                                        chatInboxFragment.chatroomType,
                                        chatInboxFragment.selectionAction);
                            }
                        }
                    }
                }

                // Get business department chatroom list fragment
                BusinessDepartmentChatroomListFragment businessDepartmentChatroomListFragment = (BusinessDepartmentChatroomListFragment) getSupportFragmentManager()
                        .findFragmentByTag("Business Department Chatroom List");

                if (businessDepartmentChatroomListFragment != null) {
                    ArrayList<ArrayList> results;

                    String selectSQL = "SELECT id, business_name, business_image_path FROM business WHERE " +
                            "business_user_belong_id = " + quote(application.getUsername()) +
                            " AND business_uuid = " + quote(businessDepartmentChatroomListFragment.uuid);
                    results = DatabaseHelper.freeStyleSelect(selectSQL);

                    // Only the cached name and image fields change for this fragment; no view is
                    // redrawn in this method.
                    if (!results.isEmpty()) {
                        businessDepartmentChatroomListFragment.name = results.get(0).get(1).toString();

                        if (results.get(0).get(2) != null) {
                            if (!results.get(0).get(2).toString().equals("")) {
                                businessDepartmentChatroomListFragment.image = General.readImageFile(results.get(0).get(2).toString());
                            } else {
                                businessDepartmentChatroomListFragment.image = null;
                            }
                        } else {
                            businessDepartmentChatroomListFragment.image = null;
                        }
                    }
                }

                // Get chatroomListFragment fragment
                ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");

                // Only the list entry for chatroomId is updated, not the whole list.
                if (chatroomListFragment != null) {
                    chatroomListFragment.updateChatroomImageInListing(chatroomId);
                }
            }
        });
    }

    /**
     * Sends the local phone numbers to the server, posting a body like
     * {"mobile":"<username>","contact_list":["<n1>","<n2>"]}. An empty phone list still sends
     * "contact_list":[]. The request is built and started from the UI thread.
     */
    public void afterUpdateContactList() {
        if (!isFinishing()) runOnUiThread(new Runnable() {
            public void run() {
                // Synchronize contact list with backend
                final JsonObject jsonInput = new JsonObject();
                jsonInput.addProperty("mobile", application.getUsername());

                final JsonArray contactList = new JsonArray();
                ArrayList<String> phoneNumberList = application.getPhoneNumberList();
                // Numbers are sent in list order, and duplicates are sent as they are.
                for (int i = 0; i < phoneNumberList.size(); i++) {
                    contactList.add(phoneNumberList.get(i));
                }
                jsonInput.add("contact_list", contactList);

                final Gson gson = new Gson();

                // The JSON is serialized once here and sent as the request body of a POST.
                callWebservice("/xun/user/contactlist/update", CurlWebService.RequestMethod.POST, gson.toJson(jsonInput), null);
            }
        });
    }

    /**
     * Escapes the value for direct use in the SQL text by wrapping it in single quotes and
     * doubling any quote inside it. For example, O'Neil becomes 'O''Neil'. A null value goes
     * through String.valueOf first, so it is matched as the literal text 'null' rather than SQL
     * NULL.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
