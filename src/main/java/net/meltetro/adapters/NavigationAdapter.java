package net.meltetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.CreateBusinessActivity;
import net.meltetro.helper.ChatroomDBHelper;
import net.meltetro.model.BusinessAccount;
import net.meltetro.util.General;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<BusinessAccount> businessAccountList;
    private Context context;
    private XunApplication application;
    private NavigationItemClick itemClick;
    private final static String TAG = "NavigationAdapter";
    private View headerItemView = null;
    private View businessItemView = null;
    private View footerItemView = null;

    //dynamically display the view
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;

    public NavigationAdapter(ArrayList<BusinessAccount> businessAccountList, Context context, NavigationItemClick itemClick) {
        this.businessAccountList = businessAccountList;
        this.context = context;
        this.application = (XunApplication) context.getApplicationContext();
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_HEADER){
            View v = LayoutInflater.from(context).inflate(R.layout.navi_header_personal_account, parent, false);
            RecyclerViewHeaderPersonalAccount recyclerViewHeaderPersonalAccount = new RecyclerViewHeaderPersonalAccount(v);
            return recyclerViewHeaderPersonalAccount;
        }else if(viewType == TYPE_FOOTER){
            View v = LayoutInflater.from(context).inflate(R.layout.navi_footer_create_business, parent, false);
            RecyclerViewFooterCreateBusiness recyclerViewFooterCreateBusiness = new RecyclerViewFooterCreateBusiness(v);
            return recyclerViewFooterCreateBusiness;
        }else if(viewType == TYPE_ITEM){
            View v = LayoutInflater.from(context).inflate(R.layout.adapter_navigation_business, parent, false);
            SingleBusinessAccount singleBusinessAccount = new SingleBusinessAccount(v);
            return singleBusinessAccount;
        }else{
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder, position = " + position);

        if(holder instanceof SingleBusinessAccount){

            BusinessAccount businessAccount = businessAccountList.get(position - 1);

            float  currentDeviceFontScale = context.getResources().getConfiguration().fontScale;
            byte[] businessNameByteLength = businessAccount.getBusinessName().getBytes();

            if(currentDeviceFontScale >= 1.3F){
                if(businessNameByteLength.length > 11){
                    if(businessAccount.getBusinessName().length() > 10){
                        ((SingleBusinessAccount) holder).etvBusinessName.setText(businessAccount.getBusinessName().substring(0, 11) + "...");
                    }else{
                        ((SingleBusinessAccount) holder).etvBusinessName.setText(businessAccount.getBusinessName().substring(0, 3) + "...");
                    }
                }else{
                    ((SingleBusinessAccount) holder).etvBusinessName.setText(businessAccount.getBusinessName());
                }
            }else{
                if(businessNameByteLength.length > 16){
                    if(businessAccount.getBusinessName().length() > 15){
                        ((SingleBusinessAccount) holder).etvBusinessName.setText(businessAccount.getBusinessName().substring(0, 16) + "...");
                    }else{
                        ((SingleBusinessAccount) holder).etvBusinessName.setText(businessAccount.getBusinessName().substring(0, 5) + "...");
                    }
                }else{
                    ((SingleBusinessAccount) holder).etvBusinessName.setText(businessAccount.getBusinessName());
                }
            }

            if(businessAccount.getFilteredCount() < 1){
                ((SingleBusinessAccount) holder).tvNavigationBusinessBadgeCount.setVisibility(View.GONE);
            }else if(businessAccount.getFilteredCount() > 99){
                ((SingleBusinessAccount) holder).tvNavigationBusinessBadgeCount.setVisibility(View.VISIBLE);
                ((SingleBusinessAccount) holder).tvNavigationBusinessBadgeCount.setText("99+");
            }else{
                ((SingleBusinessAccount) holder).tvNavigationBusinessBadgeCount.setVisibility(View.VISIBLE);
                ((SingleBusinessAccount) holder).tvNavigationBusinessBadgeCount.setText(String.valueOf(businessAccount.getFilteredCount()));
            }

            if (businessAccount.getActiveFlag() == 2L) {
                ((SingleBusinessAccount) holder).tvNavigationBusinessBadgeCount.setVisibility(View.VISIBLE);
                ((SingleBusinessAccount) holder).tvNavigationBusinessBadgeCount.setText("!");
            }

            // Business Image
            Picasso.with(context).cancelRequest(((SingleBusinessAccount) holder).ivBusinessImage);
            General.displayBusinessPicture(context, application.getScreenDensity(),
                    ((SingleBusinessAccount) holder).tvNavigationBusinessInitial, ((SingleBusinessAccount) holder).ivBusinessImage,
                    businessAccount.getBusinessImage(), businessAccount.getBusinessName());

            if(businessAccount.getBusinessJID().equals(application.getBusinessID())){
                ((SingleBusinessAccount) holder).ivBusinessImage.setBackgroundResource(R.drawable.round_white_border_wrapper);
                Log.d(TAG, "onBindViewHolder: set red border");
                try{
                    RecyclerViewHeaderPersonalAccount recyclerViewHeaderPersonalAccount = new RecyclerViewHeaderPersonalAccount(headerItemView);
                    recyclerViewHeaderPersonalAccount.ivPersonalImage.setBackgroundColor(Color.TRANSPARENT);
                }catch (Exception e){
                    Log.i(TAG, "catch Exception RecyclerView e = "+e);
                }
            }

        }else if(holder instanceof RecyclerViewHeaderPersonalAccount){

            if(application.getBusinessID().isEmpty() || businessAccountList.size() ==0){
                ((RecyclerViewHeaderPersonalAccount) holder).ivPersonalImage.setBackground(context.getResources().getDrawable(R.drawable.round_white_border_wrapper));
            }
            // PersonalImage
            RecyclerViewHeaderPersonalAccount recyclerViewHeaderPersonalAccount = (RecyclerViewHeaderPersonalAccount)holder;

            loadPersonalAccount(recyclerViewHeaderPersonalAccount);
            updatePersonalAccountBadgeCount(recyclerViewHeaderPersonalAccount);
        }
    }

    protected void loadPersonalAccount(RecyclerViewHeaderPersonalAccount recyclerViewHeaderPersonalAccount) {
        Log.d(TAG, "loadPersonalAccount: nickname->"+application.getUserNickName());
        // Personal Image
        Picasso.with(application.getApplicationContext()).cancelRequest(recyclerViewHeaderPersonalAccount.ivPersonalImage);
        General.displayPersonalPicture(application.getApplicationContext(), application.getScreenDensity(),
                recyclerViewHeaderPersonalAccount.tvNavigationPersonalInitial, recyclerViewHeaderPersonalAccount.ivPersonalImage,
                application.getDisplayPicture(), application.getUserNickName(), null, application.getCurrentChatroomID());

        float  currentDeviceFontScale = context.getResources().getConfiguration().fontScale;
        byte[] businessNameByteLength = application.getUserNickName().getBytes();

        if(currentDeviceFontScale >= 1.3F){
            if(businessNameByteLength.length > 11){
                if(application.getUserNickName().length() > 10){
                    recyclerViewHeaderPersonalAccount.etvNavigationPersonalName.setText(application.getUserNickName().substring(0, 11) + "...");
                }else{
                    recyclerViewHeaderPersonalAccount.etvNavigationPersonalName.setText(application.getUserNickName().substring(0, 3) + "...");
                }

            }else{
                recyclerViewHeaderPersonalAccount.etvNavigationPersonalName.setText(application.getUserNickName());
            }
        }else{
            if(businessNameByteLength.length > 16){
                if(application.getUserNickName().length() > 15){
                    recyclerViewHeaderPersonalAccount.etvNavigationPersonalName.setText(application.getUserNickName().substring(0, 16) + "...");
                }else{
                    recyclerViewHeaderPersonalAccount.etvNavigationPersonalName.setText(application.getUserNickName().substring(0, 5) + "...");
                }

            }else{
                recyclerViewHeaderPersonalAccount.etvNavigationPersonalName.setText(application.getUserNickName());
            }
        }

        // Personal Name
        recyclerViewHeaderPersonalAccount.etvNavigationPersonalName.setText(application.getUserNickName());
    }

    private void updatePersonalAccountBadgeCount(RecyclerViewHeaderPersonalAccount recyclerViewHeaderPersonalAccount) {
        ChatroomDBHelper chatroomDBHelper = new ChatroomDBHelper(application.getApplicationContext());

        int personalAccountUnread = chatroomDBHelper.countExistingChatroom(
                "chatroom_unread > ? AND chatroom_receive_indicator = ? AND chatroom_mute_validity < ?",
                new String[] {"0", "1", String.valueOf(System.currentTimeMillis())});

        if(personalAccountUnread == 0){
            recyclerViewHeaderPersonalAccount.tvNavigationPersonalBadgeCount.setVisibility(View.GONE);
        }else if(personalAccountUnread > 99){
            recyclerViewHeaderPersonalAccount.tvNavigationPersonalBadgeCount.setVisibility(View.VISIBLE);
            recyclerViewHeaderPersonalAccount.tvNavigationPersonalBadgeCount.setText("99+");
        }else{
            recyclerViewHeaderPersonalAccount.tvNavigationPersonalBadgeCount.setVisibility(View.VISIBLE);
            recyclerViewHeaderPersonalAccount.tvNavigationPersonalBadgeCount.setText(String.valueOf(personalAccountUnread));
        }
    }

    @Override
    public int getItemCount() {
        if(businessAccountList != null){
            return (businessAccountList.size()+2);
        }else{
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position))
            return TYPE_HEADER;
        if(isPositionFooter(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position){
        return position == 0;
    }

    private boolean isPositionFooter(int position){
        return position == getItemCount()-1;
    }

    public class RecyclerViewHeaderPersonalAccount extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvNavigationPersonalInitial;
        ImageView ivPersonalImage;
        TextView tvNavigationPersonalBadgeCount;
        EmojiTextView etvNavigationPersonalName;

        RecyclerViewHeaderPersonalAccount(View itemView) {
            super(itemView);
            headerItemView = itemView;
            itemView.setOnClickListener(this);
            tvNavigationPersonalInitial = itemView.findViewById(R.id.tvNavigationPersonalInitial);
            ivPersonalImage = itemView.findViewById(R.id.ivPersonalImage);
            tvNavigationPersonalBadgeCount = itemView.findViewById(R.id.tvNavigationPersonalBadgeCount);
            etvNavigationPersonalName = itemView.findViewById(R.id.etvNavigationPersonalName);
        }

        @Override
        public void onClick(View v) {
            if (itemClick != null) {
                itemClick.toPersonalAccount();
            }
        }
    }

    public class SingleBusinessAccount extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivBusinessImage;
        TextView etvBusinessName;
        TextView tvNavigationBusinessBadgeCount;
        TextView tvNavigationBusinessInitial;

        public SingleBusinessAccount(@NonNull View itemView) {
            super(itemView);
            businessItemView = itemView;
            itemView.setOnClickListener(this);
            ivBusinessImage = itemView.findViewById(R.id.ivBusinessImage);
            etvBusinessName = itemView.findViewById(R.id.etvBusinessName);
            tvNavigationBusinessBadgeCount = itemView.findViewById(R.id.tvNavigationBusinessBadgeCount);
            tvNavigationBusinessInitial = itemView.findViewById(R.id.tvNavigationBusinessInitial);
        }

        @Override
        public void onClick(View v) {
            if(itemClick != null){
                itemClick.toAnotherBusinessAccount(businessAccountList.get(getAdapterPosition()-1));
            }
        }
    }

    public class  RecyclerViewFooterCreateBusiness extends RecyclerView.ViewHolder implements View.OnClickListener {
        EmojiTextView etvCreateBusiness;
        RecyclerViewFooterCreateBusiness(View itemView) {
            super(itemView);
            footerItemView = itemView;
            itemView.setOnClickListener(this);
            etvCreateBusiness = itemView.findViewById(R.id.etvCreateBusiness);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, CreateBusinessActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    private void destroyBroadcastReceiver() {
        Log.d(TAG, "destroyBroadcastReceiver: called");
        Intent localIntent = new Intent();
        localIntent.setAction("destroybroadcastReceiver");
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    private void LogSharedPrefOut() {
        Log.d(TAG, "createWalletSharePrefDB: accountId->" + application.getAccountID());
        Log.d(TAG, "createWalletSharePrefDB: setPrivateKeyBackup->" + application.getHasPrivateKeyBackup());
        Log.d(TAG, "createWalletSharePrefDB: setUsername->" + application.getUsername());
        Log.d(TAG, "createWalletSharePrefDB: setAuthWalletOpen->" + application.getAuthWalletOpen());
        Log.d(TAG, "createWalletSharePrefDB: walletAccessGranted->" + application.walletAccessGranted);
        Log.d(TAG, "createWalletSharePrefDB: getAuthWalletTransaction->" + application.getAuthWalletTransaction());
        Log.d(TAG, "createWalletSharePrefDB: getWalletVerified->" + application.getWalletVerified());
        Log.d(TAG, "createWalletSharePrefDB: creatingWalletFlag->" + application.creatingWalletFlag);
        Log.d(TAG, "createWalletSharePrefDB: walletCanAcceptAuthenticate->" + application.walletCanAcceptAuthenticate);
        Log.d(TAG, "createWalletSharePrefDB: getWalletEmail->" + application.getWalletEmail());
        Log.d(TAG, "createWalletSharePrefDB: getCryptoPrivateAddress->" + application.getCryptoPrivateAddress());
        Log.d(TAG, "createWalletSharePrefDB: getCryptoPrivateKey->[redacted]");
    }

    // Set listeners
    public interface NavigationItemClick {
        void toAnotherBusinessAccount(BusinessAccount businessAccount);
        void toPersonalAccount();
    }

    public void businessAccountUpdate(ArrayList<BusinessAccount> businessAccountArrayList) {
        if (businessAccountArrayList.size() ==0) {
            businessAccountList.clear();
            notifyDataSetChanged();
        } else {
            businessAccountList.clear();
            businessAccountList = businessAccountArrayList;
            notifyDataSetChanged();
        }
    }

    public void personalAccountUpdate(ArrayList<BusinessAccount> businessAccountArrayList) {
        if (businessAccountArrayList.size() ==0) {
            businessAccountList.clear();
            notifyDataSetChanged();
        } else {
            businessAccountList.clear();
            businessAccountList = businessAccountArrayList;
            notifyDataSetChanged();
        }
    }
}
