package net.meltetro;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import net.meltetro.activity.MainActivity;
import net.meltetro.model.ChatroomPreference;
import net.meltetro.model.CurlResponse;
import net.meltetro.util.CurlWebService;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.MyXMPP;
import org.json.JSONObject;

/**
 * Application-wide holder of the signed-in user's session state. Most of it is loaded from the
 * "xunPreferences" shared preferences, and the class also tracks the activity that is currently in
 * front.
 */
public class XunApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
	
	private String tag = getClass().getSimpleName();
	
	private byte[] employeeImage;
	private String currentViewFragment = "";
	
	/**
	 * Fallback privacy value, used when the stored "accountPrivacyStatus" preference is empty.
	 */
	private String accountPrivacyStatus = "Everyone";
	
	private String businessName = "";
	private String staffID = "", employeeNickname = "", employeeID = "";

	private boolean isOnUpgrade = false;

	private WeakReference<Activity> activityWeakReference = null;

	public byte[] getEmployeeImage() {
		return employeeImage;
	}
	
	public void setEmployeeImage(byte[] employeeImage) {
		this.employeeImage = employeeImage;
	}
	
	public String getBusinessName() {
		return businessName;
	}
	
	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}
	
	public String getStaffID() {
		return staffID;
	}
	
	public void setStaffID(String staffID) {
		this.staffID = staffID;
	}
	
	public String getEmployeeNickname() {
		return employeeNickname;
	}
	
	public void setEmployeeNickname(String employeeNickname) {
		this.employeeNickname = employeeNickname;
	}
	
	public String getEmployeeID() {
		return employeeID;
	}
	
	public void setEmployeeID(String employeeID) {
		this.employeeID = employeeID;
	}
	
	/**
	 * Syncs the chatroompreference table from the server. "Navigation2Activity" fetches only when
	 * the local table has no rows. "Verification" always clears the table and refetches. Any other
	 * screen value does nothing, and screen must not be null.
	 */
	public void getUserChatroomPreference(String screen) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
		
		if (screen.equals("Navigation2Activity")) {
			if (databaseHelper.freeStyleSelect("SELECT id FROM chatroompreference").isEmpty()) {
				Log.d(this.tag, "getUserChatroomPreference()");

				String urlParameters = "";

				try {
					// The mobile number may start with "+", which URLEncoder turns into "%2B" so
					// the server doesn't read it as a space. If encoding fails, the request goes
					// out with an empty mobile parameter.
					urlParameters = URLEncoder.encode(getUsername(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				final String callurl = "/xun/user/setting/notification/chatroom/get/all/?mobile=" + urlParameters;

				CurlWebService curlWebService = new CurlWebService(getApplicationContext());
				curlWebService.setUrl(callurl);
				curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
				curlWebService.setJSONInput("");
				curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
					@Override
					public void onTaskCompleted(CurlResponse response) {
						Log.d(tag, callurl + " (Status) => " + response.getStatus());
						Log.d(tag, callurl + " (Code) => " + response.getCode());
						Log.d(tag, callurl + " (Message) => " + response.getMessage());
						Log.d(tag, callurl + " (Data) => " + response.getData());

						Map<String, Object> data = response.getData();
						ArrayList<JSONObject> jsonObject;

						DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

						jsonObject = (ArrayList<JSONObject>) data.get("result");

						// The table is cleared again at the moment results arrive, so rows added
						// since the request started are dropped. Afterwards the table holds
						// exactly the records that parsed.
						databaseHelper.truncateTable("chatroompreference");

						for (int i = 0; i < jsonObject.size(); i++) {
							// Each record has its own try, so one malformed entry is skipped while
							// the rest are still inserted.
							try {
								JSONObject object = jsonObject.get(i);

								ChatroomPreference chatroomPreference = new ChatroomPreference();

								// This local tag shadows the class log tag for the rest of the
								// loop body. The Log.i calls below use it, and it stays "" until a
								// non-empty "tag" field is read.
								String tag = "";
								Date chatroomModifiedDate = new Date();
								long muteValidity = 0;
								int showNotification = 0;
								String ringtone = "";

								if (object.has("chat_room_id")) {
									String strChatroomId = object.getString("chat_room_id");
									Log.i("", "xunChatroomPreference chat_room_id " + i + " = " + strChatroomId);

									// the id may carry a tag after "#$" and a domain after "@"
									String[] firstSplit = strChatroomId.split("#\\$");
									String[] secondSplit = firstSplit[0].split("@");
									Log.i("", "xunChatroomPreference secondSplit chat_room_id " + i + " = " + secondSplit[0]);

									chatroomPreference.setChat_room_id(secondSplit[0]);

									// When the id has no "#$", firstSplit has one element and
									// firstSplit[1] throws. That exception is caught here, so the
									// tag is simply left unset.
									try {
										Log.i("", "xunChatroomPreference tag in chat_room_id " + i + " = " + firstSplit[1]);
										chatroomPreference.setTag(firstSplit[1]);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// This runs after the id parsing, so a non-empty "tag" field
								// overrides any tag taken from the id. An empty "tag" keeps the
								// id's tag.
								if (object.has("tag")) {
									if (!object.getString("tag").equals("")) {
										tag = object.getString("tag");
										Log.i(tag, "xunChatroomPreference tag " + i + " = " + tag);

										chatroomPreference.setTag(tag);
									}
								}

								if (object.has("ringtone")) {
									ringtone = object.getString("ringtone");
									Log.i(tag, "xunChatroomPreference ringtone " + i + " = " + ringtone);

									chatroomPreference.setRingtone(ringtone);
								}

								if (object.has("mute_validity")) {
									String muteDate = object.getString("mute_validity");
									Log.i(tag, "xunChatroomPreference muteDate " + i + " = " + muteDate);

									// 'Z' is quoted, so it is matched as a literal character and
									// not read as an offset. The time is therefore parsed in the
									// device's default time zone.
									SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

									// On a parse failure, mute_validity is not set on the
									// preference object, and the record is still inserted.
									try {
										muteValidity = dateformat.parse(muteDate).getTime();
										Log.i(tag, "xunChatroomPreference muteDate in long " + i + " = " + muteValidity);

										chatroomPreference.setMute_validity(muteValidity);
									} catch (ParseException exception) {
										exception.printStackTrace();
									}
								}

								if (object.has("show_notification")) {
									// Any non-zero value is stored as 1, for example 2 becomes 1,
									// so the column holds only 0 or 1.
									showNotification = object.getInt("show_notification") == 0 ? 0 : 1;
									Log.i(tag, "xunChatroomPreference show notification " + i + " = " + showNotification);

									chatroomPreference.setShow_notification(showNotification);
								}

								if (object.has("modified_date")) {
									String chatroomModifiedDateString = object.getString("modified_date");
									Log.i(tag, "xunChatroomPreference chatroomModifiedDate " + i + " = " + chatroomModifiedDateString);

									SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

									try {
										chatroomModifiedDate = dateformat.parse(chatroomModifiedDateString);

										chatroomPreference.setModified_date(chatroomModifiedDate.getTime());
									} catch (ParseException exception) {
										exception.printStackTrace();
									}
								}

								databaseHelper.addChatroomPreference(chatroomPreference);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
					@Override
					public void onConnectionError(CurlResponse response) {
						// Handle the data from connection error here, if necessary
					}
				});
				curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
					@Override
					public void onTaskError(CurlResponse response) {
						Log.d(tag, callurl + " (Status) => " + response.getStatus());
						Log.d(tag, callurl + " (Code) => " + response.getCode());
						Log.d(tag, callurl + " (Message) => " + response.getMessage());
					}
				});
				curlWebService.executeOnExecutor(CurlWebService.THREAD_POOL_EXECUTOR);
			}
		} else if (screen.equals("Verification")) {
			Log.d(this.tag, "getUserChatroomPreference()");

			// Clearing before the request means the table stays empty if the request fails or
			// never completes.
			databaseHelper.truncateTable("chatroompreference");

			String urlParameters = "";

			try {
				urlParameters = URLEncoder.encode(getUsername(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			final String callurl = "/xun/user/setting/notification/chatroom/get/all/?mobile=" + urlParameters;

			CurlWebService curlWebService = new CurlWebService(getApplicationContext());
			curlWebService.setUrl(callurl);
			curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
			curlWebService.setJSONInput("");
			curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
				@Override
				public void onTaskCompleted(CurlResponse response) {
					Log.d(tag, callurl + " (Status) => " + response.getStatus());
					Log.d(tag, callurl + " (Code) => " + response.getCode());
					Log.d(tag, callurl + " (Message) => " + response.getMessage());
					Log.d(tag, callurl + " (Data) => " + response.getData());

					Map<String, Object> data = response.getData();
					ArrayList<JSONObject> jsonObject;

					DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

					jsonObject = (ArrayList<JSONObject>) data.get("result");

					databaseHelper.truncateTable("chatroompreference");

					for (int i = 0; i < jsonObject.size(); i++) {
						try {
							JSONObject object = jsonObject.get(i);

							ChatroomPreference chatroomPreference = new ChatroomPreference();

							String tag = "";
							Date chatroomModifiedDate = new Date();
							long muteValidity = 0;
							int showNotification = 0;
							String ringtone = "";

							if (object.has("chat_room_id")) {
								String strChatroomId = object.getString("chat_room_id");
								Log.i("", "xunChatroomPreference chat_room_id " + i + " = " + strChatroomId);

								// the id may carry a tag after "#$" and a domain after "@"
								String[] firstSplit = strChatroomId.split("#\\$");
								String[] secondSplit = firstSplit[0].split("@");
								Log.i("", "xunChatroomPreference secondSplit chat_room_id " + i + " = " + secondSplit[0]);

								chatroomPreference.setChat_room_id(secondSplit[0]);

								try {
									Log.i("", "xunChatroomPreference tag in chat_room_id " + i + " = " + firstSplit[1]);
									chatroomPreference.setTag(firstSplit[1]);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (object.has("tag")) {
								if (!object.getString("tag").equals("")) {
									tag = object.getString("tag");
									Log.i(tag, "xunChatroomPreference tag " + i + " = " + tag);

									chatroomPreference.setTag(tag);
								}
							}

							if (object.has("ringtone")) {
								ringtone = object.getString("ringtone");
								Log.i(tag, "xunChatroomPreference ringtone " + i + " = " + ringtone);

								chatroomPreference.setRingtone(ringtone);
							}

							if (object.has("mute_validity")) {
								String muteDate = object.getString("mute_validity");
								Log.i(tag, "xunChatroomPreference muteDate " + i + " = " + muteDate);

								SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

								try {
									muteValidity = dateformat.parse(muteDate).getTime();
									Log.i(tag, "xunChatroomPreference muteDate in long " + i + " = " + muteValidity);

									chatroomPreference.setMute_validity(muteValidity);
								} catch (ParseException exception) {
									exception.printStackTrace();
								}
							}

							if (object.has("show_notification")) {
								showNotification = object.getInt("show_notification") == 0 ? 0 : 1;
								Log.i(tag, "xunChatroomPreference show notification " + i + " = " + showNotification);

								chatroomPreference.setShow_notification(showNotification);
							}

							if (object.has("modified_date")) {
								String chatroomModifiedDateString = object.getString("modified_date");
								Log.i(tag, "xunChatroomPreference chatroomModifiedDate " + i + " = " + chatroomModifiedDateString);

								SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

								try {
									chatroomModifiedDate = dateformat.parse(chatroomModifiedDateString);

									chatroomPreference.setModified_date(chatroomModifiedDate.getTime());
								} catch (ParseException exception) {
									exception.printStackTrace();
								}
							}

							databaseHelper.addChatroomPreference(chatroomPreference);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
				@Override
				public void onConnectionError(CurlResponse response) {
					// Handle the data from connection error here, if necessary
				}
			});
			curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
				@Override
				public void onTaskError(CurlResponse response) {
					Log.d(tag, callurl + " (Status) => " + response.getStatus());
					Log.d(tag, callurl + " (Code) => " + response.getCode());
					Log.d(tag, callurl + " (Message) => " + response.getMessage());
				}
			});
			curlWebService.executeOnExecutor(CurlWebService.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * activityWeakReference starts null, so it must be assigned before this is called. The result
	 * is null once the referenced activity has been collected.
	 */
	public Activity getCurrentActivityWeakReference() {
		return activityWeakReference.get();
	}

	public Activity currentActivity;

	public Activity getCurrentActivity() {
		return this.currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	public boolean isOnUpgrade() {
		return isOnUpgrade;
	}
	
	public void setIsOnUpgrade(boolean isOnUpgrade) {
		this.isOnUpgrade = isOnUpgrade;
	}
	
	/**
	 * The log line reaches the screen only when the current activity is a MainActivity. The epoch
	 * milliseconds are divided by 1000 before formatting, so DateTimeFormatting receives seconds
	 * here.
	 */
	public void addLog(String message) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

		long timeNow = System.currentTimeMillis();

		Date past = new Date(timeNow);

		Calendar cal = Calendar.getInstance();
		cal.setTime(past);

		long formatedTimeNow = Long.valueOf(DateTimeFormatting.getDateTime("yyyyMMdd", cal.getTimeInMillis()/1000));

		if (currentActivity instanceof MainActivity) {
			message = "[" + DateTimeFormatting.getDateTime("dd MMM yyyy, h:mm:ss a", timeNow / (long) 1000) + "] " + message;

			((MainActivity) currentActivity).updateLog(message);
		}
	}
	
	public String getLog() {
		return DatabaseHelper.getInstance().getLog();
	}
	
	/**
	 * Full restore of the user session from preferences. Missing keys fall back to the defaults
	 * given in each call. Notifications, crash reports and deBugMode default to on, and the
	 * registration and first-load flags default to off.
	 */
	public void loadUserDataFromLocal() {
        Log.i(this.tag, "loadUserDataFromLocal");
		
		SharedPreferences prefs = this.getSharedPreferences("xunPreferences", MODE_PRIVATE);

		setAccountID(prefs.getString("accountID", ""));
		setUsername(prefs.getString("username", ""));
		setPassword(prefs.getString("password", ""));
		
		// Credentials are also pushed into MyXMPP so the chat connection uses the same account.
		MyXMPP.setLoginUser(prefs.getString("username", ""));
		MyXMPP.setPasswordUser(prefs.getString("password", ""));
		
        Log.d(this.tag, "Local Password loaded");
		
		setFcmAccessToken(prefs.getString("fcmAccessToken", ""));

		setCountryCode(prefs.getString("countryCode", ""));
		setCountryPhoneCode(prefs.getString("countryPhoneCode", ""));
		setMobileNumber(prefs.getString("mobileNumber", ""));
		setDisplayName(prefs.getString("displayName", ""));
		
		// The picture is stored as a Base64 string. An empty value means there is no picture, and
		// the picture is set to null rather than to decoding of "".
		if (!prefs.getString("displayPicture", "").equals("")) {
			setDisplayPicture(Base64.decode(prefs.getString("displayPicture", ""), Base64.DEFAULT));
		} else {
			setDisplayPicture(null);
		}
		
		// An empty stored value falls back to the value held in accountPrivacyStatus, which is
		// initially "Everyone".
		if (!prefs.getString("accountPrivacyStatus", "").equals("")) {
			setAccountPrivacyStatus(prefs.getString("accountPrivacyStatus", ""));
		} else {
			setAccountPrivacyStatus(this.accountPrivacyStatus);
		}
		
		setIsRegistered(prefs.getBoolean("isRegistered", false));
		setIsProfileSet(prefs.getBoolean("isSetNamePic", false));
		
		setFirstTimeLoadContact(prefs.getBoolean("isFirstTimeLoadContact", false));
		
		setDefaultColor(prefs.getString("defaultColor", ""));
		
		setNotificationOnOff(prefs.getBoolean("notificationOnOff", true));
		setNotificationSound(prefs.getString("notificationSound", ""));
        setMuteAllNotification(prefs.getBoolean("muteAllNotification", false));
		
		setGroupNotificationOnOff(prefs.getBoolean("groupNotificationOnOff", true));
		setGroupNotificationSound(prefs.getString("groupNotificationSound", ""));
		
		setSendCrashReportOnOff(prefs.getBoolean("sendCrashReportOnOff", true));
		
		setContactList(prefs.getString("contactList", ""), prefs.getString("registeredXunList", ""));
		setLastTypedMessageList(prefs.getString("lastTypedMessage", ""));
		setUserBlockList(prefs.getString("userBlockList", ""));
		setBusinessBlockList(prefs.getString("businessBlockList", ""));
		
		setIsFirstTimeLoadGroupPhoto(prefs.getBoolean("isFirstTimeLoadGroupPhoto", false));
		
		setFirstTimeLoadPrivateChatroomImage(prefs.getBoolean("isFirstTimeLoadPrivateChatroomImage", false));
		
		setPublicKey(prefs.getString("publicKey", ""));
		setPrivateKey(prefs.getString("privateKey", ""));
		
		setCurrentMessageChannelId(prefs.getString("messageChannelId", ""));
		
		setLastLogSentDate(prefs.getString("lastLogSentDate", ""));
		
		setDeBugMode(prefs.getBoolean("deBugMode", true));
		
		setCryptoPrivateAddress(prefs.getString("cryptoPrivateAddress", ""));
		setCryptoPrivateKey(prefs.getString("cryptoPrivateKey", ""));
	}
	
	/**
	 * Lighter restore than loadUserDataFromLocal. It skips the profile, contact, block-list and
	 * notification settings, and it also rotates the log table.
	 */
	public void loadDataFromSharedPrefference() {
        Log.i(this.tag, "loadDataFromSharedPrefference");
		
		SharedPreferences prefs = this.getSharedPreferences("xunPreferences", MODE_PRIVATE);

		setUsername(prefs.getString("username", ""));
		setPassword(prefs.getString("password", ""));
		
		MyXMPP.setLoginUser(prefs.getString("username", ""));
		MyXMPP.setPasswordUser(prefs.getString("password", ""));
		
        Log.d(this.tag, "Local Password loaded");
		
		setFcmAccessToken(prefs.getString("fcmAccessToken", ""));
		
		setCountryCode(prefs.getString("countryCode", ""));
		setCountryPhoneCode(prefs.getString("countryPhoneCode", ""));
		setMobileNumber(prefs.getString("mobileNumber", ""));
		
		setIsRegistered(prefs.getBoolean("isRegistered", false));
		
		if (!prefs.getString("accountPrivacyStatus", "").equals("")) {
			setAccountPrivacyStatus(prefs.getString("accountPrivacyStatus", ""));
		} else {
			setAccountPrivacyStatus(this.accountPrivacyStatus);
		}

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

		long timeNow = System.currentTimeMillis();

		Date past = new Date(timeNow);

		Calendar cal = Calendar.getInstance();
		cal.setTime(past);

		// Dates are formatted as yyyyMMdd and read as a long, so a later day always compares
		// greater.
		long formatedTimeNow = Long.valueOf(DateTimeFormatting.getDateTime("yyyyMMdd", cal.getTimeInMillis()));

		Calendar myCal = Calendar.getInstance();
		myCal.setTime(past);
		// Calendar.add rolls across month and year boundaries, so the first of a month yields the
		// last day of the previous month.
		myCal.add(Calendar.DAY_OF_MONTH, -1);

		long dayBeforeTimeNow = Long.valueOf(DateTimeFormatting.getDateTime("yyyyMMdd", myCal.getTimeInMillis()));

		databaseHelper.createAndDeleteLogTable(formatedTimeNow, dayBeforeTimeNow);
		
		setFirstTimeLoadPrivateChatroomImage(prefs.getBoolean("isFirstTimeLoadPrivateChatroomImage", false));
		
		setPublicKey(prefs.getString("publicKey", ""));
		setPrivateKey(prefs.getString("privateKey", ""));
		
		setCurrentMessageChannelId(prefs.getString("messageChannelId", ""));
		
		setLastLogSentDate(prefs.getString("lastLogSentDate", ""));
		
		setDeBugMode(prefs.getBoolean("deBugMode", true));
		
		setCryptoPrivateAddress(prefs.getString("cryptoPrivateAddress", ""));
		setCryptoPrivateKey(prefs.getString("cryptoPrivateKey", ""));
	}
	
	/**
	 * The title is changed only while MainActivity shows the "Chatroom List" fragment. The update
	 * is posted to the UI thread because callers may run on a background thread.
	 */
	public void setActionBarConnectivityStatus(String text) {
		if (currentActivity instanceof MainActivity) {
			if (this.currentViewFragment.equals("Chatroom List")) {
				final String title = text;

				this.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MainActivity) currentActivity).getSupportActionBar().setTitle(title);
					}
				});
			}
		}
	}
	
	/**
	 * Returns true if any task visible to getRunningTasks has a base activity belonging to this
	 * package.
	 */
	public boolean isRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
				return true;
		}

		return false;
	}

	/**
	 * Stays true from the start of getUserJoinedGroups until the fetch errors out or returns no
	 * groups. When groups are found, the flag is left set for insertLatestGroupsInfoIntoDatabase.
	 */
	private boolean processingJoinedGroups;
	private ArrayList<String> groupJidList;

	public boolean isProcessingJoinedGroups() {
		return processingJoinedGroups;
	}

	public void getUserJoinedGroups() {
		processingJoinedGroups = true;

		String urlParameters = "";

		try {
			urlParameters = URLEncoder.encode(getUsername(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final String callurl = "/xun/group_chat/user/list?mobile=" + urlParameters;

		CurlWebService curlWebService = new CurlWebService(getApplicationContext());
		curlWebService.setUrl(callurl);
		curlWebService.setRequestMethod(CurlWebService.RequestMethod.GET);
		curlWebService.setJSONInput("");
		curlWebService.setTaskCompletedListener(new CurlWebService.TaskCompletedListener() {
			@Override
			public void onTaskCompleted(CurlResponse response) {
				Map<String, Object> data = response.getData();

				ArrayList<String> jsonObject = (ArrayList<String>) data.get("groups");

				DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
				// Both group tables are cleared before the list is stored, so the local group data
				// reflects only the server's current list.
				databaseHelper.truncateTable("groupmember");
				databaseHelper.truncateTable("groupinfo");

				// This appends to groupJidList without clearing it first.
				groupJidList.addAll(jsonObject);

				if (groupJidList.size() > 0)
					insertLatestGroupsInfoIntoDatabase();
				else
					processingJoinedGroups = false; // joined groups process has finished
			}
		});
		curlWebService.setTaskErrorListener(new CurlWebService.TaskErrorListener() {
			@Override
			public void onTaskError(CurlResponse response) {
				processingJoinedGroups = false; // joined groups process has finished
			}
		});
		curlWebService.setConnectionErrorListener(new CurlWebService.ConnectionErrorListener() {
			@Override
			public void onConnectionError(CurlResponse response) {
				processingJoinedGroups = false; // joined groups process has finished
			}
		});
		curlWebService.executeOnExecutor(CurlWebService.THREAD_POOL_EXECUTOR);
	}

}
