/*
 * Lists saved documents with their name, size and date, and narrows the list with a
 * case-insensitive search on document names. getFilter always searches searchResultDocumentList,
 * the list passed to the constructor as its last argument, and swaps the result into listData,
 * which onBindViewHolder and getItemCount read. After each filter pass, the new count and the
 * stored search string go to the RecyclerViewSearchResult callback. The caller therefore has to
 * store the query with setSearchString before filtering for the reported string to match. A row
 * tap reports only its adapter position through DocumentListInterface, so the receiver must
 * resolve it against the list currently shown.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import net.meltetro.R;
import net.meltetro.interfaces.DocumentListInterface;
import net.meltetro.model.DocumentList;
import net.meltetro.util.RecyclerViewSearchResult;

public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.documentList> implements Filterable {

    private String tag = this.getClass().getSimpleName();
    /**
     * listData is what the rows show and is replaced by each filter result;
     * searchResultDocumentList is the fixed source that every filter pass reads.
     */
    private ArrayList<DocumentList> listData, searchResultDocumentList;
    private Context context;
    private DocumentListInterface documentListInterface;
    private String searchString;
    private RecyclerViewSearchResult searchResult;

    public DocumentListAdapter(ArrayList<DocumentList> listData, Context context, DocumentListInterface documentListInterface, String searchString, RecyclerViewSearchResult searchResult, ArrayList<DocumentList> searchResultDocumentList) {
        Log.i(tag, "listData.size() = " + listData.size());
        this.listData = listData;
        this.context = context;
        this.documentListInterface = documentListInterface;
        this.searchString = searchString;
        this.searchResult = searchResult;
        this.searchResultDocumentList = searchResultDocumentList;
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                FilterResults filterResults = new FilterResults();

                // An empty query returns the source list itself rather than a new list, so
                // listData then refers to the same list the filter searches.
                if (charString.isEmpty() || charString == null) {
                    filterResults.values = searchResultDocumentList;
                    filterResults.count = searchResultDocumentList.size();
                } else {
                    // SubList
                    ArrayList<DocumentList> searchResultList = new ArrayList<>();
                    // The search runs over searchResultDocumentList, the list handed in by the
                    // caller, so a broader query finds every matching document again.
                    for (DocumentList singleMessage : searchResultDocumentList) {
                        // Both sides are lowercased, so the name "Invoice" matches the query
                        // "VOI".
                        if (singleMessage.getDocumentName().toLowerCase().contains(charString.toLowerCase())) {
                            searchResultList.add(singleMessage);
                        }
                    }
                    filterResults.values = searchResultList;
                    filterResults.count = searchResultList.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast matches because both branches of performFiltering store an ArrayList of
                // DocumentList.
                listData = (ArrayList<DocumentList>) filterResults.values;
                // The callback gets the new row count and the searchString field, not the query
                // text the filter ran with.
                searchResult.onResultChange(getItemCount(), searchString);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Stores the text that publishResults reports to the search callback; the filter never uses
     * this value as its query.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public documentList onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context).inflate
                (R.layout.adapter_document_list, parent, false);
        return new documentList(view);
    }

    @Override
    public void onBindViewHolder(final documentList holder, final int position) {
        holder.documentName.setText(listData.get(position).getDocumentName());
        holder.documentSize.setText(listData.get(position).getDocumentSize());
        // The stored date is read as milliseconds since the epoch and printed as
        // day/month/four-digit year.
        String documentDate = DateFormat.format("dd/MM/yyyy", new java.util.Date(listData.get(position).getDocumentDate())).toString();
        holder.documentSavedTime.setText(documentDate);
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    public class documentList extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView documentName, documentSize, documentSavedTime;

        public documentList(View itemView) {
            super(itemView);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);
            documentName = itemView.findViewById(R.id.documentName);
            documentSize = itemView.findViewById(R.id.documentSize);
            documentSavedTime = itemView.findViewById(R.id.documentSavedTime);
        }

        @Override
        public void onClick(View view) {
            // The position indexes listData as currently filtered, not the source list.
            documentListInterface.documentFilePath(getAdapterPosition());
        }
    }

}
