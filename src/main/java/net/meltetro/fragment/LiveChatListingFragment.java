/*
 * Lists live chats inside LiveChatListingActivity2, taking the data from that activity's liveChats
 * list. A RecyclerView shows the rows, and a "no messages" label appears when the adapter is
 * empty. The adapter calls back into this fragment: tapping a chat starts
 * LiveChatUserListingActivity for that chat's tag name with record type "LC".
 */
package net.meltetro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.adapters.LiveChatListingAdapter;

public class LiveChatListingFragment extends Fragment  implements LiveChatListingAdapter.LiveChatListingInterface {

   /**
    * Creates the fragment with no arguments; what it shows comes from the host activity's
    * liveChats.
    */
   public static LiveChatListingFragment newInstance() {
        LiveChatListingFragment fragment = new LiveChatListingFragment();
        return fragment;
    }

    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    /**
     * Set in onAttach; setupUIVariable reads liveChats from it, so it must be set before the view
     * is built.
     */
    private LiveChatListingActivity2 parentActivity;

    private RecyclerView recyclerView;
    private Context context;
    private RecyclerView.LayoutManager layoutManager;
    public LiveChatListingAdapter adapter;
    public TextView noMessage;

    @Override
    public void onAttach(Context context) {
        // The host must be LiveChatListingActivity2, or this cast throws ClassCastException when
        // the fragment is attached.
        parentActivity = (LiveChatListingActivity2) getActivity();
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (XunApplication) getActivity().getApplication();
        // Application context, used for the layout manager so the activity itself is not held
        // here.
        context = application.getApplicationContext();



    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragement_livechat_listing, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupUIVariable(view);

    }

    private void setupUIVariable(View view) {
        // The adapter reads the host's liveChats and reports taps back through this fragment's
        // interface methods.
        adapter = new LiveChatListingAdapter(parentActivity.liveChats, parentActivity.getBaseContext(), this);
        recyclerView =  view.findViewById(R.id.live_chat_list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        noMessage = view.findViewById(R.id.live_chat_list_empty_search_result);
        noMessage.setText(R.string.business_enquiry_label_no_messages);

        // The empty label is decided once, from the item count when the view is set up.
        if (adapter.getItemCount() < 1 ) {
            noMessage.setVisibility(View.VISIBLE);
        } else {
            noMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSingleLiveChatClick(String tagName) {
        Intent intent = new Intent(parentActivity.getApplicationContext(), LiveChatUserListingActivity.class);
        intent.putExtra("tagName", tagName);
        intent.putExtra("recordType", "LC");
        // The result comes back to this fragment under request code 111.
        startActivityForResult(intent, 111);
    }

    @Override
    public void searchResultSize(int size) {
    }
}
