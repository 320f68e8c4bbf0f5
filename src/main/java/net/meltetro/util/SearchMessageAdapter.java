/*
 * Renders chatroom search results in a list, one row per Chatroom, showing its name and last
 * message with the first occurrence of searchString tinted green, bold and 10% larger. Rows of
 * type "business" show the department name and a one-line message; when the match starts at index
 * 40 or later, only a window around it is shown between ellipses. Other rows show a two-line
 * message with larger emoji. setSearchString only swaps the query used by later getView calls; the
 * adapter does not refresh itself.
 */
package net.meltetro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Chatroom;

public class SearchMessageAdapter extends BaseAdapter
{
    private String tag = this.getClass().getSimpleName();

    private Context context;
    private boolean selectionAction = false;
    /**
     * Read by position on every getView call, so each element must be a Chatroom with non-null
     * type and last message.
     */
    public ArrayList<Chatroom> listData;
    private XunApplication application;
    /**
     * Matched with contains against the lowercased message, so only a lowercase query can match
     * letters; an empty string matches at index 0 and gives zero-length highlight spans.
     */
    private String searchString = "";

    /**
     * The raw list is stored as ArrayList<Chatroom>, so a non-Chatroom element fails with
     * ClassCastException when getView reads it.
     */
    public SearchMessageAdapter(ArrayList chatroomList, String search, Context context)
    {
        Log.i(tag, "listData.size() = " + chatroomList.size());
        this.listData = chatroomList;
        this.searchString = search;
        this.context = context;
        this.application = (XunApplication) context.getApplicationContext();
    }

    public int getCount()
    {
        return listData.size();
    }

    public Object getItem(int position)
    {
        return listData.get(position);
    }

    public long getItemId(int position)
    {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    class ViewHolder
    {
        EmojiTextView messageChatroomName;
        EmojiTextView messageBusinessName;
        EmojiTextView messageLastMsg;
        EmojiTextView messageBusinessLastMsg;
        LinearLayout messageChatroomLastMsgRow;
        LinearLayout messageBusinessRow;
    }

    @SuppressLint("ResourceType")
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored and a new row is inflated every time, so this holder lives only
        // for this call and is never stored as a tag.
        ViewHolder viewHolder = new ViewHolder();
        final XunApplication application = (XunApplication) parent.getContext().getApplicationContext();

        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_message, null);
        viewHolder.messageChatroomName = convertView.findViewById(R.id.messageChatroomName);        
        viewHolder.messageChatroomLastMsgRow = convertView.findViewById(R.id.messageChatroomLastMsgRow);
        viewHolder.messageBusinessRow = convertView.findViewById(R.id.messageBusinessRow);
        viewHolder.messageBusinessName = convertView.findViewById(R.id.messageBusinessName);
        viewHolder.messageBusinessLastMsg = convertView.findViewById(R.id.messageBusinessLastMsg);
        viewHolder.messageLastMsg = convertView.findViewById(R.id.messageLastMsg);

        viewHolder.messageChatroomName.setText(listData.get(position).getName());

        // The last-message row is shown for both row types; only which of its children are visible
        // differs.
        viewHolder.messageChatroomLastMsgRow.setVisibility(View.VISIBLE);
        if (listData.get(position).getType().equals("business"))
        {
            viewHolder.messageLastMsg.setVisibility(View.GONE);

            viewHolder.messageBusinessRow.setVisibility(View.VISIBLE);
            viewHolder.messageBusinessName.setVisibility(View.VISIBLE);
            viewHolder.messageBusinessName.setText(listData.get(position).getDepartmentName());

            // Business rows get a single line, which is why a late match is cut down to a window
            // below.
            viewHolder.messageBusinessLastMsg.setMaxLines(1);
            // Real newlines become carriage returns, a same-length swap, so the index found in
            // this lowercased copy also fits the original-case text spanned below.
            String regex = listData.get(position).getLastMessage().toLowerCase().replace("\n", "\r");
            if (regex.contains(searchString))
            {
                int start = regex.indexOf(searchString);
                int stop = start + searchString.length();

                // Matches starting before index 40 are highlighted in the full message; later ones
                // use the window branch, whose substring needs start of at least 20.
                if (start < 40)
                {
                    Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(listData.get(position).getLastMessage().replace("\n", "\r"));

                    wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.xun_green)), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), start, stop, 0);
                    wordToSpan.setSpan(new RelativeSizeSpan(1.1f), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    viewHolder.messageBusinessLastMsg.setText(wordToSpan, TextView.BufferType.SPANNABLE);
                }
                else
                {
                    String lastMessage = listData.get(position).getLastMessage().replace("\n", "\r");
                    // Keeps up to 20 characters on each side of the match, e.g. start 50 with a
                    // 3-letter query takes indexes 30 to 72, fewer near the end of the text.
                    String result = "..." + lastMessage.substring(start-20, Math.min(stop+20, lastMessage.length())) + "...";

                    Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(result);

                    // The match starts after the leading "..." and 20 characters of context
                    wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.xun_green)),
                            23, 23 + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 23, 23 + searchString.length(), 0);
                    wordToSpan.setSpan(new RelativeSizeSpan(1.1f), 23, 23 + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    viewHolder.messageBusinessLastMsg.setText(wordToSpan, TextView.BufferType.SPANNABLE);
                }
            }
            else
            {
                // Without a match the text is shown plainly, with literal backslash-n sequences
                // turned into newlines rather than the carriage-return swap used above.
                viewHolder.messageBusinessLastMsg.setText(listData.get(position).getLastMessage().replace("\\n", "\n"));
            }
        }
        else
        {
            viewHolder.messageBusinessRow.setVisibility(View.GONE);
            viewHolder.messageLastMsg.setVisibility(View.VISIBLE);
            // Emoji are drawn at 1.5 times the current text size, truncated to whole pixels.
            viewHolder.messageLastMsg.setEmojiSize((int) (viewHolder.messageLastMsg.getTextSize() * 1.5));
            viewHolder.messageLastMsg.setMaxLines(2);

            // The backslash-n to newline swap shortens the text, so it is applied to both this
            // search copy and the spanned text below to keep start and stop aligned.
            String regex = listData.get(position).getLastMessage().replace("\\n", "\n").toLowerCase();
            if (regex.contains(searchString))
            {
                int start = regex.indexOf(searchString);
                int stop = start + searchString.length();

                Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(listData.get(position).getLastMessage().replace("\\n", "\n"));

                wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.xun_green)), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), start, stop, 0);
                wordToSpan.setSpan(new RelativeSizeSpan(1.1f), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.messageLastMsg.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            }
            else
            {
                viewHolder.messageLastMsg.setText(listData.get(position).getLastMessage().replace("\\n", "\n"));
            }
        }

        return convertView;
    }

    public void setSearchString(String searchString)
    {
        this.searchString = searchString;
    }
}
