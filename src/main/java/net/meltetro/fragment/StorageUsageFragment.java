/*
 * Lists the logged-in user's chatrooms that hold message content, largest first, and opens a
 * detail screen for the tapped one. loadList builds Chatroom items from the chatroom table and
 * sizes each one by summing the byte lengths of its messages' content. It drops rooms with no size
 * and sorts the rest before copying them into chatroomListItems, the list passed to the adapter.
 * Tapping a row sends its data to MainActivity.callFragment: "Storage Detail" for ordinary rooms
 * and "Storage Usage Tag" for business rooms.
 */
package net.meltetro.fragment;

import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.Chatroom;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.StorageUsageAdapter;

public class StorageUsageFragment extends Fragment {

    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    public String parentFragment = "";
    public StorageUsageAdapter adapter;
    /**
     * chatroomListItems is the list passed to the adapter. tempChatroomListItems collects and
     * sorts entries first, so chatroomListItems is only filled once sorting is done.
     */
    public ArrayList<Chatroom> chatroomListItems = new ArrayList<Chatroom>();
    public ArrayList<Chatroom> tempChatroomListItems = new ArrayList<Chatroom>();
    /**
     * Stops a second tap from opening a second screen. It is set on the first tap and reset only
     * at the end of onViewCreated, so it re-arms whenever the view is rebuilt.
     */
    public boolean isNextPageClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) getActivity().getApplication();

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            if(bundle.getString("parentFragment") != null){
                this.parentFragment = bundle.getString("parentFragment");
            } else {
                this.parentFragment = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        application = (XunApplication) getActivity().getApplication();
        application.setCurrentViewFragment("Storage Usage");
        View rootView = inflater.inflate(R.layout.fragment_storage_usage, container, false);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.storage_usage_action_bar_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        // The action bar above gets this screen's title and an up arrow, unlike the detail screen,
        // which blanks the title.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");

        ListView chatroomListView = rootView.findViewById(R.id.chatroomList);
        adapter = new StorageUsageAdapter(chatroomListItems, application.getApplicationContext());
        chatroomListView.setAdapter(adapter);
        chatroomListView.setFastScrollEnabled(true);
        // loadList runs after the adapter is attached and fills the same list object the adapter
        // was built with.
        loadList();
        chatroomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!isNextPageClicked){
                    if(getActivity() != null){
                        isNextPageClicked = true;
                        // Business rooms go to the tag view with the user and business uuids.
                        // Other rooms also become the application's current chatroom and go
                        // straight to the storage detail with their name, image and type. The row
                        // is read from chatroomListItems by position, so that list must match the
                        // order shown.
                        if(!chatroomListItems.get(position).getType().equals("business")){
                            application.setCurrentChatroomID(chatroomListItems.get(position).getID());
                            Bundle data = new Bundle();
                            data.putString("parentFragment", "Storage Usage");
                            data.putString("chatroomID", chatroomListItems.get(position).getID());
                            data.putString("name", chatroomListItems.get(position).getName());
                            data.putByteArray("image", chatroomListItems.get(position).getImage());
                            data.putString("chatroomType", chatroomListItems.get(position).getType());
                            ((MainActivity)getActivity()).callFragment("Storage Detail", data);
                        }else{
                            Bundle data = new Bundle();
                            data.putString("parentFragment", "Storage Usage");
                            data.putString("userUuid", chatroomListItems.get(position).getUserUuid());
                            data.putString("chatroomID", chatroomListItems.get(position).getID());
                            data.putString("uuid", chatroomListItems.get(position).getUuid());
                            data.putString("name", chatroomListItems.get(position).getName());
                            data.putByteArray("image", chatroomListItems.get(position).getImage());
                            data.putString("chatroomType", chatroomListItems.get(position).getType());
                            ((MainActivity)getActivity()).callFragment("Storage Usage Tag", data);
                            Log.i(tag, "data=>" + data);
                        }
                    }
                }
            }
        });
        this.isNextPageClicked = false;
    }

    /**
     * Both lists are cleared first, so repeated calls rebuild the list instead of appending to it.
     */
    public void loadList(){
        chatroomListItems.clear();
        tempChatroomListItems.clear();
        // Columns are read by index below: 0 row id, 1 chatroom id, 2 name, 3 image path, 4 type,
        // 5 business uuid.
        String query = "SELECT id, chatroom_id, chatroom_name, chatroom_image_path, chatroom_type ,chatroom_business_uuid FROM chatroom WHERE chatroom_belong_id = '" + application.getUsername() + "'";
        Log.i(tag, query);
        ArrayList<ArrayList<Object>> chatroomResults = db.freeStyleSelect(query);
        Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());
        if (!chatroomResults.isEmpty()) {
            for(int i = 0; i < chatroomResults.size(); i++){
                // Any exception while building one room, such as a null name or type, is logged
                // and that room is left out.
                try{
                    Log.i(tag, "C" + i + ") " + chatroomResults.get(i));
                    Chatroom chatroomListItem = new Chatroom();
                    chatroomListItem.setRowID(Long.valueOf(chatroomResults.get(i).get(0).toString()));
                    chatroomListItem.setID(chatroomResults.get(i).get(1).toString());
                    chatroomListItem.setName(chatroomResults.get(i).get(2).toString());
                    // A null or empty image path leaves the item without a picture instead of
                    // reading a file.
                    if(chatroomResults.get(i).get(3) != null){
                        if(!chatroomResults.get(i).get(3).toString().equals("")){
                            chatroomListItem.setImage(General.readImageFile(chatroomResults.get(i).get(3).toString()));
                        }
                        else
                        {
                            chatroomListItem.setImage(null);
                        }
                    } else {
                        chatroomListItem.setImage(null);
                    }
                    chatroomListItem.setBelongID(application.getUsername());
                    chatroomListItem.setType(chatroomResults.get(i).get(4).toString());
                    chatroomListItem.setUuid(chatroomResults.get(i).get(5).toString());


                    // This size query matches on chatroom ID alone. The size is the total of
                    // msg_content encoded with the platform default charset; for example, contents
                    // "hi" and "hello" give 2 + 5 = 7 bytes.
                    query = "SELECT id,msg_content FROM chat WHERE msg_chatroom_id = " + DatabaseUtils.sqlEscapeString(chatroomListItem.getID());
                    Log.i(tag, query);
                    ArrayList<ArrayList<Object>> messageResults = db.freeStyleSelect(query);
                    Log.i(tag, "chatroomResults2.size() = " + messageResults.size());

                    if (!messageResults.isEmpty()) {
                        long size = 0;
                        for (int j = 0; j < messageResults.size(); j++) {
                            try {
                                if (!messageResults.get(j).get(1).equals("")) {
                                    size += Long.valueOf(messageResults.get(j).get(1).toString().getBytes().length);
                                    // The running total is stored after each non-empty message, so
                                    // a room whose messages are all empty is never given a size
                                    // here.
                                    chatroomListItem.setMemorySize(size);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }

                    // Only rooms with a positive total are listed.
                    if(chatroomListItem.getMemorySize() > 0){
                        tempChatroomListItems.add(chatroomListItem);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // largest memory size first
        Collections.sort(tempChatroomListItems, new Comparator<Chatroom>() {
            @Override
            public int compare(Chatroom chatroom1, Chatroom chatroom2) {
                int value1 = compareMemorySize(chatroom1, chatroom2);
                if (value1 == 0) {
                    value1 = compareMemorySize(chatroom1, chatroom2);
                }
                return value1;
            }

            // Returns -1 when the first room is larger, which puts larger rooms first; sizes 10,
            // 500 and 30 sort to 500, 30, 10. Equal sizes return 0, and Collections.sort is
            // stable, so ties keep their query order.
            public int compareMemorySize(Chatroom chatroom1, Chatroom chatroom2) {
                long memorySize1 = chatroom1.getMemorySize();
                long memorySize2 = chatroom2.getMemorySize();
                if (memorySize1 > memorySize2) {
                    return -1;
                } else if (memorySize1 == memorySize2) {

                    return 0;

                } else {
                    return 1;
                }
            }
        });

        chatroomListItems.addAll(tempChatroomListItems);
    }
}
