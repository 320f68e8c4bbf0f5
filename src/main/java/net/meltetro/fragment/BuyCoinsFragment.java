/*
 * Fills a vertical RecyclerView with a fixed local list of nine Advertisement objects built in
 * code, each with only its id set. onViewCreated builds the list, hands it to BuyCoinsAdapter
 * together with this fragment as the click callback, and attaches a LinearLayoutManager. The
 * callback packs the advertisement's id and type into intent extras before starting the next
 * screen.
 */
package net.meltetro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.BuySellAdvertisementActivity;
import net.meltetro.adapters.BuyCoinsAdapter;
import net.meltetro.model.Advertisement;

/**
 * Lists advertisements in a RecyclerView. When the adapter reports an item click, it opens
 * BuySellAdvertisementActivity with the clicked advertisement's id and type.
 */
public class BuyCoinsFragment extends Fragment implements BuyCoinsAdapter.BuyCoinsItemClick {

    private RecyclerView rvBuySellCoins;
    /**
     * Starts empty and is replaced in onViewCreated; the adapter receives the replacement list,
     * not this initial one.
     */
    private ArrayList<Advertisement> advertisementArrayList = new ArrayList<>();
    private BuyCoinsAdapter buyCoinsAdapter;
    private RecyclerView.LayoutManager recyclerviewLayoutManager;

    private XunApplication application;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_sell_coins, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        application = (XunApplication) getActivity().getApplication();
        // The list is rebuilt each time the view is created, so returning to this fragment gives a
        // fresh set of nine items.
        advertisementArrayList = populateLocalAdvertisementList();

        rvBuySellCoins = view.findViewById(R.id.rvBuySellCoins);

        Log.i("tag", "itemclick not working BuyCoinsFragment.this = " + BuyCoinsFragment.this);
        // Passing this fragment registers it as the adapter's BuyCoinsItemClick listener;
        // getContext() is non-null here because the fragment is attached.
        buyCoinsAdapter = new BuyCoinsAdapter(getContext(), advertisementArrayList, BuyCoinsFragment.this);
        recyclerviewLayoutManager = new LinearLayoutManager(getContext());

        rvBuySellCoins.setAdapter(buyCoinsAdapter);
        // A RecyclerView lays out no items without a layout manager; setting it right after the
        // adapter still comes before the first layout pass.
        rvBuySellCoins.setLayoutManager(recyclerviewLayoutManager);
    }

    /**
     * Each new Advertisement gets only an id, "Advertisement1" to "Advertisement9" except the
     * second, "Adver2"; type and other fields stay unset, and list order is display order.
     */
    private ArrayList<Advertisement> populateLocalAdvertisementList() {
        ArrayList<Advertisement> advertisementList = new ArrayList<>();

        Advertisement advertisement = new Advertisement();
        advertisement.setId("Advertisement1");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Adver2");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Advertisement3");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Advertisement4");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Advertisement5");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Advertisement6");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Advertisement7");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Advertisement8");
        advertisementList.add(advertisement);

        advertisement = new Advertisement();
        advertisement.setId("Advertisement9");
        advertisementList.add(advertisement);

        return advertisementList;
    }

    @Override
    public void toBuyCoinsTransactionPage(Advertisement advertisement) {
        Log.i("Tag", "getActivity for BuyCoinsFragment = " + getActivity());
        Intent intent = new Intent(getActivity(), BuySellAdvertisementActivity.class);
        // The extras are keyed "advertisementID" and "type"; renaming either key here detaches the
        // value from any reader still using the old key.
        intent.putExtra("advertisementID", advertisement.getId());
        intent.putExtra("type", advertisement.getType());
        // CLEAR_TOP finishes any activities above an existing BuySellAdvertisementActivity in the
        // task and routes the intent to it instead of stacking a second copy on top; with the
        // standard launch mode that instance is itself recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
