package net.meltetro.activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.vanniktech.emoji.EmojiTextView;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.fragment.ChatInboxFragment;
import net.meltetro.fragment.ChatroomListFragment;
import net.meltetro.util.CustomStanza;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	private String tag = this.getClass().getSimpleName();
	private XunApplication application;

	private String currentViewFragment = "";
	private String lastMessageStanzaID = "";

	// Main Layout
	public LinearLayout businessInfoRow;
	public ImageView businessIcon;
	public EmojiTextView businessDepartmentName;
	private Map<String, String> contactMapList = new HashMap<String, String>();

	public void processMessage() {
		if (MyXMPP.connection.isAuthenticated()) {
			Log.w("app", "mConnection is authenticated");
			Roster roster = Roster.getInstanceFor(MyXMPP.connection);
			roster.setSubscriptionMode(org.jivesoftware.smack.roster.Roster.SubscriptionMode.accept_all);
			sendonline();

			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						VCardManager manager = VCardManager.getInstanceFor(MyXMPP.connection);
						EntityBareJid jid = JidCreate.entityBareFrom(application.getUsername()+"@im.chat.example");
						VCard vcard = manager.loadVCard(jid);
						application.setDisplayName(vcard.getNickName());
						application.setDisplayPicture(vcard.getAvatar());

						if (application.getCurrentActivity() instanceof MainActivity) {
							setupLeftDrawer();
						}
					}catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Set actionbar connectivity status
			application.setActionBarConnectivityStatus("Chats");




			// Resend pending messages
			DatabaseHelper db = DatabaseHelper.getInstance();
			ArrayList<ArrayList> userList;
			userList = db.freeStyleSelect("SELECT id, msg_chatroom_id, msg_content, msg_tag_id, msg_reply_id, msg_reply_content, msg_reply_type, msg_reply_media, msg_reply_from FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_sender_id = '" + application.getUsername() + "' AND msg_sent = '0'");

			if(!userList.isEmpty()) {
				for(int i = 0; i < userList.size(); i++) {
					int messageID = Integer.valueOf(userList.get(i).get(0).toString());
					final String chatroomID = userList.get(i).get(1).toString().split("#\\$")[0];
					final String msgContent = userList.get(i).get(2).toString();
					String msgTag = "";
					if(userList.get(i).get(3) != null && userList.get(i).get(3).toString().length() > 0) {
						msgTag = userList.get(i).get(3).toString();
					}

					Log.i("tag", "re=>"+chatroomID + " " + messageID);
					Log.i("tag", "re=>"+msgTag + " " + messageID);
					final String replyID = userList.get(i).get(4).toString();
					final String replyContent = userList.get(i).get(5).toString();
					final String replyType = userList.get(i).get(6).toString();
					final String replyMedia = userList.get(i).get(7).toString();
					final String replyFrom = userList.get(i).get(8).toString();

					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								EntityBareJid jid = null;
								try {
									jid = JidCreate.entityBareFrom(chatroomID);
								} catch (XmppStringprepException e1) {
									e1.printStackTrace();
								}
								
								try {
									Log.i(tag, "reply=>"+replyID);
									if(!replyID.isEmpty()){
										Log.i(tag, "reply=>"+replyID);
										CustomStanza url = new CustomStanza("url", "url", "123 ");
										CustomStanza type = new CustomStanza("type", "type", "123 ");
										Message message = new Message();
										message.addExtension(url);
										message.addExtension(type);
										message.setBody(msgContent);

										StandardExtensionElement repliedContent = StandardExtensionElement.builder("reply", "reply")
														.addElement("body", replyContent)
														.addElement("media", String.valueOf(replyMedia))
														.addElement("type", replyType)
														.addAttribute("type", "chat")
														.addAttribute("id", replyID)
														.addAttribute("from", replyFrom)
														.build();
										
										message.addExtension(repliedContent);

										message.setTo(jid);
										MyXMPP.connection.sendStanza(message);

										// Update message as sent
										String update_query = "UPDATE chat SET msg_sent = 1, msg_id = '" + message.getStanzaId() + "' WHERE id = '" + messageID + "'";
										DatabaseHelper.freeStyleQuery(update_query);

										// Update chatroom
										String update_chatroom_query = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ='" + chatroomID + "'";
										DatabaseHelper.freeStyleSelect(update_chatroom_query);

										// Set the stanza ID on the matching chat inbox row
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(chatInboxFragment != null) {
											for(int index = 0; index < chatInboxFragment.chatInboxListItems.size(); index++) {
												if(chatInboxFragment.chatInboxListItems.get(index).getRowID() == messageID) {
													chatInboxFragment.chatInboxListItems.get(index).setID(message.getStanzaId());
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatInboxFragment.adapter.notifyDataSetChanged();
												}
											});
										}

										final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
										if (chatroomListFragment != null) {
											for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
												if (chatroomListFragment.chatroomListItems.get(index).getID() == message.getStanzaId()) {
													chatroomListFragment.chatroomListItems.get(index).setLastMessagePending(false);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageSent(true);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageDelivered(false);
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatroomListFragment.adapter.notifyDataSetChanged();
												}
											});
										}
										
										Log.i("XUN", "Message sent");
									}else{
										CustomStanza url = new CustomStanza("url", "url", "123");
										CustomStanza type = new CustomStanza("type", "type", "123");
										Message message = new Message();
										message.addExtension(url);
										message.addExtension(type);
										message.setBody(msgContent);
										message.setTo(jid);
										MyXMPP.connection.sendStanza(message);

										// Update message as sent
										String update_query = "UPDATE chat SET msg_sent = 1, msg_id = '" + message.getStanzaId() + "' WHERE id = '" + messageID + "'";
										DatabaseHelper.freeStyleQuery(update_query);

										// Set the stanza ID on the matching chat inbox row
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(chatInboxFragment != null) {
											for(int index = 0; index < chatInboxFragment.chatInboxListItems.size(); index++) {
												if(chatInboxFragment.chatInboxListItems.get(index).getRowID() == messageID) {
													chatInboxFragment.chatInboxListItems.get(index).setID(message.getStanzaId());
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatInboxFragment.adapter.notifyDataSetChanged();
												}
											});
										}

										// Update chatroom
										String update_chatroom_query = "UPDATE chatroom SET chatroom_is_pending = 0, chatroom_is_sent = 1, chatroom_is_delivered =0 WHERE chatroom_id ='" + chatroomID + "'";
										DatabaseHelper.freeStyleSelect(update_chatroom_query);

										final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
										if (chatroomListFragment != null) {
											for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
												if (chatroomListFragment.chatroomListItems.get(index).getID() == message.getStanzaId()) {
													chatroomListFragment.chatroomListItems.get(index).setLastMessagePending(false);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageSent(true);
													chatroomListFragment.chatroomListItems.get(index).setLastMessageDelivered(false);
												}
											}
											// Refresh the list view
											runOnUiThread(new Runnable() {
												public void run() {
													chatroomListFragment.adapter.notifyDataSetChanged();
												}
											});
										}
										
										Log.d("XUN", "Message sent");
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
									return false;
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
									return false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result) {
								// Check if MainActivity is the current activity
								if (application.getCurrentActivity() instanceof MainActivity) {
									afterInsertChat(chatroomID, messageID);
									Log.i(tag, "send7");
								}
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}

			}

			// Resend delete message request if there is any pending ones
			ArrayList<ArrayList> deleteMessageList;
			deleteMessageList = DatabaseHelper.freeStyleSelect("SELECT msg_chatroom_id, msg_id FROM chat WHERE msg_deleted_pending = 1");
			if(!deleteMessageList.isEmpty()) {
				for(int i = 0; i < deleteMessageList.size(); i++) {
					if(deleteMessageList.get(i).get(1) != null && !deleteMessageList.get(i).get(1).toString().equals("")) {
						final String messageStanzaId = deleteMessageList.get(i).get(1).toString();
						final String messageChatroomID = deleteMessageList.get(i).get(0).toString();
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									Log.i(tag, "Trying to resend stanza to server to delete message at " + messageChatroomID);
									EntityBareJid jid = JidCreate.entityBareFrom(messageChatroomID);

									try {
										Message message = new Message();
										StandardExtensionElement replace = StandardExtensionElement.builder("replace", "urn:xmpp:message-correct:0")
												.addAttribute("id", messageStanzaId)
												.build();
										message.addExtension(replace);
										message.setTo(jid);
										message.setType(Message.Type.chat);
										message.setStanzaId(null);

										MyXMPP.connection.sendStanza(message);

										// Update message in database
										String update_query = "UPDATE chat SET msg_deleted = 1, msg_deleted_pending = 0 WHERE msg_id = '" + messageStanzaId.replace("'", "''") + "'";
										DatabaseHelper.freeStyleQuery(update_query);

										Log.i("XUN", "Delete message stanza sent");
									} catch (InterruptedException e) {
										Log.d("XUN", "Trying InterruptedException = " + e);
										e.printStackTrace();
										return false;
									} catch (SmackException.NotConnectedException e) {
										Log.d("XUN", "Trying NotConnectedException = " + e);
										e.printStackTrace();
										return false;
									}

								} catch (Exception e) {
									Log.d("XUN", "Trying Exception = " + e);
									e.printStackTrace();
									return false;
								}
								return true;
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}





			///////////////////////////////////////////////////////
			// Receive Presence Listener
			///////////////////////////////////////////////////////
			MultiUserChatManager.getInstanceFor(MyXMPP.connection);
			StanzaTypeFilter presenceFilter = new StanzaTypeFilter(Presence.class);
			MyXMPP.connection.addSyncStanzaListener(new StanzaListener() {

				@Override
				public void processStanza(Stanza packet)
						throws SmackException.NotConnectedException, InterruptedException {
					Log.i("app", "Presence received from packet");
					Presence from = (Presence) packet;
					application.addLog("XMPP Presence Received\n" +
							"Presence = " + from.toString() + "\n" +
							"From = " + from.getFrom().toString() + "\n" +
							"Available = " + from.isAvailable() + "\n" +
							"Away = " + from.isAway() + "\n" +
							"Type = " + from.getType() + "\n" +
							"Status = " + from.getStatus() + "\n" +
							"Priority = " + from.getPriority() + "\n" +
							"Mode = " + from.getMode());
					if(MyXMPP.connection.isConnected()) {
						Log.w("app", "Presence = " + from.toString());
						Log.w("app", "From = " + from.getFrom().toString());
						Log.w("app", "Available = " + from.isAvailable());
						Log.w("app", "Away = " + from.isAway());
						Log.w("app", "Type = " + from.getType());
						Log.w("app", "Status = " + from.getStatus());
						Log.w("app", "Priority = " + from.getPriority());
						Log.w("app", "Mode = " + from.getMode());
					}

					Roster roster = Roster.getInstanceFor(MyXMPP.connection);
					roster.setSubscriptionMode(org.jivesoftware.smack.roster.Roster.SubscriptionMode.accept_all);

					Presence received = roster.getPresence(from.getFrom().asBareJid());

					if(received.getType().equals(Presence.Type.subscribe)) {
						received.setType(Presence.Type.subscribed);
						received.setMode(Presence.Mode.fromString("chat"));
						MyXMPP.connection.sendStanza(received);
					}
					if(received.getType().equals(Presence.Type.subscribed)) {
						received.setStatus("hello word");
						received.setMode(Presence.Mode.fromString("chat"));
						try {
							MyXMPP.connection.sendStanza(received);
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");

					if (received.isAvailable()) {
						if (received.getMode().toString().equals("chat")) {

							if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
								Log.i(tag, "i am online=>"+chatInboxFragment.chatroomID );
								runOnUiThread(new Runnable() {
									public void run() {
										Log.i(tag, "onuithread");
										businessInfoRow.setVisibility(LinearLayout.VISIBLE);
										businessIcon.setVisibility(View.GONE);
										businessDepartmentName.setVisibility(View.VISIBLE);
										businessDepartmentName.setText(R.string.main_label_online);
									}
								});
							}
						} else if (received.getMode().toString().equals(Presence.Mode.xa)) {

							if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
								runOnUiThread(new Runnable() {
									public void run() {
										businessInfoRow.setVisibility(LinearLayout.GONE);
										businessDepartmentName.setVisibility(View.GONE);
									}
								});
							}
						}else{
							Log.i(tag, "i am offline=>"+received.isAvailable());

							if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
								runOnUiThread(new Runnable() {
									public void run() {
										businessInfoRow.setVisibility(LinearLayout.GONE);
										businessDepartmentName.setVisibility(View.GONE);
									}
								});
							}
						}

					}else{

						if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])){
							runOnUiThread(new Runnable() {
								public void run() {
									businessInfoRow.setVisibility(LinearLayout.GONE);
									businessDepartmentName.setVisibility(View.GONE);
								}
							});

						}
					}
				}
			}, presenceFilter);


			///////////////////////////////////////////////////////
			// Receive IQ Listener
			///////////////////////////////////////////////////////

			StanzaTypeFilter iqFilter = new StanzaTypeFilter(IQ.class);
			MyXMPP.connection.addSyncStanzaListener(new StanzaListener() {

				@Override
				public void processStanza(Stanza packet)
						throws SmackException.NotConnectedException, InterruptedException {
					Log.i("app", "IQ received from packet");
					Log.i(tag, "setSubscribed2");
					IQ from = (IQ) packet;
					application.addLog("XMPP IQ Received\n" +
							"IQ = " + from.toString() + "\n" +
							"From = " + from.getFrom().toString() + "\n" +
							"Type = " + from.getType() + "\n" +
							"XML = " + from.toXML(null));
					if(MyXMPP.connection.isConnected()) {
						Log.w("app", "IQ = " + from.toString());
						Log.w("app", "From = " + from.getFrom().toString());
						Log.w("app", "Type = " + from.getType());
						Log.w("app", "XML = " + from.toXML(null));

						try {
							XmlToJson xmlToJson = new XmlToJson.Builder(from.toXML(null).toString()).build();
							JSONObject jsonObject = xmlToJson.toJson();
							Log.i("tag","json => "+jsonObject.toString());
							JSONObject iqJsonObject  = jsonObject.getJSONObject("iq");
							if(iqJsonObject.has("vCard")){
								JSONObject vCardJsonObject  = iqJsonObject.getJSONObject("vCard");
								vCardJsonObject.getString("NICKNAME");
								byte[] data = vCardJsonObject.getJSONObject("PHOTO").getString("BINVAL").equals(null) ? null : Base64.decode(vCardJsonObject.getJSONObject("PHOTO").getString("BINVAL"), Base64.DEFAULT);
								DatabaseHelper db = DatabaseHelper.getInstance();
								final String chatroomID = from.getFrom().toString();
								String fileName = "";
								fileName += ".png";
								String[] parts = chatroomID.split("\\@");
								String part1 = parts[0];
								Log.i("tag",part1);
								db.freeStyleQuery("UPDATE contactlist SET image = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE phone_number = '" + part1.replace("'", "''") + "'");
								db.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + from.getFrom().toString().replace("'", "''") + "'");
								db.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_business_uuid = '" + part1.replace("'", "''") + "'");
								db.freeStyleQuery("UPDATE business SET business_image_path = '"+String.valueOf(General.writeImageFile(getBaseContext(),part1, data)).replace("'", "''")+"' WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + part1.replace("'", "''") + "'");


								if (application.getCurrentActivity() instanceof MainActivity) {
									afterUpdateChatroomImage("");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, iqFilter);

			///////////////////////////////////////////////////////
			// Receive Chat Message Listener
			///////////////////////////////////////////////////////
			StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
			MyXMPP.connection.addSyncStanzaListener(new StanzaListener() {

				@Override
				public void processStanza(Stanza packet)
						throws SmackException.NotConnectedException, InterruptedException {
					Log.i("app", "Message received from packet");
					Message from = (Message) packet;

					// Check if message (error) has an id
					if(from.getStanzaId() == null) {

						// Get full chatroom ID from message stanza
						String chatroomID = "";
						lastMessageStanzaID = "";
						String messageID = "";
						if(from.getFrom() != null) {
							String toArray[] = from.getFrom().toString().split("/");
							chatroomID = toArray[0];
						}
						final String xml = from.toXML(null).toString();
						Log.i(tag, "Stanza Id From XMPP Received Message is null");


						// For error/warning message element

						if(from.getType().equals(Message.Type.error)) {
							Log.i(tag, "error");
						}

						else {
							new AsyncTask<Void, Void, Void>(){
								@Override
								protected Void doInBackground(Void ... params) {
									if(xml.contains(ChatState.composing.toString())) {
										if(application.getCurrentViewFragment().equals("Chatroom List")) {

											final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
											if (chatroomListFragment != null) {
												for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
													if (from.getFrom().toString().split("/")[0].equals(chatroomListFragment.chatroomListItems.get(index).getID())) {
														chatroomListFragment.chatroomListItems.get(index).setTyping(true);
														break;
													}
												}
												// Refresh the list view
												runOnUiThread(new Runnable() {
													public void run() {
														chatroomListFragment.adapter.notifyDataSetChanged();
													}
												});
											}
										}
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(application.getCurrentViewFragment().equals("Chat Inbox") && chatInboxFragment != null && chatInboxFragment.chatroomID.equals(from.getFrom().toString().split("/")[0])) {
											runOnUiThread(new Runnable() {
												public void run() {
													businessInfoRow.setVisibility(LinearLayout.VISIBLE);
													businessIcon.setVisibility(View.GONE);
													businessDepartmentName.setText(R.string.main_label_typing);
												}
											});
											Log.i(tag, "typing...");
										}
									}else if(xml.contains(ChatState.paused.toString())){

										if(application.getCurrentViewFragment().equals("Chatroom List")){
											final ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
											if(chatroomListFragment != null) {
												for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
													if(from.getFrom().toString().split("/")[0].equals(chatroomListFragment.chatroomListItems.get(index).getID())) {
														chatroomListFragment.chatroomListItems.get(index).setTyping(false);
														break;
													}
												}
												// Refresh the list view
												runOnUiThread(new Runnable() {
													public void run() {
														chatroomListFragment.adapter.notifyDataSetChanged();
													}
												});
											}
										}
										final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
										if(application.getCurrentViewFragment().equals("Chat Inbox")) {
											runOnUiThread(new Runnable() {
												public void run() {
													Roster roster = Roster.getInstanceFor(MyXMPP.connection);
													Presence received = roster.getPresence(from.getFrom().asBareJid());
													if(received.isAvailable()){
														if(chatInboxFragment != null && chatInboxFragment.chatroomID.equals(received.getFrom().toString().split("/")[0])){
															if(received.getMode().equals(Presence.Mode.chat)){
																businessDepartmentName.setVisibility(View.VISIBLE);
																businessDepartmentName.setText(R.string.main_label_online);
															}else if(received.getMode().equals(Presence.Mode.xa)){
																Log.i(tag, "isoffline");
																businessInfoRow.setVisibility(LinearLayout.GONE);
															}else{
																Log.i(tag, "isoffline2");
																businessInfoRow.setVisibility(LinearLayout.GONE);
															}
														}

													}else{
														Log.i(tag, "isoffline3");
														businessInfoRow.setVisibility(LinearLayout.GONE);
													}
												}
											});
											Log.i(tag, "stop typing");
										}
									}

									return null;

								}
							}.execute();
						}

						// Check if it is a delete message instruction
						MessageCorrectExtension deleteStanzaElement = (MessageCorrectExtension) from.getExtension("replace", "urn:xmpp:message-correct:0");
						if(deleteStanzaElement != null) {
							messageID = "";
							// Get message ID to delete
							if(deleteStanzaElement.getIdInitialMessage() != null) {
								messageID = deleteStanzaElement.getIdInitialMessage();
							}

							if(!messageID.equals("")) {
								String msgContent = "";
								String msgSenderID = "";
								String msgSenderName = "";
								long msgTimeStamp = 0;
								int deleted = 0;

								// Find the message in database and mark it as deleted
								String update_query = "UPDATE chat SET msg_deleted = 1 WHERE msg_id ='" + messageID.replace("'", "''") + "'";
								DatabaseHelper.freeStyleQuery(update_query);

								// Update last message info in chatroom list
								String seek_query = "SELECT msg_deleted, id FROM chat WHERE msg_chatroom_id = '" + chatroomID.replace("'", "''") + "' ORDER BY msg_timestamp DESC";
								ArrayList<ArrayList> result = DatabaseHelper.freeStyleSelect(seek_query);
								if(!result.isEmpty()) {
									if(result.get(0).get(0).toString().equals("1")) {
										String select_message_query = "SELECT msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_deleted FROM chat WHERE id = " + Integer.valueOf(result.get(0).get(1).toString());
										ArrayList<ArrayList> query_result = DatabaseHelper.freeStyleSelect(select_message_query);
										if(!query_result.isEmpty()) {
											msgContent = query_result.get(0).get(0).toString();
											msgSenderID = query_result.get(0).get(1).toString();
											msgSenderName = query_result.get(0).get(2).toString();
											msgTimeStamp = Long.valueOf(query_result.get(0).get(3).toString());
											deleted = Integer.valueOf(query_result.get(0).get(4).toString());

											// Update chatroom info
											String chatroom_update_query = "UPDATE chatroom SET chatroom_last_msg = '" + msgContent.replace("'", "''") + "', " +
													"chatroom_last_msg_sender_id = '" + msgSenderID.replace("'", "''") + "', " +
													"chatroom_last_msg_sender_name = '" + msgSenderName.replace("'", "''") + "', " +
													"chatroom_last_msg_timestamp = " + msgTimeStamp + " , " +
													"chatroom_last_msg_deleted = " + deleted + " " +
													"WHERE chatroom_id = '" + chatroomID.replace("'", "''") + "'";
											DatabaseHelper.freeStyleQuery(chatroom_update_query);
										}
									}
									// Check if last message info is not empty
									if(!msgContent.equals("")) {
										Bundle bundle = new Bundle();
										bundle.putString("msgContent", msgContent);
										bundle.putString("msgSenderId", msgSenderID);
										bundle.putString("msgSenderName", msgSenderName);
										bundle.putLong("msgTimestamp", msgTimeStamp);
										bundle.putInt("deleted", deleted);
										updateDeletedMessageFromMultipleRequests(chatroomID, messageID, bundle);
									}
								}
							}
						}
					}
					// The message should contains an id
					else {
						// create a delivery receipt manager instance with a connection
						final DeliveryReceiptManager deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(MyXMPP.connection);

						// Listen for delivery receipts; a new listener is added for every received message
						deliveryReceiptManager.addReceiptReceivedListener(new ReceiptReceivedListener() {
							@Override
							public void onReceiptReceived(final Jid fromJid, final Jid toJid, final String receiptId, final Stanza receipt) {
								Log.i(tag,"OnReceiptReceived fromJid: " + fromJid + " toJid: " + toJid + " receiptId: " + receipt + " receiptId: " + receiptId);

								// Get timestamp
								long timestamp = System.currentTimeMillis() / 1000;

										if(!"received".isEmpty()) {
											final ChatInboxFragment chatInboxFragment = (ChatInboxFragment) getSupportFragmentManager().findFragmentByTag("Chat Inbox");
											Log.i(tag, "gee=>"+receiptId);
											runOnUiThread(new Runnable() {
												public void run() {
													if(chatInboxFragment != null){
														chatInboxFragment.updateStatus(receiptId);
													}
												}
											});
											String update_query = "UPDATE chat SET msg_delivered = 1, msg_delivered_time ='" + timestamp + "' WHERE msg_id ='" + receiptId.replace("'", "''") + "'";
											DatabaseHelper.freeStyleSelect(update_query);

											// Update recent sent message as delivered in chatroom list fragment
											String msgContent = "";
											String msgSenderID = "";
											String msgSenderName = "";
											long msgTimeStamp = 0;

											ArrayList<ArrayList> result;
											String seek_query = "SELECT msg_sent, id, msg_delivered FROM chat WHERE msg_chatroom_id = '" + fromJid.toString().split("/")[0].replace("'", "''") + "' ORDER BY msg_timestamp DESC";
											result = DatabaseHelper.freeStyleSelect(seek_query);

											if(!result.isEmpty()) {
												if(result.get(0).get(0).toString().equals("1")) {
													ArrayList<ArrayList> userList;
													int pending;
													String sql = "SELECT msg_content, msg_sender_id, msg_sender_name, msg_timestamp, msg_sent, msg_delivered FROM chat WHERE id = '" + result.get(0).get(1).toString() + "'";
													userList = DatabaseHelper.freeStyleSelect(sql);
													if (!userList.isEmpty()) {
														msgContent = userList.get(0).get(0).toString();
														msgSenderID = userList.get(0).get(1).toString();
														msgSenderName = userList.get(0).get(2).toString();
														msgTimeStamp = Long.valueOf(userList.get(0).get(3).toString());
														int sent = Integer.valueOf(userList.get(0).get(4).toString());
														int isdeliver = Integer.valueOf(userList.get(0).get(5).toString());
														// Either way the message counts as sent and no longer pending
														if (isdeliver == 1) {
															sent = 1;
															pending = 0;
														} else {
															sent = 1;
															pending = 0;
														}

														// Update chatroom info in database
														String query = "UPDATE chatroom SET " +
																"chatroom_last_msg = '" + msgContent.replace("'", "''") + "', " +
																"chatroom_last_msg_sender_id = '" + msgSenderID.replace("'", "''") + "', " +
																"chatroom_last_msg_sender_name = '" + msgSenderName.replace("'", "''") + "', " +
																"chatroom_last_msg_timestamp = " + msgTimeStamp + " , " +
																"chatroom_is_pending = " + pending + ", " +
																"chatroom_is_sent = " +  sent + ", " +
																"chatroom_is_delivered = " + isdeliver + " " +
																"WHERE chatroom_id = '" + fromJid.toString().split("/")[0].replace("'", "''") + "'";
														DatabaseHelper.freeStyleQuery(query);
													}
												}
											}
											// Refresh Chatroom list
											final String finalMsgContent = msgContent;
											final long finalMsgTimeStamp = msgTimeStamp;
											runOnUiThread(new Runnable() {
												public void run() {
													ChatroomListFragment chatroomListFragment = (ChatroomListFragment) getSupportFragmentManager().findFragmentByTag("Chatroom List");
													if (chatroomListFragment != null) {
														for (int index = 0; index < chatroomListFragment.chatroomListItems.size(); index++) {
															if(chatroomListFragment.chatroomListItems.get(index).getLastMessage().equals(finalMsgContent) &&
																	chatroomListFragment.chatroomListItems.get(index).getLastMessageTimestamp() == finalMsgTimeStamp) {
																chatroomListFragment.chatroomListItems.get(index).setLastMessageDelivered(true);
															}
														}
														// Refresh the list view
														chatroomListFragment.adapter.notifyDataSetChanged();
													}
												}
											});
										}
							}
							});



						if(lastMessageStanzaID != null && !lastMessageStanzaID.equals(from.getStanzaId())) {
							lastMessageStanzaID = from.getStanzaId();

							application.addLog("XMPP Message Received\n" +
									"ID = " + from.getStanzaId() + "\n" +
									"Message = " + from.toString() + "\n" +
									"From = " + from.getFrom().toString() + "\n" +
									"Subject = " + from.getSubject() + "\n" +
									"Message = " + from.getBody() + "\n" +
									"Type = " + from.getType());
							Log.i(tag, "MyXMPP.connection.isConnected() = "+MyXMPP.connection.isConnected());
							if(MyXMPP.connection.isConnected()) {
								Log.w("app", "ID = " + from.getStanzaId());
								Log.w("app", "Message = " + from.toString());
								Log.w("app", "From = " + from.getFrom().toString());
								Log.w("app", "Subject = " + from.getSubject());
								Log.w("app", "Message = " + from.getBody());
								Log.w("app", "Type = " + from.getType());

								// Exit if message contains error tag
								if (from.getType() == Message.Type.error) {
									return;
								}

								// Get sender and recipient information as array
								String fromArray[] = from.getFrom().toString().split("/");
								String addressParts[] = fromArray[0].split("@");
								String senderID = addressParts[0];
								String serverDomain = "im.chat.example";

								// Get sender id
								if(fromArray.length > 1) {
									String customFrom = fromArray[1];
									if(customFrom.contains("im.chat.example")) {
										senderID = customFrom.split("@")[0];
									}
								}

								// Check if there is 2 values of server then get the index 1
								if(addressParts.length > 1) {
									serverDomain = addressParts[1];
								}

								// Skip messages from the group chat server
								if(!serverDomain.equals("conference.im.chat.example")) {
									//Check if the user exists in the cached user list
									if(contactMapList.get(senderID) != null) {
										processReceivedMessage(senderID, fromArray[0], from, fromArray[0], contactMapList.get(senderID));
									}else {
										processReceivedMessage(senderID, fromArray[0], from, fromArray[0], senderID);
									}
								}
							}
						}
					}
				}
			}, filter);
		} else {
			displaySessionExpiredDialog();
		}
	}





}
