/*
 * Lists languages and ticks the one whose code matches the stored selected code, ignoring case. A
 * tap only reports the tapped Language through LanguageItemClick; the adapter does not move the
 * tick itself. The tick changes only after setSelectedLanguageCode is called and the rows are
 * bound again.
 */
package net.meltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Language;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.SingleLanguageItem> {

    private List<Language> languageList;
    private boolean isSelected = true;
    private Context context;
    private LanguageItemClick itemClick;
    private XunApplication application;
    private String selectedLanguageCode;

    public LanguageAdapter(Context context, List languageList, LanguageItemClick itemClick, String selectedCode) {
        application = (XunApplication) context.getApplicationContext();

        this.context = context;
        this.itemClick = itemClick;
        this.languageList =languageList;
        // A null or empty code falls back to "en", so some row can still be ticked when no choice
        // was passed in.
        selectedLanguageCode = TextUtils.isEmpty(selectedCode)?"en":selectedCode;
    }

    @Override
    public SingleLanguageItem onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_language, parent, false);

        return new SingleLanguageItem(layoutView);
    }

    @Override
    public void onBindViewHolder(SingleLanguageItem holder, int position) {
        Language language = languageList.get(position);
        holder.tvEnglishText.setText(language.getLanguageName());
        holder.tvLanguageExampleText.setText(language.getLanguageExampleText());

        Log.d("languageAdapter","selected language code = "+selectedLanguageCode);
        Log.d("languageAdapter","get language code = "+language.getLanguageCode());

        // Both codes are lowercased before comparing, so "EN" and "en" count as the same language.
        if(language.getLanguageCode().toLowerCase().equals(selectedLanguageCode.toLowerCase())){
            holder.ivSelectTick.setVisibility(View.VISIBLE);
        }else{
            holder.ivSelectTick.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return languageList.size();
    }

    public String getSelectedLanguageCode() {
        return selectedLanguageCode;
    }

    /**
     * Only stores the code and does not redraw. Visible ticks update when rows are next bound.
     */
    public void setSelectedLanguageCode(String selectedLanguageCode) {
        this.selectedLanguageCode = selectedLanguageCode;
    }

    public class SingleLanguageItem extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView tvEnglishText,tvLanguageExampleText;
        private ImageView ivSelectTick;

        public SingleLanguageItem(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            tvEnglishText=itemView.findViewById(R.id.tvEnglishText);
            tvLanguageExampleText=itemView.findViewById(R.id.tvLanguageExampleText);
            ivSelectTick = itemView.findViewById(R.id.ivSelectTick);

        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION appears when the holder's item was removed or the layout is still
            // pending. Such taps, and taps with no listener set, are ignored.
            if(itemClick!=null && position != RecyclerView.NO_POSITION){
                itemClick.changeLanguage(languageList.get(position));
            }
        }
    }

    /**
     * Implemented by the screen that owns the list; it receives the tapped Language and decides
     * what to do with it.
     */
    public interface LanguageItemClick{
        void changeLanguage(Language language);
    }
}
