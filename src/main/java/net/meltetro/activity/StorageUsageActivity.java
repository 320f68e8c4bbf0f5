/*
 * Builds a storage screen that lists the current username's chatrooms by the byte size of their
 * stored message text, largest first, with totals for size and message count above the list.
 * onCreate wires the list and starts LoadDataInBackground. Its doInBackground runs loadList and
 * then loadTotalSizeAndMessages off the UI thread, and the order matters because loadList fills
 * the totalSize field that the second method formats. Both methods reach views only through
 * runOnUiThread. onPostExecute shows the main layout and refreshes the adapter once the list is
 * filled. Tapping a business chatroom opens StorageUsageTagActivity, and any other type opens
 * StorageDetailActivity.
 */
package net.meltetro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Chatroom;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.StorageUsageAdapter;

public class StorageUsageActivity extends AppCompatActivity {
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    /**
     * The adapter displays this list. loadList builds and sorts the rows in tempChatroomListItems
     * first and then copies them here, so the adapter only sees the sorted result once
     * onPostExecute calls notifyDataSetChanged.
     */
    public ArrayList<Chatroom> chatroomListItems = new ArrayList<>();
    public ArrayList<Chatroom> tempChatroomListItems = new ArrayList<>();
    public StorageUsageAdapter adapter;
    ProgressDialog dialog;
    /**
     * A click is ignored while this is true, and this class only ever sets it to false.
     */
    public boolean isNextPageClicked = false;
    /**
     * Sum in bytes of message text over all chatrooms kept or dropped by loadList. It is reset at
     * the start of loadList and read by loadTotalSizeAndMessages.
     */
    public long totalSize = 0;
    public int totalMessage = 0;
    /**
     * Running sum of per-chatroom message counts, written to the totalMessages label as each
     * chatroom is read.
     */
    public int totalMsg = 0;

    //Toolbar AppBar
    public Toolbar toolbar;

    //LoadData
    TextView labelForProgressBar;

    /* UI */
    public LinearLayout lay_main;
    public TextView totalMessages, totalUsage;
    public ListView chatroomlist;
    public ProgressBar progressBar;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_storage_usage );

        application = (XunApplication) getApplication();

        /* Toolbar AppBar */
        toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        // The action bar exists here only because setSupportActionBar was called just before with
        // the toolbar. The up arrow it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setTitle( R.string.storage_usage_action_bar_title );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.back );

        // Registers this activity with the error reporter, passing the application's crash-report
        // flag.
        ExceptionReporter.register( this, "", application.isSendCrashReportOnOff() );

        //LoadData
        progressBar = findViewById( R.id.progressBar );
        labelForProgressBar = findViewById( R.id.labelForProgressBar );

        lay_main = findViewById( R.id.lay_main );

        // UI
        totalMessages = findViewById( R.id.totalMessages );
        totalUsage = findViewById( R.id.totalUsage );
        chatroomlist = findViewById( R.id.chatroomList );

        // The adapter gets the same list instance that loadList later clears and refills, so no
        // new adapter is needed after a load.
        adapter = new StorageUsageAdapter( chatroomListItems, getApplicationContext() );
        chatroomlist.setAdapter( adapter );
        chatroomlist.setFastScrollEnabled( true );
        chatroomlist.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> adapterView, View view, int i, long l ) {
                if( isNextPageClicked )
                    return;

                // Position i indexes chatroomListItems directly, matching the adapter's order. For
                // a business chatroom the uuid extra is what the tag screen uses to select tags by
                // business_uuid.
                if( chatroomListItems.get( i).getType().equals( "business" ) ) {
                    Intent nextPage = new Intent( StorageUsageActivity.this, StorageUsageTagActivity.class );
                    nextPage.putExtra( "userUuid", chatroomListItems.get( i ).getUserUuid() );
                    nextPage.putExtra( "chatroomID", chatroomListItems.get( i ).getID() );
                    nextPage.putExtra( "uuid", chatroomListItems.get( i ).getUuid() );
                    nextPage.putExtra( "name", chatroomListItems.get( i ).getName() );
                    nextPage.putExtra( "image", chatroomListItems.get( i ).getImage() );
                    nextPage.putExtra( "chatroomType", chatroomListItems.get( i ).getType() );
                    startActivity( nextPage );
                } else {
                    // For other types, the chatroom ID is stored on the application before the
                    // detail screen opens. totalStorage carries the byte count summed in loadList.
                    application.setCurrentChatroomID( chatroomListItems.get( i ).getID() );
                    Intent nextPage = new Intent( StorageUsageActivity.this, StorageDetailActivity.class );
                    nextPage.putExtra( "chatroomID", chatroomListItems.get( i ).getID() );
                    nextPage.putExtra( "chatroomType", chatroomListItems.get( i ).getType() );
                    nextPage.putExtra( "totalStorage", chatroomListItems.get( i ).getMemorySize() );
                    // The wallet chatroom gets a fixed label and the wallet_big drawable encoded
                    // as JPEG bytes at quality 100, so the image extra has the same byte[] form as
                    // getImage. The cast requires that resource to be a bitmap drawable.
                    if( chatroomListItems.get( i ).getID().equals( BuildConfig.crypto_wallet_chatroom_jid ) ) {
                        Drawable drawable = getResources().getDrawable( R.drawable.wallet_big );
                        Bitmap bitmap = ( (BitmapDrawable) drawable ).getBitmap();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress( Bitmap.CompressFormat.JPEG, 100, bos );
                        byte[] bb = bos.toByteArray();
                        nextPage.putExtra( "name", "Wallet Notifications");
                        nextPage.putExtra( "image", bb );
                    }
                    else {
                        nextPage.putExtra( "name", chatroomListItems.get( i ).getName() );
                        nextPage.putExtra( "image", chatroomListItems.get( i ).getImage() );
                    }
                    startActivity( nextPage );
                }
            }
        } );

        //LoadData
        isNextPageClicked = false;
        // The "" argument is not read by doInBackground.
        LoadDataInBackground loadDataInBackground = new LoadDataInBackground();
        loadDataInBackground.execute( "" );
    }

    class LoadDataInBackground extends AsyncTask<String, String, Boolean> {
        /**
         * Runs on the UI thread before doInBackground starts, so the progress views appear before
         * any query runs.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            // Start the loading
            progressBar.setVisibility( View.VISIBLE );
            labelForProgressBar.setVisibility( View.VISIBLE );
        }

        /**
         * Runs off the UI thread. The null result is ignored by onPostExecute.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // clear the list data
            loadList();
            loadTotalSizeAndMessages();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The main layout stays hidden until both methods have finished, so totals and list
            // appear together.
            lay_main.setVisibility( View.VISIBLE );
            adapter.notifyDataSetChanged();
            progressBar.setVisibility( View.GONE );
            labelForProgressBar.setVisibility( View.GONE );
        }
    }

    /**
     * Selects the current username's chatrooms and, for each one, counts its messages and sums the
     * byte length of each non-empty msg_content. Only chatrooms with a positive size are kept,
     * sorted largest first. Example: contents "hi", "" and "hello" give 2 + 0 + 5 = 7 bytes,
     * because the empty row is skipped.
     */
    public void loadList() {
        // Both lists are cleared so a repeated load does not append to old rows.
        totalSize = 0;
        chatroomListItems.clear();
        tempChatroomListItems.clear();

        // Single quotes in the username are doubled so the value stays inside the SQL string
        // literal. String.valueOf turns a null username into the text "null".
        String selectChatroomQuery = "SELECT " +
                "id, " +
                "chatroom_id, " +
                "chatroom_name, " +
                "chatroom_image_path, " +
                "chatroom_type ," +
                "chatroom_business_uuid " +
                "FROM chatroom " +
                "WHERE chatroom_belong_id = '" + String.valueOf( application.getUsername() ).replace( "'", "''" ) + "'";

        Log.i( tag, selectChatroomQuery );

        // The code reads each row as a list of column values in SELECT order: 0 id, 1 chatroom_id,
        // 2 name, 3 image path, 4 type, 5 business uuid.
        ArrayList chatroomResults = db.freeStyleSelect( selectChatroomQuery );

        Log.i( tag, "chatroomResults.size() = " + chatroomResults.size() );

        if( !chatroomResults.isEmpty() ) {
            for( int i = 0; i < chatroomResults.size(); i++ ) {
                // A failure on one row, such as a null column reaching toString or a non-numeric
                // id, skips only that chatroom.
                try {
                    Log.i( tag, "C" + i + ") " + chatroomResults.get( i ) );
                    Chatroom chatroom = new Chatroom();

                    chatroom.setRowID( Long.valueOf( ( ( (ArrayList) chatroomResults.get( i ) ).get( 0 ) ).toString() ) );
                    chatroom.setID( ( ( (ArrayList) chatroomResults.get( i ) ).get( 1 ) ).toString() );
                    chatroom.setName( ( ( (ArrayList) chatroomResults.get( i ) ).get( 2 ) ).toString() );

                    // A null or empty path leaves the chatroom without an image. Any other path is
                    // read through General.readImageFile.
                    if( ( (ArrayList) chatroomResults.get( i ) ).get( 3 ) != null ) {
                        if( !( ( (ArrayList) chatroomResults.get( i ) ).get( 3 ) ).toString().equals( "" ) ) {
                            chatroom.setImage( General.readImageFile( ( ( (ArrayList) chatroomResults.get( i ) ).get( 3 ) ).toString() ) );
                        } else {
                            chatroom.setImage( null );
                        }
                    } else {
                        chatroom.setImage( null );
                    }

                    chatroom.setBelongID( application.getUsername() );
                    chatroom.setType( ( ( (ArrayList) chatroomResults.get( i ) ).get( 4 ) ).toString() );
                    chatroom.setUuid( ( ( (ArrayList) chatroomResults.get( i ) ).get( 5 ) ).toString() );

                    // The count comes from a separate count query on owner and chatroom ID. The
                    // label is updated after each chatroom, so the total grows while rows load.
                    chatroom.setTotalMessages( totalMessagesForSingleChatroom( chatroom.getID() ) );
                    totalMsg += chatroom.getTotalMessages();
                    runOnUiThread( new Runnable() {
                        public void run() {
                            totalMessages.setText( addThousandsSeparator( totalMsg ) );
                        }
                    } );

                    // This query filters on the chatroom ID only, with the ID's quotes doubled as
                    // above.
                    String selectChatroomQuery02 = "SELECT " +
                            "id," +
                            "msg_content " +
                            "FROM chat " +
                            "WHERE msg_chatroom_id = '" + chatroom.getID().replace( "'", "''" ) + "'";

                    Log.i( tag, selectChatroomQuery02 );
                    ArrayList chatroomResults2 = db.freeStyleSelect( selectChatroomQuery02 );
                    Log.i( tag, "chatroomResults2.size() = " + chatroomResults2.size() );

                    if( !chatroomResults2.isEmpty() ) {
                        long totalChatroomSize = 0;

                        for( int j = 0; j < chatroomResults2.size(); j++ ) {
                            try {
                                // Rows with empty content are skipped. Size is the length of
                                // getBytes in the platform default charset, so a character outside
                                // ASCII can count as more than one byte.
                                if( !( ( (ArrayList) chatroomResults2.get( j ) ).get( 1 ).equals( "" ) ) ) {
                                    long size = Long.valueOf( ( ( (ArrayList) chatroomResults2.get( j ) ).get( 1 ).toString() ).getBytes().length );
                                    totalChatroomSize += size;
                                    // Set inside the loop, so it holds the running sum and equals
                                    // the chatroom total after the last row. A chatroom with no
                                    // non-empty rows keeps its default memory size.
                                    chatroom.setMemorySize( totalChatroomSize );
                                }
                            } catch( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                        totalSize += totalChatroomSize;
                    }

                    // Chatrooms with no counted bytes are dropped, so the list can be shorter than
                    // the query result.
                    if( chatroom.getMemorySize() > 0 ) {
                        tempChatroomListItems.add( chatroom );
                    }
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }

        // Returning -1 when the first size is larger gives descending order. Collections.sort is
        // stable, so chatrooms of equal size keep their query order.
        Collections.sort( tempChatroomListItems, new Comparator<Chatroom>() {    //Largest to smallest
            @Override
            public int compare( Chatroom one, Chatroom other ) {
                int returnVal = compareMemorySize( one, other );
                if( returnVal == 0 )
                    returnVal = compareMemorySize( one, other );

                return returnVal;
            }

            // Explicit comparisons are used instead of subtracting two longs, which could overflow
            // when narrowed to an int.
            public int compareMemorySize( Chatroom one, Chatroom other ) {
                //descending order by memory size
                long a, b;
                a = one.getMemorySize();
                b = other.getMemorySize();
                if( a > b )
                    return -1;
                else if( a == b )
                    return 0;
                else
                    return 1;
            }
        } );

        chatroomListItems.addAll( tempChatroomListItems );
    }

    /**
     * Formats totalSize with truncating division by 1024 at each step. Examples: 0 bytes leaves
     * the text empty, 1 to 1024 bytes give "0 KB", 5000 gives 4 KB, and 3,221,225,472 gives 3072
     * MB and so "3 GB".
     */
    public void loadTotalSizeAndMessages() {
        ArrayList<String> allSize = new ArrayList<>();
        String sizeFormat= "";

        if( totalSize > 0 ) {
            if( totalSize > 1024 ) {    //1024 is == 1KB
                if( totalSize / 1024 > 1024 ) {
                    long sizeForMB = totalSize / 1024 / 1024;

                    if( sizeForMB > 1024 ) {
                        sizeForMB = sizeForMB / 1024;

                        sizeFormat = String.valueOf( sizeForMB ) + " GB";
                    } else {
                        sizeFormat = String.valueOf( sizeForMB ) + " MB";
                    }
                } else {
                    sizeFormat = String.valueOf( totalSize / 1024 ) + " KB";
                }
            } else {
                sizeFormat = "0 KB";
            }
        }

        // A final copy is needed so the anonymous Runnable can capture the text.
        final String usage = sizeFormat;
        runOnUiThread( new Runnable() {
            public void run() {
                totalUsage.setText( usage );
            }
        } );
    }

    /**
     * Counts chat rows whose owner is the current username and whose chatroom ID matches, quoting
     * both values as loadList does.
     */
    public int totalMessagesForSingleChatroom( String receiverChatroomID ) {
        String whereClause = "msg_chatroom_belong_id = '" + String.valueOf( application.getUsername() ).replace( "'", "''" ) + "' AND msg_chatroom_id = '" + String.valueOf( receiverChatroomID ).replace( "'", "''" ) + "'";

        return DatabaseHelper.dbCountRecords( "chat", whereClause );
    }

    // This is to add thousands separator to numbers
    private String addThousandsSeparator( int i ) {
        // String.format with %,d groups digits by the default locale. Example: 1234567 becomes
        // "1,234,567" where the grouping sign is a comma. The result stays null only if the caught
        // exception is thrown.
        String result = null;

        try {
            result = String.format( "%,d", i );
        } catch( NumberFormatException nfe ) {
            nfe.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();
        // The home ID is sent by the toolbar's up arrow. The call still falls through to the
        // superclass afterwards.
        if( id == android.R.id.home ) {
            onBackPressed();
        }

        return super.onOptionsItemSelected( item );
    }

}
