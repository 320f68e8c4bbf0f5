/*
 * Shows how much stored message text each tag of one business uses, largest first, under a header
 * for the business and its totals. onCreate reads the chatroom ID, name, image and uuid extras,
 * wires the list and starts LoadTotalDataInBackground. That task runs loadList and then
 * loadTotalSizeAndMessages off the UI thread. loadList fills totalSize and the tag list that the
 * second method formats and counts. The memoryUsed field is shared: it holds the raw byte total
 * during loadList and the formatted text afterwards. displayInfo puts memoryUsed into the header
 * from both onResume and onPostExecute. Tapping a tag opens StorageDetailActivity with that tag's
 * data.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Tag;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.StorageUsageTagAdapter;

public class StorageUsageTagActivity extends AppCompatActivity {
    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private DatabaseHelper db = DatabaseHelper.getInstance();
    public ArrayList<Tag> chatroomListItems = new ArrayList<>();
    public ArrayList<Tag> tempChatroomListItems = new ArrayList<>();
    public StorageUsageTagAdapter adapter;
    /**
     * chatroomID, tagID, name and uuid come from the intent. chatroomType, departmentName and
     * defaultColor are only assigned here, so displayInfo receives their defaults. memoryUsed
     * starts as a single space, so the header shows a blank until loading ends.
     */
    public String tagID = "", chatroomID = "", name = "", uuid = "", memoryUsed = " ", chatroomType = "",
            departmentName = "", defaultColor = "";
    /**
     * Image bytes from the intent, or null when the extra is absent.
     */
    public byte[] image = null;
    public boolean isNextPageClicked = false;
    /**
     * Sum in bytes of message text over every tag of the business. It is filled by loadList and
     * formatted by loadTotalSizeAndMessages.
     */
    public long totalSize = 0;
    /**
     * Sum of the per-tag message counts added by loadTotalSizeAndMessages.
     */
    public int totalMessage = 0;

    LinearLayout parentLayout;

    //Toolbar AppBar
    public Toolbar toolbar;
    private ImageButton back;
    private LinearLayout receiverChatroomInfo, sectionTotal;
    private TextView receiverInitial, totalMessages, totalUsage;
    private EmojiTextView receiverName;
    private ImageView receiverPhoto;
    private RelativeLayout sectionList;
    public LinearLayout businessInfoRow;
    public EmojiTextView businessDepartmentName;

    /* UI */
    public ListView chatroomlist;

    ProgressBar progressBar;
    TextView labelForProgressBar;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_storage_usage_tag );

        // The whole screen is hidden during loading and shown again in onPostExecute.
        parentLayout = findViewById( R.id.storageUsageTag_parentLayout );

        /* Toolbar AppBar */
        toolbar = findViewById( R.id.toolbar );
        // This screen uses its own back button, which calls onBackPressed, instead of an
        // action-bar up arrow.
        back = findViewById( R.id.back );
        back.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed();
            }
        } );

        receiverChatroomInfo = findViewById( R.id.receiverChatroomInfo );
        businessInfoRow = findViewById( R.id.businessInfoRow );
        businessDepartmentName = findViewById( R.id.businessDepartmentName );
        receiverInitial = findViewById( R.id.receiverInitial );
        receiverPhoto = findViewById( R.id.receiverPhoto );
        receiverName = findViewById( R.id.receiverName );

        //LoadData
        progressBar = findViewById( R.id.progressBarList );
        labelForProgressBar = findViewById( R.id.labelForListProgressBar );

        application = (XunApplication) getApplication();

        // Registers this activity with the error reporter, passing the application's crash-report
        // flag.
        ExceptionReporter.register( this, "", application.isSendCrashReportOnOff() );

        // Thread.setDefaultUncaughtExceptionHandler is process-wide. It applies to every thread
        // with no handler of its own, for as long as the process runs, not just while this screen
        // is open.
        Thread.setDefaultUncaughtExceptionHandler( new MyExceptionHandler( this ) );

        // getStringExtra returns null for a missing extra. A null uuid reaches loadList's query as
        // the text "null".
        if( getIntent() != null ) {
            Intent intent = getIntent();
            chatroomID = intent.getStringExtra( "chatroomID" );
            tagID = intent.getStringExtra( "tagID" );
            name = intent.getStringExtra( "name" );

            // Stays null when the caller sent no image, which the first screen does when the
            // chatroom has no image.
            if( intent.getByteArrayExtra( "image" ) != null ) {
                Log.i( tag, "asd Have Image" );
                image = intent.getByteArrayExtra( "image" );
            } else {
                Log.i( tag, "asd No Image" );
                image = null;
            }

            // loadList selects tags whose business_uuid equals this value.
            uuid = intent.getStringExtra( "uuid" );
        }

        // UI
        totalMessages = findViewById( R.id.totalMessages );
        totalUsage = findViewById( R.id.totalUsage );
        chatroomlist = findViewById( R.id.tag_list );

        // The adapter shares the chatroomListItems instance that loadList clears and refills.
        adapter = new StorageUsageTagAdapter( chatroomListItems, application.getApplicationContext() );
        chatroomlist.setAdapter( adapter );
        chatroomlist.setFastScrollEnabled( true );
        chatroomlist.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> adapterView, View view, int i, long l ) {
                // Passes the clicked tag's ID, business uuid, name and image bytes. This listener
                // does not check isNextPageClicked.
                Intent nextPage = new Intent( StorageUsageTagActivity.this, StorageDetailActivity.class );
                nextPage.putExtra( "tagID", chatroomListItems.get( i ).getTagID() );
                nextPage.putExtra( "uuid", chatroomListItems.get( i ).getTagBusinessUuid() );
                nextPage.putExtra( "name", chatroomListItems.get( i ).getTagName() );
                nextPage.putExtra( "image", chatroomListItems.get( i ).getTagImageInByte() );
                startActivity( nextPage );
            }
        } );

        //LoadData
        isNextPageClicked = false;
        // The task starts after every view and extra is in place, since its methods read uuid and
        // write to those views.
        LoadTotalDataInBackground backgroundTask = new LoadTotalDataInBackground();
        backgroundTask.execute( "" );
    }

    @Override
    protected void onResume() {
        // onResume runs after onCreate, so the first call shows the initial memoryUsed before the
        // background task ends. Later resumes show the formatted total.
        super.onResume();
        // Each resume redraws the header with memoryUsed.
        displayInfo( name, image, defaultColor, departmentName, chatroomType, memoryUsed );
    }

    /**
     * Fills the header. Any pending Picasso load into receiverPhoto is cancelled first, so it
     * cannot replace the picture set here. A "private" type draws a personal picture keyed by
     * chatroomID, and any other type, including the empty default, draws a business-department
     * picture. chatroomType must not be null, since equals is called on it.
     */
    public void displayInfo( String name, byte[] image, String defaultColor, String departmentName, String chatroomType, String memoryUsed ) {
        receiverChatroomInfo.setVisibility( View.VISIBLE );
        back.setVisibility( View.VISIBLE );

        receiverName.setText( name );

        Picasso.with( getApplicationContext() ).cancelRequest( receiverPhoto );

        if( chatroomType.equals( "private" ) ) {
            General.displayPersonalPicture( getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto,
                    image, name, defaultColor, chatroomID );
        } else {
            General.displayBusinessDepartment( getApplicationContext(), application.getScreenDensity(), receiverInitial, receiverPhoto,
                    image, departmentName, defaultColor );
        }

        businessInfoRow.setVisibility( View.VISIBLE );

        // The businessDepartmentName view receives the memory usage text here, not a department
        // name.
        businessDepartmentName.setText( memoryUsed );
    }

    /**
     * Does no background work. Its onPostExecute refreshes the adapter, hides the progress views
     * and shows the list.
     */
    class LoadTagListInBackground extends AsyncTask<String, String, Boolean> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground( String... params ) {
            return null;
        }

        @Override
        protected void onPostExecute( Boolean result ) {
            super.onPostExecute( result );
            adapter.notifyDataSetChanged();
            progressBar.setVisibility( View.GONE );
            labelForProgressBar.setVisibility( View.GONE );
            chatroomlist.setVisibility( View.VISIBLE );
        }
    }

    class LoadTotalDataInBackground extends AsyncTask<String, String, Boolean> {
        protected void onPreExecute() {
            super.onPreExecute();
            parentLayout.setVisibility( View.GONE );
            // Start the loading
            progressBar.setVisibility( View.VISIBLE );
            labelForProgressBar.setVisibility( View.VISIBLE );
        }

        /**
         * Runs off the UI thread. loadList must come first because loadTotalSizeAndMessages reads
         * the totalSize and tag list it fills.
         */
        @Override
        protected Boolean doInBackground( String... params ) {
            // clear the list data
            loadList();
            loadTotalSizeAndMessages();

            return null;
        }

        @Override
        protected void onPostExecute( Boolean result ) {
            super.onPostExecute( result );
            adapter.notifyDataSetChanged();
            progressBar.setVisibility( View.GONE );
            labelForProgressBar.setVisibility( View.GONE );
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
            // once. By then memoryUsed holds the formatted total.
            runOnUiThread( new Runnable() {
                public void run() {
                    displayInfo( name, image, defaultColor, departmentName, chatroomType, memoryUsed );
                }
            } );
            // The screen is shown only after the header and list are filled.
            parentLayout.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Selects the tags of the business given by uuid and, for each one, sums the byte length of
     * each non-empty msg_content in chat rows with that tag ID. Tags with a positive size are
     * kept, sorted largest first.
     */
    public void loadList() {
        chatroomListItems.clear();
        tempChatroomListItems.clear();

        // Single quotes in uuid are doubled so the value stays inside the SQL string literal.
        String selectChatroomQuery = "SELECT " +
                "id,tag_id, " +
                "tag_name, " +
                "tag_image," +
                "tag_default_color " +
                "FROM tag " +
                "WHERE business_uuid = '" + String.valueOf( uuid ).replace( "'", "''" ) + "'";

        Log.i( tag, selectChatroomQuery );

        // Each row is read as a list in SELECT order: 0 id, 1 tag_id, 2 tag_name, 3 image path, 4
        // default color. A failure on one row skips only that tag.
        ArrayList chatroomResults = db.freeStyleSelect( selectChatroomQuery );

        Log.i( tag, "chatroomResults.size() = " + chatroomResults.size() );

        if( !chatroomResults.isEmpty() ) {
            for( int i = 0; i < chatroomResults.size(); i++ ) {
                try {
                    Log.i( tag, "C" + i + ") " + chatroomResults.get( i ) );
                    Tag chatroom = new Tag();

                    chatroom.setRowID( Long.valueOf( ( ( (ArrayList) chatroomResults.get( i ) ).get( 0 ) ).toString() ) );
                    chatroom.setTagID( ( ( (ArrayList) chatroomResults.get( i ) ).get( 1 ) ).toString() );
                    chatroom.setTagName( ( ( (ArrayList) chatroomResults.get( i ) ).get( 2 ) ).toString() );

                    if( ( (ArrayList) chatroomResults.get( i ) ).get( 3 ) != null ) {
                        if( !( ( (ArrayList) chatroomResults.get( i ) ).get( 3 ) ).toString().equals( "" ) ) {
                            chatroom.setTagImageInByte( General.readImageFile( ( ( (ArrayList) chatroomResults.get( i ) ).get( 3 ) ).toString() ) );
                        } else {
                            chatroom.setTagImageInByte( null );
                        }
                    } else {
                        chatroom.setTagImageInByte( null );
                    }

                    chatroom.setTagDefaultColor( ( ( (ArrayList) chatroomResults.get( i ) ).get( 4 ) ).toString() );

                    // Filters on the tag ID only, with its quotes doubled.
                    String selectChatroomQuery2 = "SELECT " +
                            "id,msg_content " +
                            "FROM chat " +
                            "WHERE msg_tag_id = '" + chatroom.getTagID().replace( "'", "''" ) + "'";

                    Log.i( tag, selectChatroomQuery2 );
                    ArrayList chatroomResults2 = db.freeStyleSelect( selectChatroomQuery2 );
                    Log.i( tag, "chatroomResults2.size() = " + chatroomResults2.size() );

                    if( !chatroomResults2.isEmpty() ) {
                        long totalChatroomSize = 0;

                        for( int j = 0; j < chatroomResults2.size(); j++ ) {
                            try {
                                // Empty contents are skipped, and size is the default-charset byte
                                // length, as in the chatroom screen.
                                if( !( ( (ArrayList) chatroomResults2.get( j ) ).get( 1 ).equals( "" ) ) ) {
                                    long size = Long.valueOf( ( ( (ArrayList) chatroomResults2.get( j ) ).get( 1 ).toString() ).getBytes().length );
                                    totalChatroomSize += size;
                                    chatroom.setMemorySize( totalChatroomSize );
                                }
                            } catch( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                        totalSize += totalChatroomSize;
                        // Holds the running raw byte total as decimal text until
                        // loadTotalSizeAndMessages replaces it with the formatted size.
                        memoryUsed = String.valueOf( totalSize );
                    }

                    // Tags with no counted bytes are dropped, so later message counts cover only
                    // the kept tags.
                    if( chatroom.getMemorySize() > 0 ) {
                        tempChatroomListItems.add( chatroom );
                    }
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }

        // Sorts descending by memory size with explicit comparisons, avoiding long overflow. The
        // stable sort keeps tags of equal size in query order.
        Collections.sort( tempChatroomListItems, new Comparator<Tag>() {
            @Override
            public int compare( Tag one, Tag other ) {
                int returnVal = compareMemorySize( one, other );
                if( returnVal == 0 )
                    returnVal = compareMemorySize( one, other );

                return returnVal;
            }

            public int compareMemorySize( Tag one, Tag other ) {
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
     * The size goes into a local, so the header name stays unchanged. Formatting truncates
     * as in the list screen: 1,572,864 bytes shows "1 MB", and 0 bytes leaves the label empty.
     */
    public void loadTotalSizeAndMessages() {
        String sizeFormat = "";
        ArrayList<String> allSize = new ArrayList<>();

        // Other sample values: 1 to 1024 bytes give "0 KB", 5000 bytes give "4 KB", and
        // 3,221,225,472 bytes give 3072 MB and so "3 GB".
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

        // Only tags kept in the list are counted, filtered by owner and tag id. The local
        // tagMessageCount holds one tag's count, and the field totalMessage accumulates the sum.
        for( int i = 0; i < chatroomListItems.size(); i++ ) {
            // Both values have single quotes doubled, and a null tag ID becomes the text "null".
            String whereClause = "msg_chatroom_belong_id = '" + String.valueOf( application.getUsername() ).replace( "'", "''" ) + "' AND msg_tag_id = '" + String.valueOf( chatroomListItems.get( i ).getTagID() ).replace( "'", "''" ) + "'";

            int tagMessageCount = DatabaseHelper.dbCountRecords( "chat", whereClause );
            this.totalMessage = this.totalMessage + tagMessageCount;

            // The count is stored on each Tag as well as summed, so each list row can carry its
            // own figure.
            chatroomListItems.get( i ).setTotalMessageCount( tagMessageCount );
        }

        // A final copy is needed for capture by the anonymous Runnable.
        final String usage = sizeFormat;
        runOnUiThread( new Runnable() {
            public void run() {
                totalMessages.setText( addThousandsSeparator( totalMessage ) );
                totalUsage.setText( usage );
            }
        } );

        // This runs before onPostExecute, so displayInfo there shows this formatted text instead
        // of the raw byte count set by loadList.
        memoryUsed = sizeFormat;
    }

    // This is to add thousands separator to numbers
    private String addThousandsSeparator( int i ) {
        // String.format with %,d groups digits by the default locale, for example 1234567 as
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
}
