/*
 * Shows a cancelable bottom-sheet dialog that lists strings under a title and reports which one
 * the user picks. Each displayBottomSheetDialog call stores the context, title and list, resets
 * the selection to empty, builds a new dialog and adapter, and shows it at once. A tap dismisses
 * the dialog, stores the chosen string and passes it, along with its index, to the registered
 * BottomSheetDialogClick. setBottomSheetDialogClick must be called before the user can tap an
 * item, because the tap handler calls the listener with no null check.
 */
package net.meltetro.util;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.R;

public class BottomSheetDialogManager {
    private Context context;
    private View bottomSheetDialogView;
    private ListView bottomSheetDialogListView;
    private TextView tvBottomSheetDialogTitle;
    private BottomSheetDialog bottomSheetDialog;
    private BottomSheetDialogClick bottomSheetDialogClick;

    private String[] bottomSheetDialogList;
    private String bottomSheetDialogTitle;
    private String selectedValue;


    private void createBottomSheetDialog(){
        // Inflated with no parent because the view is attached to the dialog later through
        // setContentView.
        bottomSheetDialogView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_listview,null);
        bottomSheetDialogListView = bottomSheetDialogView.findViewById(R.id.listview);
        tvBottomSheetDialogTitle = bottomSheetDialogView.findViewById(R.id.tvBottomSheetDialogTitle);
        bottomSheetDialog = new BottomSheetDialog(context);
    }

    public void displayBottomSheetDialog(Context context, String bottomSheetDialogTitle, String[] bottomSheetDialogList){
        this.context = context;
        this.bottomSheetDialogTitle = bottomSheetDialogTitle;
        this.bottomSheetDialogList = bottomSheetDialogList;
        // getSelectedValue returns "" until an item is tapped in this newly shown dialog.
        selectedValue = "";
        createBottomSheetDialog();
        setupBSDAdapter();
    }

    public void setBottomSheetDialogClick(BottomSheetDialogClick event){
        bottomSheetDialogClick = event;
    }

    public String getSelectedValue(){
        return selectedValue;
    }

    /**
     * Turns each string of the array into one row, using its index as the item id.
     */
    private class BottomSheetDialogAdapter extends BaseAdapter{
        Context context;
        String[] bottomSheetDialogList;

        public BottomSheetDialogAdapter(Context context, String[] bottomSheetDialogList){
            this.context = context;
            this.bottomSheetDialogList = bottomSheetDialogList;
        }

        @Override
        public int getCount() {
            return bottomSheetDialogList.length;
        }

        @Override
        public Object getItem(int i) {
            return bottomSheetDialogList[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and the recycled view passed in is ignored.
            View row = inflater.inflate(R.layout.layout_textview, viewGroup, false);
            TextView textview = row.findViewById(R.id.textview);
            textview.setText(bottomSheetDialogList[i]);
            return row;
        }
    }

    private void setupBSDAdapter(){
        // set dialog title
        tvBottomSheetDialogTitle.setText(bottomSheetDialogTitle);

        // set dialog list view
        BottomSheetDialogAdapter bottomSheetDialogAdapter = new BottomSheetDialogAdapter(context, bottomSheetDialogList);
        bottomSheetDialogListView.setAdapter(bottomSheetDialogAdapter);
        bottomSheetDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog is dismissed before the selection is stored and the listener is
                // called, so the listener may open another dialog without this one still being on
                // screen.
                bottomSheetDialog.dismiss();
                selectedValue = bottomSheetDialogList[position];
                bottomSheetDialogClick.onBottomSheetDialogClick(selectedValue, position);
            }
        });

        // set dialog content and show it
        bottomSheetDialog.setCancelable(true);
        // The view must be set before show(), or the dialog would open with no content.
        bottomSheetDialog.setContentView(bottomSheetDialogView);
        bottomSheetDialog.show();
    }

    public interface BottomSheetDialogClick {
        void onBottomSheetDialogClick(String selectedValue, int position);
    }
}
