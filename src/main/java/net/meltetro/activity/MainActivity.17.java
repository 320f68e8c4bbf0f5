package net.meltetro.activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Business;
import net.meltetro.model.Chat;
import net.meltetro.model.Chatroom;
import net.meltetro.model.Tag;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DateTimeFormatting;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private String tag = getClass().getSimpleName();
    private XunApplication application;

    private Map<String, String> contactMapList = new HashMap<>();

    public void processReceivedMessage(String sender, String senderJid, Message message, String chatroomID, String senderName)
    {
        // ignore messages without a body
        if(message.getBody() == null) {
            return;
        }

        Log.d(tag, "Receiving Message");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();


        String temp[] = chatroomID.split("@");

        String chatroomType = "";
        String contactName = "";

        String tagID = "";

        if (temp[1].equals("conference.prod.messenger.example")) {
            chatroomType = "group";
            contactName = senderName;
        } else {
            Log.d(tag, "subject = " + message.getSubject());
            if (message.getSubject() != null) {
                //split to see whether private or business chat
                String[] subject;
                subject = message.getSubject().split("#\\$");

                if (subject.length > 1) {
                    if (subject[0].equals("business")) {
                        chatroomType = "business";
                        //this subject must be department name
                        contactName = subject[1];
                        tagID = chatroomID + "#$" + contactName;// Create tag id for business
                    } else {
                        //user has blocked the sender, will not show notification
                        if (dbHelper.dbCountRecords("blockeduser", "blocked_number = '" + temp[0] + "'") > 0) {
                            Log.d(tag, "Receiving Message 33");
                            return;
                        }
                        chatroomType = "private";
                        contactName = senderName;
                    }
                } else {
                    //user has blocked the sender, will not show notification
                    if (dbHelper.dbCountRecords("blockeduser", "blocked_number = '" + temp[0] + "'") > 0) {
                        Log.d(tag, "Receiving Message 65");
                        return;
                    }
                    contactName = senderName;
                    chatroomType = "private";
                }

            } else {


                if (sender.equals(application.getUsername())) {
                    chatroomType = "self private";
                } else {
                    chatroomType = "private";
                }

                //user has blocked the sender, will not show notification
                if (dbHelper.dbCountRecords("blockeduser", "blocked_number = '" + temp[0] + "'") > 0) {
                    Log.d(tag, "Receiving Message 22154");
                    return;
                }

                contactName = senderName;

            }
        }

        String businessUserFollowed = "";
        //checking if user has unfollowed business
        if (chatroomType.equals("business")) {
            ArrayList<ArrayList<Object>> businessRows = dbHelper.freeStyleSelect("SELECT business_followed FROM business WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + sender + "'");
            if (!businessRows.isEmpty()) {
                businessUserFollowed = businessRows.get(0).get(0).toString();
            }
        }


        Date timestampDate = new Date();
        long timestampLong = 0;
        DelayInformation inf = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        if (inf != null) {
            timestampDate = inf.getStamp();
            Log.i(tag, "date: " + timestampDate);
        }


        timestampLong = timestampDate.getTime() / 1000;

        long lastTimestamp = 0;

        ArrayList<ArrayList<Object>> chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT chatroom_last_msg_timestamp FROM chatroom WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroomID + "'");

        if (!chatroomPrivateRows.isEmpty()) {
            if(chatroomPrivateRows.get(0).get(0) != null)
                lastTimestamp = Long.valueOf(chatroomPrivateRows.get(0).get(0).toString());
        }

        VCard vCard = null;

        if (((timestampDate.getTime() / 1000) - lastTimestamp) >= 60*3 || lastTimestamp ==0){
            try {
                Log.i(tag, "loadvcardXmpp");
                VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(senderJid));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        ArrayList<ArrayList<Object>> chatRows = dbHelper.freeStyleSelect("SELECT id FROM chat WHERE msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_id = '" + String.valueOf(message.getStanzaId()).replace("'", "''") + "'");
        if (!chatRows.isEmpty()) {
            Log.i(tag, "get");
            //already exists in database. do nothing
        } else {
            Log.i(tag, "get2");

            final Chat chat = new Chat();
            chat.setID(message.getStanzaId());

            chat.setChatroomID(chatroomID);

            if(chatroomType.equals("business"))
                chat.settagID(tagID);

            chat.setChatroomBelongID(application.getUsername());
            chat.setChatroomType(chatroomType);
            chat.setContent(message.getBody());
            chat.setSenderID(sender);
            chat.setStorageSize(message.getBody().toString().getBytes().length);


            StandardExtensionElement replyElement = (StandardExtensionElement) message.getExtension("reply", "reply");
            if (replyElement != null) {
                if (replyElement.getAttributeValue("from") != null) {
                    chat.setMsgFrom(replyElement.getAttributeValue("from"));
                }
                if (replyElement.getAttributeValue("id") != null) {
                    chat.setOriginalMsgID(replyElement.getAttributeValue("id"));
                }
                if (replyElement.getElements() != null) {
                    List<StandardExtensionElement> replyContentElements = replyElement.getElements();
                    chat.setOriginalMsgContent(replyContentElements.get(0).getText());
                    try {
                        chat.setMedia(replyContentElements.get(1).getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        chat.setMedia(null);
                    }
                    chat.setMsgType(replyContentElements.get(2).getText());
                }

            }


            // get received message's sender name
            if (chatroomType.equals("business")) {
                if (vCard != null) {
                    if (vCard.getNickName() != null) {
                        chat.setSenderName(vCard.getNickName());
                    } else {
                        chat.setSenderName(sender);
                    }
                } else {
                    chat.setSenderName(sender);
                }
            } else  {
                if (application.getContactMapList().get(sender) != null) {
                    chat.setSenderName((String) application.getContactMapList().get(sender));
                } else {
                    chat.setSenderName(sender);
                }
            }

            chat.setTimestamp(timestampLong);
            chat.setDate(DateTimeFormatting.getDate(timestampLong));
            chat.setTime(DateTimeFormatting.getTime(timestampLong));
            chat.setUnread(true);
            chat.setSent(true);


            if (application.isAppInBackground()) {
                chat.setAppLaunched(false);
            } else {
                chat.setAppLaunched(true);
            }

            chat.setShown(false);


            dbHelper.addChat(chat);

            Log.i(tag, "xun process chat chatroomid = " + chat.getChatroomID());


            Log.i(tag, "xun process chat tagid = " + chat.getTagID());


            Chatroom chatroom = new Chatroom();
            Tag tag_ = new Tag();

            String chatroomDefaultColor = getResources().getString(R.string.chatroom_default_color);
            String tagDefaultColor = getResources().getString(R.string.chatroom_default_color);
            boolean chatroomShowNotification = true;
            boolean tagShowNotification = true;
            String chatroomRingtone = application.notificationSound;
            String tagRingtone = application.notificationSound;
            long chatroomMuteValidity = 0;
            long tagMuteValidity = 0;
            boolean chatroomPinned = false;
            long chatroomPinnedTimestamp = 0;
            boolean chatroomBlocked = false;
            byte[] image = null;
            boolean tagPinned = false;
            long tagPinnedTimestamp = 0;

            //load the notification settings of private, group and self chatrooms
            if (chatroomType.equals("private") || chatroomType.equals("group") || chatroomType.equals("self private")) {

                chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT id, chatroom_default_color, chatroom_show_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_mute_validity, chatroom_block, chatroom_image_path, chatroom_read_status FROM chatroom WHERE chatroom_id = '" + chatroomID + "'");
                if (!chatroomPrivateRows.isEmpty()) {
                    chatroom.setRowID(Long.valueOf(chatroomPrivateRows.get(0).get(0).toString()));

                    if (chatroomPrivateRows.get(0).get(1) != null) {
                        chatroomDefaultColor = chatroomPrivateRows.get(0).get(1).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(2) != null) {
                        if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                            chatroomShowNotification = true;
                        } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                            chatroomShowNotification = false;

                        } else {
                            //set default to true
                            chatroomShowNotification = true;
                        }
                    } else {
                        //set default to true
                        chatroomShowNotification = true;
                    }
                    if (chatroomPrivateRows.get(0).get(3) != null) {
                        chatroomRingtone = chatroomPrivateRows.get(0).get(3).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(4) != null) {
                        if (chatroomPrivateRows.get(0).get(4).toString().equals("1")) {
                            chatroomPinned = true;
                        } else if (chatroomPrivateRows.get(0).get(4).toString().equals("0")) {
                            chatroomPinned = false;
                        } else {
                            //set default to false
                            chatroomPinned = false;
                        }
                    } else {
                        //set default to false
                        chatroomPinned = false;
                    }
                    if (chatroomPrivateRows.get(0).get(5) != null) {
                        chatroomPinnedTimestamp = Long.valueOf(chatroomPrivateRows.get(0).get(5).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(6) != null) {
                        chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(6).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(7) != null) {
                        if (chatroomPrivateRows.get(0).get(7).toString().equals("1")) {
                            chatroomBlocked = true;
                        } else if (chatroomPrivateRows.get(0).get(7).toString().equals("0")) {
                            chatroomBlocked = false;
                        } else {
                            //set default to false
                            chatroomBlocked = false;
                        }
                    } else {
                        //set default to false
                        chatroomBlocked = false;
                    }
                    if (chatroomPrivateRows.get(0).get(8) != null) {
                        image = General.readImageFile(chatroomPrivateRows.get(0).get(8).toString());
                    }
                } else {
                    try {
                        //new chatroom's chatroom setting will follow chatroompreference
                        String randomColors[] = getResources().getStringArray(R.array.default_color);
                        Random rnd = new Random();
                        chatroomDefaultColor = randomColors[rnd.nextInt(randomColors.length)];

                        chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT ringtone, mute_validity, show_notification FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@prod.messenger.example", "") + "' ORDER BY modified_date DESC");
                        if (!chatroomPrivateRows.isEmpty()) {
                            if (chatroomPrivateRows.get(0).get(0) != null) {
                                if (!chatroomPrivateRows.get(0).get(0).toString().equals("default")) {
                                    chatroomRingtone = chatroomPrivateRows.get(0).get(0).toString();
                                }
                            }
                            if (chatroomPrivateRows.get(0).get(2) != null) {
                                if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                                    chatroomShowNotification = true;
                                } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                                    chatroomShowNotification = false;

                                } else {
                                    //set default to true
                                    chatroomShowNotification = true;
                                }
                            } else {
                                //set default to true
                                chatroomShowNotification = true;
                            }
                            if (chatroomPrivateRows.get(0).get(1) != null) {
                                chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(1).toString());
                                if (System.currentTimeMillis() / 1000 >= chatroomMuteValidity) {
                                    chatroomShowNotification = true;
                                    chatroomMuteValidity = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            //load the business chatroom and tag settings
            if (chatroomType.equals("business")) {

                //get business's settings
                chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT id, chatroom_default_color, chatroom_show_notification, chatroom_ringtone, chatroom_pin, chatroom_pin_timestamp, chatroom_mute_validity, chatroom_block , chatroom_image_path, chatroom_read_status FROM chatroom WHERE chatroom_id = '" + chatroomID + "'");
                if (!chatroomPrivateRows.isEmpty()) {
                    chatroom.setRowID(Long.valueOf(chatroomPrivateRows.get(0).get(0).toString()));

                    if (chatroomPrivateRows.get(0).get(1) != null) {
                        chatroomDefaultColor = chatroomPrivateRows.get(0).get(1).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(2) != null) {
                        if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                            chatroomShowNotification = true;
                        } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                            chatroomShowNotification = false;

                        }
                    }
                    if (chatroomPrivateRows.get(0).get(3) != null) {
                        chatroomRingtone = chatroomPrivateRows.get(0).get(3).toString();
                    }
                    if (chatroomPrivateRows.get(0).get(4) != null) {
                        if (chatroomPrivateRows.get(0).get(4).toString().equals("1")) {
                            chatroomPinned = true;
                        } else if (chatroomPrivateRows.get(0).get(4).toString().equals("0")) {
                            chatroomPinned = false;
                        }
                    }
                    if (chatroomPrivateRows.get(0).get(5) != null) {
                        chatroomPinnedTimestamp = Long.valueOf(chatroomPrivateRows.get(0).get(5).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(6) != null) {
                        chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(6).toString());
                    }
                    if (chatroomPrivateRows.get(0).get(7) != null) {
                        if (chatroomPrivateRows.get(0).get(7).toString().equals("1")) {
                            chatroomBlocked = true;
                        } else if (chatroomPrivateRows.get(0).get(7).toString().equals("0")) {
                            chatroomBlocked = false;
                        }
                    }

                    if (chatroomPrivateRows.get(0).get(8) != null) {
                        if (chatroomPrivateRows.get(0).get(8).toString().length() > 0) {
                            image = General.readImageFile(chatroomPrivateRows.get(0).get(8).toString());
                        }
                    }
                } else {
                    try {
                        String randomColors[] = getResources().getStringArray(R.array.default_color);
                        Random rnd = new Random();
                        chatroomDefaultColor = randomColors[rnd.nextInt(randomColors.length)];

                        //new chatroom's notification settings will follow business's notification settings
                        chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT ringtone, mute_validity, show_notification FROM chatroompreference WHERE chat_room_id = '" + chatroomID.replace("@prod.messenger.example", "") + "' AND tag = '' ORDER BY modified_date DESC");
                        if (!chatroomPrivateRows.isEmpty()) {

                            if (chatroomPrivateRows.get(0).get(0) != null) {
                                Log.i(tag, "chatroomRingtone = " + chatroomPrivateRows.get(0).get(0).toString());
                                if (!chatroomPrivateRows.get(0).get(0).toString().equals("default")) {
                                    chatroomRingtone = chatroomPrivateRows.get(0).get(0).toString();
                                }
                            }
                            if (chatroomPrivateRows.get(0).get(2) != null) {
                                Log.i(tag, "chatroomShowNotification = " + chatroomPrivateRows.get(0).get(2).toString());
                                if (chatroomPrivateRows.get(0).get(2).toString().equals("1")) {
                                    chatroomShowNotification = true;
                                } else if (chatroomPrivateRows.get(0).get(2).toString().equals("0")) {
                                    chatroomShowNotification = false;

                                }
                            }
                            if (chatroomPrivateRows.get(0).get(1) != null) {
                                chatroomMuteValidity = Long.valueOf(chatroomPrivateRows.get(0).get(1).toString());
                                Log.i(tag, "chatroomMuteValidity = " + chatroomMuteValidity);
                                if (System.currentTimeMillis() / 1000 >= chatroomMuteValidity) {
                                    chatroomShowNotification = true;
                                    chatroomMuteValidity = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //get tag's settings
                ArrayList<ArrayList<Object>> tagRows = dbHelper.freeStyleSelect("SELECT id, tag_default_color, tag_show_notification, tag_ringtone, tag_pinned, tag_pinned_timestamp, tag_mute_validity, tag_read_status FROM tag WHERE tag_id = '" + tagID.replace("'", "''") + "'");
                if (!tagRows.isEmpty()) {
                    tag_.setRowID(Long.valueOf(tagRows.get(0).get(0).toString()));
                    if (tagRows.get(0).get(1) != null) {
                        tagDefaultColor = tagRows.get(0).get(1).toString();
                    }
                    if (tagRows.get(0).get(2) != null) {
                        if (tagRows.get(0).get(2).toString().equals("1")) {
                            tagShowNotification = true;
                        } else if (tagRows.get(0).get(2).toString().equals("0")) {
                            tagShowNotification = false;

                        } else {
                            //set default to true
                            tagShowNotification = true;
                        }
                    } else {
                        //set default to true
                        tagShowNotification = true;
                    }
                    if (tagRows.get(0).get(3) != null) {
                        tagRingtone = tagRows.get(0).get(3).toString();
                    }
                    if (tagRows.get(0).get(4) != null) {
                        if (tagRows.get(0).get(4).toString().equals("1")) {
                            tagPinned = true;
                        } else if (tagRows.get(0).get(4).toString().equals("0")) {
                            tagPinned = false;
                        } else {
                            //set default to false
                            tagPinned = false;
                        }
                    } else {
                        //set default to false
                        tagPinned = false;
                    }

                    if (tagRows.get(0).get(5) != null) {
                        tagPinnedTimestamp = Long.valueOf(tagRows.get(0).get(5).toString());
                    }
                    if (tagRows.get(0).get(6) != null) {
                        tagMuteValidity = Long.valueOf(tagRows.get(0).get(6).toString());
                    }
                } else {
                    try {
                        String randomColors[] = getResources().getStringArray(R.array.default_color);
                        Random rnd = new Random();
                        tagDefaultColor = randomColors[rnd.nextInt(randomColors.length)];

                        //get tag's settings
                        ArrayList<ArrayList<Object>> chatroomPreferenceRows = dbHelper.freeStyleSelect("SELECT ringtone, mute_validity, show_notification FROM chatroompreference WHERE chat_room_id = '"
                                + chatroomID.replace("@prod.messenger.example", "") + "' AND tag = '"
                                + contactName.replace("'", "''") + "' ORDER BY modified_date DESC");

                        if (!chatroomPreferenceRows.isEmpty()) {
                            if (chatroomPreferenceRows.get(0).get(0) != null) {
                                Log.i(tag, "tagRingtone = " + chatroomPreferenceRows.get(0).get(0).toString());
                                if (!chatroomPreferenceRows.get(0).get(0).toString().equals("default")) {
                                    tagRingtone = chatroomPreferenceRows.get(0).get(0).toString();
                                }
                            }
                            if (chatroomPreferenceRows.get(0).get(2) != null) {
                                Log.i(tag, "tagShowNotification = " + chatroomPreferenceRows.get(0).get(2).toString());
                                if (chatroomPreferenceRows.get(0).get(2).toString().equals("1")) {
                                    tagShowNotification = true;
                                } else if (chatroomPreferenceRows.get(0).get(2).toString().equals("0")) {
                                    tagShowNotification = false;

                                } else {
                                    //set default to true
                                    tagShowNotification = true;
                                }
                            } else {
                                //set default to true
                                tagShowNotification = true;
                            }
                            if (chatroomPreferenceRows.get(0).get(1) != null) {
                                tagMuteValidity = Long.valueOf(chatroomPreferenceRows.get(0).get(1).toString());
                                if (System.currentTimeMillis() / 1000 >= tagMuteValidity) {
                                    tagShowNotification = true;
                                    tagMuteValidity = 0;
                                }
                                Log.i(tag, "tagMuteValidity = " + tagMuteValidity);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            chatroom.setID(chatroomID);

            if (chatroomType.equals("business")) {

                tag_.setTagName(contactName);

                tag_.setTagID(tagID);

                chatroom.setDepartmentName(contactName);

                if (vCard != null) {

                    chatroom.setName(vCard.getNickName());//this is business name

                    String businessUUID = chatroomID.split("\\@")[0];

                    //convert vCard Byte[] into the chatroom byte[]
                    byte[] originalImageBytes = vCard.getAvatar();
                    String imageName = businessUUID;
                    String imagePath = String.valueOf(General.writeImageFile(getBaseContext(), imageName, originalImageBytes));

                    //its for insert in database
                    image = General.readImageFile(imagePath);
                    chatroom.setImage(image);
                } else {
                    chatroomPrivateRows = dbHelper.freeStyleSelect("SELECT id, chatroom_name  FROM chatroom WHERE chatroom_id = '" + chatroomID + "'");
                    if (!chatroomPrivateRows.isEmpty()) {
                        if (chatroomPrivateRows.get(0).get(1) != null) {
                            chatroom.setName(chatroomPrivateRows.get(0).get(1).toString());
                        }
                    }

                    if (image != null) {
                        String businessUUID = chatroomID.split("\\@")[0];
                        chatroom.setImage(image);
                    } else {
                        chatroom.setImage(null);
                        image = null;
                    }
                }
            } else if (chatroomType.equals("group")) {
                //contactName is the name of group
                chatroom.setName(contactName);
                //for group chat, not set image yet
                chatroom.setImage(null);

                Log.d(tag, "First senderID = " + sender);
                Log.d(tag, "First contactMapList.get(senderID) = " + application.getContactMapList().get(sender));
                Log.d(tag, "First contactMapList.get(senderID) = " + chatroom.getName());
            } else {
                Log.d(tag, "Second senderID = " + sender);

                //check from contact list
                ArrayList<ArrayList<Object>> contactNameRows= dbHelper.freeStyleSelect("SELECT name FROM contactlist WHERE phone_number = '" + sender + "'");
                if(!contactNameRows.isEmpty()) {
                    contactNameRows.get(0).get(0).toString();
                    chatroom.setName(contactNameRows.get(0).get(0).toString());
                }else{
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber swNumberProto = phoneUtil.parse(sender, application.getCountryCode().toUpperCase());
                        String newSenderID = phoneUtil.format(swNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        chatroom.setName(newSenderID);

                    } catch (NumberParseException e) {
                        System.err.println("NumberParseException was thrown: " + e.toString());
                        chatroom.setName(sender);
                    }
                }

                Log.d(tag, "Second Name = " + chatroom.getName());

                //set image to chatroom
                if (vCard != null) {
                    String businessUUID = chatroomID.split("\\@")[0];

                    //convert vCard Byte[] into the chatroom byte[]
                    byte[] originalImageBytes = vCard.getAvatar();
                    String imageName = businessUUID;
                    String imagePath = String.valueOf(General.writeImageFile(getBaseContext(), imageName, originalImageBytes));

                    //its for insert in database
                    image = General.readImageFile(imagePath);
                    chatroom.setImage(image);
                } else {
                    if (image != null) {
                        String businessUUID = chatroomID.split("\\@")[0];
                        chatroom.setImage(image);
                    } else {
                        chatroom.setImage(null);
                        image = null;
                    }
                }
            }

            chatroom.setBelongID(application.getUsername());


            int chatroomUnread = 0;
            int tag_Unread = 0;

            if (chatroomType.equals("business")) {
                tag_Unread = dbHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_tag_id = '" + tagID.replace("'", "''") + "' AND msg_unread = 1");
            } else {
                chatroomUnread = dbHelper.dbCountRecords("chat", "msg_chatroom_belong_id = '" + application.getUsername() + "' AND msg_chatroom_id = '" + chatroomID + "' AND msg_unread = 1");
            }


            Log.i(tag, "chatroom unread = " + chatroomUnread);
            Log.i(tag, "tag unread = " + tag_Unread);


            //business chatroom's unread is set from its tags below
            if (!chatroomType.equals("business")) {
                chatroom.setUnread(chatroomUnread);
            }

            chatroom.setType(chatroomType);

            chatroom.setDefaultColor(chatroomDefaultColor);

            chatroom.setLastMessage(message.getBody());

            chatroom.setLastMessageSenderID(sender);

            if (chatroomType.equals("business")) {

                tag_.setTagUnread(tag_Unread);

                tag_.setTagDefaultColor(tagDefaultColor);

                tag_.setTagLastMsg(message.getBody());

                tag_.setTagLastMsgSenderId(sender);
            }

            Log.d(tag, "Last MSG = " + message.getBody());

            if (chatroomType.equals("business")) {
                if (vCard != null) {
                    if (vCard.getNickName() != null) {
                        chatroom.setLastMessageSenderName(vCard.getNickName());
                        tag_.setTagLastMsgSenderName(vCard.getNickName());
                    } else {
                        chatroom.setLastMessageSenderName(sender);
                        tag_.setTagLastMsgSenderName(sender);
                    }
                } else {
                    chatroom.setLastMessageSenderName(sender);
                    tag_.setTagLastMsgSenderName(sender);
                }
            } else {
                //Update for every private and group chat
                String contactList = ((contactMapList.get(sender) != null) ? contactMapList.get(sender) : sender);
                chatroom.setLastMessageSenderName(contactList);
            }
            chatroom.setLastMessageTimestamp(timestampLong);

            //convert to int for database table
            if (chatroomShowNotification) {
                chatroom.setShowNotification(1);
            } else {
                chatroom.setShowNotification(0);
            }
            chatroom.setReadStatus(false);
            chatroom.setRingtone(chatroomRingtone);
            chatroom.setMuteTime(chatroomMuteValidity);




            if (chatroomType.equals("business")) {
                tag_.setTagLastMsgTimestamp(timestampLong);

                //convert to int for database table
                if (tagShowNotification) {
                    tag_.setTagShowNotification(1);
                } else {
                    tag_.setTagShowNotification(0);
                }
                tag_.setTagRingtone(tagRingtone);
                tag_.setTagMuteValidity(tagMuteValidity);
                tag_.setReadStatus(false);
            }

            if (chatroomType.equals("business")) {
                chatroom.setUuid(sender);
                tag_.setTagBusinessUuid(sender);
            } else {
                chatroom.setUuid("");
            }


            chatroom.setPinned(chatroomPinned);
            chatroom.setPinnedTimestamp(chatroomPinnedTimestamp);

            if (chatroomType.equals("business")) {
                tag_.setTagPinned(tagPinned);
                tag_.setTagPinnedTimestamp(tagPinnedTimestamp);
            }

            if (chatroomType.equals("business")) {
                chatroom.setBlocked(false);
            } else {
                chatroom.setBlocked(chatroomBlocked);
            }


            if (chatroomType.equals("business")) {
                tag_.setShown(false);
                //Add into TABLE_TAG

                dbHelper.addTag(tag_);
            }

            chatroom.setAppLaunched(false);


            //Add into TABLE_CHATROOM
            if (chatroomType.equals("business")) {
                // number of this business's tags that have unread messages
                chatroom.setUnread(dbHelper.dbCountRecords("tag", "business_uuid = '" + sender + "' AND tag_unread > 0"));
                dbHelper.addChatroom(chatroom);
            } else {
                dbHelper.addChatroom(chatroom);
            }



            //update the image path of the chatroom with the real path of the image in local
            String businessUUID = chatroom.getID().split("\\@")[0];
            String updateQuery = "UPDATE chatroom SET chatroom_image_path = '" + General.writeImageFile(getBaseContext(), businessUUID, image) + "' WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_id = '" + chatroom.getID() + "'";
            dbHelper.freeStyleQuery(updateQuery);


            //insert business row if new.
            if (chatroomType.equals("business")) {
                Business business = new Business();
                //check if the business already exists, if it exists then update the business
                ArrayList<ArrayList<Object>> businessRows = dbHelper.freeStyleSelect("SELECT id, business_user_uuid, business_name, business_image_path, business_email, business_website, business_address_1, business_address_2, business_city, business_state, business_postal, business_country, business_info, business_verified, business_status, business_company_size, business_created_date, business_followed, business_pin, business_pin_timestamp FROM business WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + sender + "'");
                if (!businessRows.isEmpty()) {
                    //if business already exists then insert data in the existing row id
                    Log.d(tag, "2 business row ID = " + businessRows.get(0).get(0).toString());
                    business.setRowID(Long.valueOf(businessRows.get(0).get(0).toString()));

                    business.setUserUuid(businessRows.get(0).get(1).toString());
                    business.setUserBelongID(application.getUsername());
                    business.setUuid(sender);
                    business.setName(businessRows.get(0).get(2).toString());
                    if (businessRows.get(0).get(3) != null) {
                        //this means that business picture exists in local if it is not empty
                        if (!businessRows.get(0).get(3).toString().equals("")) {
                            business.setImage(General.readImageFile((businessRows.get(0).get(3).toString())));
                        } else {
                            //this means that business image is not in local
                            business.setImage(null);
                        }
                    } else {
                        //this means that business image is not in local
                        business.setImage(null);
                    }
                    business.setEmail(businessRows.get(0).get(4).toString());
                    business.setWebsite(businessRows.get(0).get(5).toString());
                    business.setAddress1(businessRows.get(0).get(6).toString());
                    business.setAddress2(businessRows.get(0).get(7).toString());
                    business.setCity(businessRows.get(0).get(8).toString());
                    business.setState(businessRows.get(0).get(9).toString());
                    business.setPostal(businessRows.get(0).get(10).toString());
                    business.setCountry(businessRows.get(0).get(11).toString());
                    business.setInfo(businessRows.get(0).get(12).toString());

                    if (businessRows.get(0).get(13).toString().equals("1")) {
                        business.setVerified(true);
                    } else {
                        business.setVerified(false);
                    }

                    business.setStatus(Integer.valueOf(businessRows.get(0).get(14).toString()));
                    business.setCompanySize(businessRows.get(0).get(15).toString());

                    Date date = new Date();

                    //keep the current date for a zero timestamp
                    if (!businessRows.get(0).get(16).toString().equals("0")) {
                        date.setTime(Long.valueOf(businessRows.get(0).get(16).toString()) * 1000);
                    }

                    business.setCreatedDate(date);

                    if (businessRows.get(0).get(17).toString().equals("1")) {
                        business.setFollowed(true);
                    } else {
                        business.setFollowed(false);
                    }


                    if (businessRows.get(0).get(18) != null) {
                        if (businessRows.get(0).get(18).toString().equals("1")) {
                            business.setPinned(true);
                        } else {
                            business.setPinned(false);
                        }
                    } else {
                        business.setPinned(false);
                    }
                    if (businessRows.get(0).get(19) != null) {
                        business.setPinnedTimestamp(Long.valueOf(businessRows.get(0).get(19).toString()));
                    } else {
                        business.setPinnedTimestamp(0L);
                    }
                } else {
                    business.setUserUuid("");
                    business.setUserBelongID(application.getUsername());
                    business.setUuid(sender);
                    if (vCard != null) {
                        if (vCard.getNickName() != null) {
                            String BusinessName = vCard.getNickName();
                            business.setName(vCard.getNickName());
                        } else {
                            business.setName(sender);
                        }
                    } else {
                        business.setName(sender);
                    }



                    if (vCard != null) {

                        String businessUUID2 = business.getUuid().split("\\@")[0];

                        //convert vCard Byte[] into the chatroom byte[]
                        byte[] originalImageBytes = vCard.getAvatar();
                        String imageName = businessUUID2;
                        String imagePath = String.valueOf(General.writeImageFile(getBaseContext(), imageName, originalImageBytes));

                        //its for insert in database
                        business.setImage(General.readImageFile(imagePath));
                    } else {
                        business.setImage(null);
                    }

                    business.setEmail("");
                    business.setWebsite("");
                    business.setAddress1("");
                    business.setAddress2("");
                    business.setCity("");
                    business.setState("");
                    business.setPostal("");
                    business.setCountry("");
                    business.setInfo("");
                    business.setVerified(false);
                    business.setStatus(0);
                    business.setCompanySize("");
                    business.setCreatedDate(new Date());
                    business.setFollowed(false);
                    business.setPinned(false);
                    business.setPinnedTimestamp(0L);
                }

                dbHelper.addBusiness(business);

                //update the image path of the chatroom and business with the real path of the image in local
                if (business.getImage() != null) {
                    if (business.getImage() != null) {

                        String businessUUID2 = business.getUuid().split("\\@")[0];

                        dbHelper.freeStyleQuery("UPDATE chatroom SET chatroom_image_path = '" + General.writeImageFile(getBaseContext(), businessUUID2, business.getImage()) + "'" + "WHERE chatroom_belong_id = '" + application.getUsername() + "' AND chatroom_business_uuid = '" + businessUUID2 + "'");

                        dbHelper.freeStyleQuery("UPDATE business SET business_image_path = '" + General.writeImageFile(getBaseContext(), businessUUID2, business.getImage()) + "' WHERE business_user_belong_id = '" + application.getUsername() + "' AND business_uuid = '" + businessUUID2 + "'");
                    }

                }
            }


            if (application.getFcmAccessToken().equals("")) {
                if (chatroomType.equals("business")) {
                }
            }

            int totalUnread = dbHelper.dbCountRecords("chatroom", "chatroom_belong_id = '" + application.getUsername() + "'AND chatroom_app_launched = 0");
            Log.i(tag, "unread for badge = " + Integer.toString(totalUnread));

            ShortcutBadger.applyCount(getApplicationContext(), 0);
            ShortcutBadger.applyCount(getApplicationContext(), totalUnread);

            if (application.currentActivity instanceof MainActivity) {
            } else if (application.currentActivity instanceof ContactProfileActivity) {
            }
        }
    }
}
