/*
 * Shows how much stored data belongs to one chatroom and to each tag of one business, and lets the
 * user open a tag's storage detail. onCreate reads the screen's arguments and sums the chatroom's
 * stored message sizes into memoryUsed, a rounded KB/MB/GB string. onCreateView hands that string
 * to MainActivity's info header. onViewCreated attaches an adapter and then has loadList fill
 * chatroomListItems with the business's tags. loadList keeps only tags whose messages take up
 * space, largest first. Tapping a row opens "Storage Detail" with that tag's data.
 */
package net.meltetro.fragment;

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
import net.meltetro.model.Tag;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.StorageUsageTagAdapter;

public class FragmentStorageUsageTag extends Fragment {

    /**
     * Log tag from the runtime class name; loadList declares a local Tag named tag that hides this
     * field, so log calls there use this.tag.
     */
    private String                          tag = this.getClass().getSimpleName();
    private XunApplication                  application;
    private DatabaseHelper db               = DatabaseHelper.getInstance();

    public StorageUsageTagAdapter adapter;

    public String                           parentFragment = "";
    public ArrayList<Tag>                  chatroomListItems = new ArrayList<Tag>();
    public ArrayList<Tag>                  tempChatroomListItems = new ArrayList<Tag>();

    public String tagID                   = "";
    public String chatroomID                   = "";
    public String name                      = "";

    public byte[] image                     = null;

    public String uuid                      = "";

    public String  chatroomType             = "";
    public String departmentName            = "";
    public String defaultColor             = "";
    /**
     * Starts as a single space and keeps that value when the fragment has no arguments, because it
     * is only assigned inside onCreate's arguments branch.
     */
    public String memoryUsed                = " ";

    /**
     * Blocks a second tap from opening another detail screen; it is set on the first tap and
     * cleared each time the view is created again.
     */
    public boolean isNextPageClicked = false;


    public FragmentStorageUsageTag() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (XunApplication) this.getActivity().getApplication();

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            parentFragment = bundle.getString("parentFragment", "");

            chatroomID = bundle.getString("chatroomID", "");
            tagID = bundle.getString("tagID", "");
            name = bundle.getString("name", "");
            if (bundle.getByteArray("image") != null) {
                Log.i(tag, "asd Have Image");
                image = bundle.getByteArray("image");
            } else {
                Log.i(tag, "asd No Image");
                image = null;
            }
            uuid = bundle.getString("uuid","");


            Log.i(tag,"checking=>"+bundle);
            // Single quotes in the id are doubled so the id stays inside the SQL string literal;
            // each returned row holds one msg_storage_size value.
            String query = "SELECT msg_storage_size FROM chat  WHERE msg_chatroom_id = '" + chatroomID.replace("'", "''") + "'";
            Log.i(tag,"test=>"+chatroomID);
            Log.i(tag,query);
            ArrayList<ArrayList<Object>> messageResults = db.freeStyleSelect(query);
            Log.i(tag, "chatroomResults2.size() = " + messageResults.size());

            if (!messageResults.isEmpty()) {
                long size = 0;
                for (int i = 0; i < messageResults.size(); i++) {
                    try {
                        // Empty values add nothing; a null or non-numeric value throws, is caught
                        // and skipped, so the other rows still count.
                        if(!messageResults.get(i).get(0).equals("")){
                            size += Long.valueOf((messageResults.get(i).get(0).toString()));
                            Log.i(tag, "checking=>"+size);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each step divides by 1024 with integer division and stops once the result is
                // 1024 or less. For example, 5,000,000 bytes gives 4882, then 4, shown as "4 MB",
                // and 3000 bytes gives 2, shown as "2 KB". Totals of 1024 bytes or less show "0
                // KB".
                if(size > 0) {
                    if (size > 1024) {
                        size= size / 1024;
                        if (size > 1024) {
                            size= size / 1024;
                            // GB is the largest unit, so anything past the third division stays in
                            // GB, e.g. 3000 GB stays "3000 GB".
                            if (size > 1024) {
                                size= size / 1024;
                                memoryUsed = String.valueOf(size) + " GB";
                            }else{
                                memoryUsed = String.valueOf(size) + " MB";
                            }
                        } else {
                            memoryUsed = String.valueOf(size) + " KB";
                        }
                    } else {
                        memoryUsed = "0 KB";
                    }
                } else {
                    memoryUsed = "0 KB";
                }
            } else {
                memoryUsed = "0 KB";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        application = (XunApplication) this.getActivity().getApplication();
        application.setCurrentViewFragment("Storage Usage Tag");
        // Besides inflating the layout, this clears the title and the up arrow, lets MainActivity
        // handle back, and shows the header with memoryUsed, which onCreate has already computed.
        View rootView = inflater.inflate(R.layout.fragment_storage_usage_tag, container, false);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ((MainActivity) getActivity()).setBack();


        ((MainActivity) getActivity()).displayInfo(name, image, defaultColor, departmentName, chatroomType, memoryUsed);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag,"onViewCreated()");
        ListView listView = view.findViewById(R.id.tag_list);
        // The adapter gets chatroomListItems before loadList fills it, so the rows come from
        // loadList's sorted result.
        adapter = new StorageUsageTagAdapter(chatroomListItems,application.getApplicationContext());
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        loadList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Ignores further taps until the view is created again.
                if (isNextPageClicked)
                    return;

                if (getActivity() != null) {
                    isNextPageClicked = true;
                    Bundle bundle = new Bundle();

                    bundle.putString("parentFragment", "Storage Usage");
                    // position is looked up in chatroomListItems, so this picks the tag in the
                    // same largest-first order loadList produced.
                    bundle.putString("tagID", chatroomListItems.get(position).getTagID());
                    bundle.putString("uuid", chatroomListItems.get(position).getTagBusinessUuid());
                    bundle.putString("name", chatroomListItems.get(position).getTagName());
                    bundle.putByteArray("image",chatroomListItems.get(position).getTagImageInByte());
                    bundle.putString("defaultColor",chatroomListItems.get(position).getTagDefaultColor());

                    ((MainActivity) getActivity()).callFragment("Storage Detail", bundle);

                    Log.i(tag, "data=>"+bundle);
                }
            }
        });
        // Re-enables taps whenever the view is rebuilt, for example after coming back from the
        // detail screen.
        isNextPageClicked = false;

    }

    /**
     * For each tag of the business in uuid, adds up the byte length of its messages' content. Tags
     * with a positive total go into chatroomListItems, sorted from largest to smallest.
     */
    public void loadList() {
        // Both lists are cleared first, so calling this again replaces the rows instead of
        // appending duplicates.
        chatroomListItems.clear();
        tempChatroomListItems.clear();

        // The order of the columns fixes the row indexes read below: 0 id, 1 tag_id, 2 tag_name, 3
        // tag_image, 4 tag_default_color.
        String query = "SELECT id,tag_id, tag_name, tag_image,tag_default_color FROM tag WHERE business_uuid = '" + uuid.replace("'", "''") + "'";
        Log.i(tag, query);
        ArrayList<ArrayList<Object>> chatroomResults = db.freeStyleSelect(query);

        Log.i(tag, "chatroomResults.size() = " + chatroomResults.size());

        if (!chatroomResults.isEmpty()) {
            for (int i = 0; i < chatroomResults.size(); i++) {
                try {
                    Log.i(tag, "C" + i + ") " + chatroomResults.get(i));

                    Tag tag = new Tag();
                    tag.setRowID(Long.valueOf((chatroomResults.get(i).get(0).toString())));
                    tag.setTagID(chatroomResults.get(i).get(1).toString());
                    tag.setTagName(chatroomResults.get(i).get(2).toString());
                    // A null or empty image path leaves the tag without image bytes; otherwise the
                    // bytes are read from the file at that path.
                    if (chatroomResults.get(i).get(3) != null) {
                        if (!chatroomResults.get(i).get(3).toString().equals(""))
                            tag.setTagImageInByte(General.readImageFile(chatroomResults.get(i).get(3).toString()));
                        else
                            tag.setTagImageInByte(null);
                    } else {
                        tag.setTagImageInByte(null);
                    }

                    tag.setTagDefaultColor(chatroomResults.get(i).get(4).toString());

                    // Fetches every message of this tag so their content sizes can be totalled.
                    query = "SELECT id,msg_content FROM chat WHERE msg_tag_id = '" + tag.getTagID().replace("'", "''") + "'";
                    Log.i(this.tag, query);
                    ArrayList<ArrayList<Object>> messageResults = db.freeStyleSelect(query);
                    Log.i(this.tag, "chatroomResults2.size() = " + messageResults.size());

                    if (!messageResults.isEmpty()) {
                        long size = 0;
                        for (int j = 0; j < messageResults.size(); j++) {
                            try {
                                if(!messageResults.get(j).get(1).equals("")){
                                    // Counts the length of the content's encoded bytes in the
                                    // default charset, not its character count. The running total
                                    // is stored on the tag after each non-empty message.
                                    size += Long.valueOf((messageResults.get(j).get(1).toString().getBytes().length));
                                    tag.setMemorySize(size);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Tags whose recorded size is not positive are left out of the list.
                    if(tag.getMemorySize() > 0){
                        tempChatroomListItems.add(tag);
                    }

                } catch (Exception e) {
                    // A failure on any column of this row skips only this tag; later tags are
                    // still processed.
                    e.printStackTrace();
                }
            }
        }

        // Largest memory size first
        Comparator byMemorySize = new Comparator<net.meltetro.model.Tag>() {
            @Override
            public int compare(net.meltetro.model.Tag lhs, net.meltetro.model.Tag rhs) {
                int diff = compareMemorySize(lhs, rhs);
                if (diff == 0) {
                    diff = compareMemorySize(lhs, rhs);
                }
                return diff;
            }

            // Returns -1 when lhs is larger, so sorting puts the largest size first. Equal sizes
            // return 0, and Collections.sort is stable, so tied tags keep their query order.
            public int compareMemorySize(net.meltetro.model.Tag lhs, net.meltetro.model.Tag rhs) {
                long lhs2 = lhs.getMemorySize();
                long rhs2 = rhs.getMemorySize();
                if (lhs2 > rhs2) return -1;
                if (lhs2 == rhs2) return 0;
                return 1;
            }
        };

        Collections.sort(tempChatroomListItems, byMemorySize);
        // The sorted list is copied into chatroomListItems, the list the adapter was given.
        chatroomListItems.addAll(tempChatroomListItems);

    }
}
