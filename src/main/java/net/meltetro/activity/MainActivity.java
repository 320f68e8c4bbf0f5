package net.meltetro.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vanniktech.emoji.EmojiTextView;

import de.quist.app.errorreporter.ExceptionReporter;
import java.util.HashMap;
import java.util.Map;
import net.meltetro.XunApplication;
import net.meltetro.service.LocalBinder;
import net.meltetro.service.MyService;
import net.meltetro.util.ContactObserver;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	public static final int CHAT_INBOX_REQUEST_CODE = 3;
	public static final int NEW_GROUP_REQUEST_CODE = 4;
	public static final int BUSINESS_DETAIL_REQUEST_CODE = 2;
	public static final int DELETE_ACCOUNT_REQUEST_CODE = 5;
	public static final int GROUP_INFO_REQUEST_CODE = 6;
	public static final int CONTACT_PROFILE_REQUEST_CODE = 1;
	private static final int CHATROOM_BUSINESS_REQUEST_CODE = 6;
	private static final int TAG_INFO_REQUEST_CODE = 5;
	public static final int CHANGE_NUMBER_REQUEST_CODE = 7;
	public static final int VERIFICATION_REQUEST_CODE = 8;
	public static final int START_CHAT_REQUEST_CODE = 9;
	public static final int INVITE_FRIEND_REQUEST_CODE = 10;
	public Toolbar toolbar;
	public Toolbar subToolbar;
	public Toolbar chatrommListToolbar;
	public ContactObserver contentObserver;
	public LinearLayout businessInfoRow;
	public DrawerLayout drawer;
	public EmojiTextView businessDepartmentName;
	public ImageView businessIcon;
	Context context;
	private TextView chatroomListSelCount, subSelCount;
	private String tag = getClass().getSimpleName();
	private DatabaseHelper db = DatabaseHelper.getInstance();
	private ImageView userPhoto, receiverPhoto;
	private MyService mService;
	private boolean mBounded;
	private TextView receiverInitial, userInitial, userName, loadingText, changePhoto, userInfo;
	private ImageButton moreOption, back;
	private LinearLayout  receiverChatroomInfo;
	private RelativeLayout receiverPhotoColumn, leftDrawer, networkErrorMessageLayout;
	private LocalBroadcastManager localBroadcastManager;
	private XunApplication application;
	private Dialog loadingDialog;
	public NetworkConnection networkConnection = NetworkConnection.getInstance();
	public static ExceptionReporter reporter;
	private boolean isSessionExpiredDialogShown = false;
	private boolean isDeepSleep = false;
	private boolean isScreenOn = true;
	private CountDownTimer sleepTimer;
	private EmojiTextView receiverName;
	private String currentViewFragment = "";
	private String lastMessageStanzaID = "";
	private Map<String, String> contactMapList = new HashMap<>();
	private boolean startAnotherActivity = false;
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Android needs this public no-argument constructor to create the activity itself.
	 */
	public MainActivity() {
	}

	/**
	 * Only stores the context. The activity is not started and no views are created.
	 */
	public MainActivity(Context context) {
		this.context = context;
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(tag, "@OnNewIntent");
		super.onNewIntent(intent);

		// Set here as well because everything below uses application, and onNewIntent can be the
		// first place this field is read.
		if(application == null){
			application = (XunApplication)getApplication();
		}

		// A missing XMPP connection is taken to mean the service must be bound again.
		if (MyXMPP.connection == null) {
			doBindService();

			// No XMPP connection: update FCM token again
			application.updateFCMAccessToken();
		}

		// Registered only once because each new intent would otherwise add another observer and
		// fire duplicate callbacks. The `true` argument also reports changes to any single contact
		// under the contacts URI.
		if (contentObserver == null) {
			contentObserver = new ContactObserver(getApplicationContext(), application);
			getApplicationContext ().getContentResolver().registerContentObserver (ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
		}

		// Any failure while clearing notifications is caught and logged, so routing by the
		// intent's extras still runs afterwards.
		try {
			Log.i(tag, "Cancel All Notification 4");
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

			// Cleared after cancelAll so the app's notification record matches the now-empty tray.
			application.notificationCollection.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Route to the screen requested by the intent's extras
		if (intent.getExtras() != null) {
			navigateThroughIntent(intent);
		} else {
			Log.i(tag, "@Intent extras is null...");
		}

	}

	private final ServiceConnection sConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only if the service returns a LocalBinder. This holds for a binder
			// from the same process.
			mService = (MyService) ((LocalBinder) service).getService();
			mBounded = true;
			Log.i(tag, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both fields are reset together, so callers can check mBounded before using mService.
			mService = null;
			mBounded = false;
			Log.i(tag, "onServiceDisconnected");
		}
	};

}
