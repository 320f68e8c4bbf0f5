/*
 * Keeps a table of mention ranges for a chat input in step with member selection, text edits and
 * pastes, and turns that table into highlight spans and outgoing mention records. Each row of
 * tagPosition is an inclusive [begin, end] index pair into the text, with [0, 0] marking a free
 * row. memberPhoneNo holds the value stored for the row of the same index: a phone number, or a
 * jid when restored from a copy. Selecting a member writes a row, the text-change handlers shift,
 * clear or restore rows after each edit, and sendMentionMessageProcessing reads rows when the
 * message goes out. The V2 methods also carry iPosition, the last row index they highlight, and
 * return its new value for the next call.
 */
package net.meltetro.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.MessageMention;

public class MentionUtils {

    /**
     * Shifts or clears rows after one text change, given the cursor cPosition after the edit and
     * the text lengths before and after it. The shift is the length difference: inserting 3
     * characters moves [4, 9] to [7, 12], and deleting 2 moves it to [2, 7]. A row is shifted only
     * when the cursor sits at its begin, when the cursor lies between it and the previous row, or
     * after an earlier row in this pass was cleared or shifted.
     */
    public static void afterTextChangedProcessing(int cPosition, int afterTextChangeLength, int beforeTextChangeLength, int[][] tagPosition) {
        boolean isMoved = false;

        for (int x = 0; x < tagPosition.length; x++) {
            // cPosition - 1 is the character just before the cursor; if it falls strictly inside a
            // mention, the row becomes free, and later rows with positive begin and end are then
            // shifted by the isMoved branch.
            if (cPosition - 1 > tagPosition[x][0] && cPosition - 1 < tagPosition[x][1]) {
                tagPosition[x][0] = 0;
                tagPosition[x][1] = 0;
                isMoved = true;

            } else if (cPosition - 1 == tagPosition[x][0] && tagPosition[x][1] > 0) { //when at beginning of alias name then only add
                // The edit touched the begin index, so the row moves with the text; the
                // one-character cases give the same result as the general difference.
                if (beforeTextChangeLength < afterTextChangeLength) {
                    if (afterTextChangeLength - beforeTextChangeLength == 1) {
                        tagPosition[x][0] += 1;
                        tagPosition[x][1] += 1;
                    } else {
                        tagPosition[x][0] += afterTextChangeLength - beforeTextChangeLength;
                        tagPosition[x][1] += afterTextChangeLength - beforeTextChangeLength;
                    }
                } else {
                    if (beforeTextChangeLength - afterTextChangeLength == 1) {
                        tagPosition[x][0] -= 1;
                        tagPosition[x][1] -= 1;
                    } else {
                        tagPosition[x][0] -= beforeTextChangeLength - afterTextChangeLength;
                        tagPosition[x][1] -= beforeTextChangeLength - afterTextChangeLength;
                    }
                }
                // Marks that text after this row has moved, so later rows are shifted too.
                isMoved = true;

            } else if (isMoved && tagPosition[x][0] > 0 && tagPosition[x][1] > 0) {
                // A row starting at index 0 fails the begin > 0 test and is not moved here, and
                // free [0, 0] rows are never moved.
                if (beforeTextChangeLength < afterTextChangeLength) {
                    if (afterTextChangeLength - beforeTextChangeLength == 1) {
                        tagPosition[x][0] += 1;
                        tagPosition[x][1] += 1;
                    } else {
                        tagPosition[x][0] += afterTextChangeLength - beforeTextChangeLength;
                        tagPosition[x][1] += afterTextChangeLength - beforeTextChangeLength;
                    }
                } else {
                    if (beforeTextChangeLength - afterTextChangeLength == 1) {
                        tagPosition[x][0] -= 1;
                        tagPosition[x][1] -= 1;
                    } else {
                        tagPosition[x][0] -= beforeTextChangeLength - afterTextChangeLength;
                        tagPosition[x][1] -= beforeTextChangeLength - afterTextChangeLength;
                    }
                }

            } else if (x > 0 && cPosition - 1 < tagPosition[x][0] && cPosition - 1 > tagPosition[x - 1][1]) {
                //check if current cursor position is before start and at the right of previous end
                //when cursor is at beginning of first alias then don't add
                if (beforeTextChangeLength < afterTextChangeLength) {
                    // tagPosition[x - 1][1] may already have been shifted earlier in this pass, so
                    // the gap test uses the previous row's new end.
                    if (afterTextChangeLength - beforeTextChangeLength == 1) {
                        tagPosition[x][0] += 1;
                        tagPosition[x][1] += 1;
                    } else {
                        tagPosition[x][0] += afterTextChangeLength - beforeTextChangeLength;
                        tagPosition[x][1] += afterTextChangeLength - beforeTextChangeLength;
                    }
                } else {
                    if (beforeTextChangeLength - afterTextChangeLength == 1) {
                        tagPosition[x][0] -= 1;
                        tagPosition[x][1] -= 1;
                    } else {
                        tagPosition[x][0] -= beforeTextChangeLength - afterTextChangeLength;
                        tagPosition[x][1] -= beforeTextChangeLength - afterTextChangeLength;
                    }
                }
            }
        }
    }

    /**
     * Records a mention whose '@' sits at aliasPosition - 1, storing an inclusive range over the
     * '@' and the name: aliasPosition 5 and "Ann" give [4, 7]. The row goes to row 0 if it is
     * free, else to the first row whose range strictly contains aliasPosition, else to the first
     * free row. Occupied rows passed on the way that lie right of the '@' are pushed right by the
     * name length. If no row qualifies, nothing is written.
     */
    public static void selectedMemberToMentionProcessing(int[][] tagPosition, String[] memberPhoneNo, String memberPhoneNumber, int aliasPosition, String memberName) {
        for (int i = 0; i < tagPosition.length; i++) {
            if (tagPosition[0][0] == 0 && tagPosition[0][1] == 0) { //when an array is empty, fill in the first position
                memberPhoneNo[0] = memberPhoneNumber;
                tagPosition[0][0] = aliasPosition - 1;
                tagPosition[0][1] = memberName.length() + aliasPosition - 1;
                break;
            } else if (aliasPosition > tagPosition[i][0] && aliasPosition < tagPosition[i][1]) {
                // An '@' typed inside an existing mention replaces that mention and its stored
                // number.
                tagPosition[i][0] = aliasPosition - 1;
                tagPosition[i][1] = memberName.length() + aliasPosition - 1;
                memberPhoneNo[i] = memberPhoneNumber;
                break;
            } else if (tagPosition[i][0] == 0 && tagPosition[i][1] == 0) {
                tagPosition[i][0] = aliasPosition - 1;
                tagPosition[i][1] = memberName.length() + aliasPosition - 1;
                memberPhoneNo[i] = memberPhoneNumber;
                break;
            } else if (aliasPosition - 1 < tagPosition[i][0]) { //if left hand side
                // This row lies after the new '@', so it moves right by the inserted name length
                // and the search goes on.
                tagPosition[i][0] += memberName.length();
                tagPosition[i][1] += memberName.length();
            }
        }
    }

    /**
     * Turns occupied rows into MessageMention records appended to aliasArrayList and returns what
     * Utils.performStringReplacementForAlias makes of the message and that list. The list is only
     * appended to, so entries already in it are passed on as well.
     */
    public static String sendMentionMessageProcessing(int[][] tagPosition, String message, String[] memberPhoneNo, ArrayList<MessageMention> aliasArrayList, HashMap<String, String> sender_names, HashMap<String, String> sender_nicknames) {
        MessageMention messageMention;

        Log.d("mention utils", "tag position: " + Arrays.deepToString(tagPosition));
        Log.d("mention utils", "message: " + message);
        Log.d("mention utils", "member phone no: " + Arrays.toString(memberPhoneNo));
        Log.d("mention utils", "alias array list: "+aliasArrayList.size());

        for (int i = 0; i < tagPosition.length; i++) {
            // Reading stops at the first free row, so occupied rows after a gap are not sent.
            if (tagPosition[i][0] == 0 && tagPosition[i][1] == 0) {
                break;
            }
                messageMention = new MessageMention(memberPhoneNo[i], tagPosition[i][0], tagPosition[i][1]);
                Log.d("mention utils", "created begin: "+messageMention.getBeginPos()+", end: "+messageMention.getEndPos());
                aliasArrayList.add(messageMention);
        }
        return Utils.performStringReplacementForAlias(message, aliasArrayList);
    }

    /**
     * Text-change handler that also edits the chat box. It restores mentions when copyText is
     * pasted back, frees a mention the cursor lands inside and rebuilds the highlights, then
     * shifts the remaining rows as afterTextChangedProcessing does. beforeTextChangeCursor and
     * afterTextChangeCursor bound the inserted text.
     */
    public static int afterTextChangedProcessingV2(int cPosition, int afterTextChangeLength, int beforeTextChangeLength, int[][] tagPosition, String copyText, EmojiEditText chatBox, int beforeTextChangeCursor, int afterTextChangeCursor, ArrayList<MessageMention> copyMentionXml, String[] memberPhoneNo, int iPosition, XunApplication application) {
        boolean isMoved = false;

        // Only an insert of more than one character, with a non-empty copyText and a text at least
        // as long as it, is checked as a paste.
        if(chatBox.getText().toString().length() >= copyText.length() && (afterTextChangeLength - beforeTextChangeLength > 1 && !copyText.equals(""))) {
            String pastedText = chatBox.getText().toString().substring(beforeTextChangeCursor, afterTextChangeCursor);
            //pasted text is the copied text, restore its mentions
            if(pastedText.equals(copyText)) {
                    // Copied mentions overwrite rows 0 to n - 1 with their stored begin and end
                    // unchanged, and iPosition becomes n - 1; with no copied mentions, iPosition
                    // keeps its value.
                    if(copyMentionXml.size() > 0) {
                        for(int a=0; a<copyMentionXml.size(); a++) {
                            tagPosition[a][0] = copyMentionXml.get(a).getBeginPos();
                            tagPosition[a][1] = copyMentionXml.get(a).getEndPos();
                            memberPhoneNo[a] = copyMentionXml.get(a).getJid();
                            iPosition = a;
                        }
                    }

                String chatBoxText = chatBox.getText().toString();
                SpannableString ss = new SpannableString(chatBoxText);

                //highlight colors
                for (int a = 0; a <= iPosition; a++) {
                    // The span end is end + 1 because stored ends are inclusive while setSpan's
                    // end is exclusive: [4, 7] colors indices 4 through 7.
                    ss.setSpan(new ForegroundColorSpan(application.getResources().getColor(R.color.message_mention_highlight_color)), tagPosition[a][0], tagPosition[a][1] + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // setText replaces the content and the cursor, so the cursor is put back at the
                // end of the pasted text.
                chatBox.setText(ss);
                chatBox.setSelection(afterTextChangeCursor);
            }
        }

        for (int x = 0; x < tagPosition.length; x++) {
            //when deleting alias begin < cPosition - 1 but cPosition - 1 < end then remove spans but text still remain as alias name
            if (cPosition - 1 > tagPosition[x][0] && cPosition - 1 < tagPosition[x][1]) {
                tagPosition[x][0] = 0;
                tagPosition[x][1] = 0;
                // One fewer occupied row, so the rebuild below stops one row earlier.
                iPosition--;

                //loop current mention position array for updating array
                //when deleting alias name, array position must be update, therefore, need to shift the following array position (if any) to the current position since we have removed the spans
                String chatBoxText = chatBox.getText().toString();

                SpannableString ss = new SpannableString(chatBoxText);
                for (int a = 0; a <= iPosition; a++) {
                    if (x <= a) {
                        // After a single-character delete, a free row a followed by an occupied
                        // row moves that row down into a and one to the left, e.g. [10, 14]
                        // becomes [9, 13]. The emptied row a + 1 can then pull in the row after it
                        // on the next pass. Otherwise, on a single-character delete, row a at or
                        // after x is freed.
                        if (tagPosition[a][0] == 0 && tagPosition[a][1] == 0 && tagPosition[a + 1][0] != 0) { //updating array
                            if (beforeTextChangeLength - afterTextChangeLength == 1) {
                                tagPosition[a][0] = tagPosition[a + 1][0] - 1;
                                tagPosition[a][1] = tagPosition[a + 1][1] - 1;
                                tagPosition[a + 1][0] = 0;
                                tagPosition[a + 1][1] = 0;
                            }
                        } else if (beforeTextChangeLength - afterTextChangeLength == 1) {
                            tagPosition[a][0] = 0;
                            tagPosition[a][1] = 0;
                        }

                    } else {
                        if (cPosition - 1 == tagPosition[x][0] && tagPosition[x][1] > 0) {
                            //deleting the char right before the alias shifts it one to the left
                            if (beforeTextChangeLength - afterTextChangeLength == 1) {
                                tagPosition[a][0] -= 1;
                                tagPosition[a][1] -= 1;
                            }
                        }

                    }

                    // Only rows with a positive end get a span, so freed rows are skipped.
                    if (tagPosition[a][1] > 0) { //re-highlight remaining mentions
                        ss.setSpan(new ForegroundColorSpan(application.getResources().getColor(R.color.message_mention_highlight_color)), tagPosition[a][0], tagPosition[a][1] + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }
                chatBox.setText(ss);
                // Putting the cursor back at cPosition also sets what the getSelectionStart checks
                // read in later passes of this loop.
                chatBox.setSelection(cPosition);

                isMoved = true;

            } else if (chatBox.getSelectionStart() - 1 == tagPosition[x][0] && tagPosition[x][1] > 0) { //when at beginning of alias name then only add
                // Unlike afterTextChangedProcessing, this branch and the gap test read the live
                // cursor from chatBox rather than cPosition.
                if (beforeTextChangeLength < afterTextChangeLength) {
                    if (afterTextChangeLength - beforeTextChangeLength == 1) {
                        tagPosition[x][0] += 1;
                        tagPosition[x][1] += 1;
                    } else {
                        tagPosition[x][0] += afterTextChangeLength - beforeTextChangeLength;
                        tagPosition[x][1] += afterTextChangeLength - beforeTextChangeLength;
                    }
                } else {
                    if (beforeTextChangeLength - afterTextChangeLength == 1) {
                        tagPosition[x][0] -= 1;
                        tagPosition[x][1] -= 1;
                    } else {
                        tagPosition[x][0] -= beforeTextChangeLength - afterTextChangeLength;
                        tagPosition[x][1] -= beforeTextChangeLength - afterTextChangeLength;
                    }
                }
                isMoved = true;

            } else if (isMoved && tagPosition[x][0] > 0 && tagPosition[x][1] > 0) {
                if (beforeTextChangeLength < afterTextChangeLength) {
                    if (afterTextChangeLength - beforeTextChangeLength == 1) {
                        tagPosition[x][0] += 1;
                        tagPosition[x][1] += 1;
                    } else {
                        tagPosition[x][0] += afterTextChangeLength - beforeTextChangeLength;
                        tagPosition[x][1] += afterTextChangeLength - beforeTextChangeLength;
                    }
                } else {
                    if (beforeTextChangeLength - afterTextChangeLength == 1) {
                        tagPosition[x][0] -= 1;
                        tagPosition[x][1] -= 1;
                    } else {
                        tagPosition[x][0] -= beforeTextChangeLength - afterTextChangeLength;
                        tagPosition[x][1] -= beforeTextChangeLength - afterTextChangeLength;
                    }
                }

            } else if (x > 0 && (chatBox.getSelectionStart() - 1 < tagPosition[x][0] && chatBox.getSelectionStart() - 1 > tagPosition[x - 1][1])) {
                //check if current cursor position is before start and at the right of previous end
                //when cursor is at beginning of first alias then don't add
                if (beforeTextChangeLength < afterTextChangeLength) {
                    if (afterTextChangeLength - beforeTextChangeLength == 1) {
                        tagPosition[x][0] += 1;
                        tagPosition[x][1] += 1;
                    } else {
                        tagPosition[x][0] += afterTextChangeLength - beforeTextChangeLength;
                        tagPosition[x][1] += afterTextChangeLength - beforeTextChangeLength;
                    }
                } else {
                    if (beforeTextChangeLength - afterTextChangeLength == 1) {
                        tagPosition[x][0] -= 1;
                        tagPosition[x][1] -= 1;
                    } else {
                        tagPosition[x][0] -= beforeTextChangeLength - afterTextChangeLength;
                        tagPosition[x][1] -= beforeTextChangeLength - afterTextChangeLength;
                    }
                }
            }
        }

        // iPosition reflects any paste restore and one decrement for each mention freed in this
        // call.
        return iPosition;
    }

    /**
     * Works like selectedMemberToMentionProcessing, but shifts right-hand mentions by the name
     * length plus one, then rebuilds all highlights. Once a row is written, the next pass sets
     * iPosition to that row's index and ends the loop. If the last row is the one
     * written, iPosition keeps the value passed in.
     */
    public static int selectedMemberToMentionProcessingV2(int[][] tagPosition, String[] memberPhoneNo, String memberPhoneNumber, int aliasPosition, String memberName, int iPosition, String chatBoxText, EmojiEditText chatBox, XunApplication application) {

        Log.d("mention utils", "selectedMemberToMentionProcessingV2");
        Log.d("mention utils", "tag position: "+Arrays.deepToString(tagPosition));
        Log.d("mention utils", "member phone no: "+Arrays.toString(memberPhoneNo));
        Log.d("mention utils", "member phone number: "+memberPhoneNumber);
        Log.d("mention utils", "alias position: "+aliasPosition);
        Log.d("mention utils", "member name: "+memberName);
        Log.d("mention utils", "chat box text: "+chatBoxText);
        Log.d("mention utils", "i position: "+iPosition);

        boolean isAdded = false;

        //loop alias position array for storing and updating array
        for (int i = 0; i < tagPosition.length; i++) {
            if (isAdded) {
                iPosition = i - 1;
                break;
            } else {
                if (tagPosition[0][0] == 0 && tagPosition[0][1] == 0) { //when an array is empty, fill in the first position
                    Log.d("mention utils", "1");
                    memberPhoneNo[0] = memberPhoneNumber;
                    tagPosition[0][0] = aliasPosition - 1;
                    tagPosition[0][1] = memberName.length() + aliasPosition - 1;
                    isAdded = true;

                } else if (aliasPosition > tagPosition[i][0] && aliasPosition < tagPosition[i][1]) { //when @ is inside mention name
                    Log.d("mention utils", "2");
                    tagPosition[i][0] = aliasPosition - 1;
                    tagPosition[i][1] = memberName.length() + aliasPosition - 1;
                    memberPhoneNo[i] = memberPhoneNumber;
                    isAdded = true;

                } else if (tagPosition[i][0] == 0 && tagPosition[i][1] == 0) { //first free slot, fill in position
                    Log.d("mention utils", "3");
                    tagPosition[i][0] = aliasPosition - 1;
                    tagPosition[i][1] = memberName.length() + aliasPosition - 1;
                    memberPhoneNo[i] = memberPhoneNumber;
                    isAdded = true;

                } else if (aliasPosition - 1 < tagPosition[i][0]) { //if left hand side
                    Log.d("mention utils", "4");
                    // Example: '@' at index 4 and name "Ann" move a row at [10, 14] to [14, 18].
                    tagPosition[i][0] += memberName.length() + 1;
                    tagPosition[i][1] += memberName.length() + 1;
                }
            }
        }

        //updating span
        SpannableString ss = new SpannableString(chatBoxText);

        ForegroundColorSpan[] fgcs = new ForegroundColorSpan[300];

        //highlight colors
        for (int a = 0; a <= iPosition; a++) {
            Log.d("mention utils", "begin: "+tagPosition[a][0] +", end: "+tagPosition[a][1]);
            fgcs[a] = new ForegroundColorSpan(application.getResources().getColor(R.color.message_mention_highlight_color));
            ss.setSpan(fgcs[a], tagPosition[a][0], tagPosition[a][1] + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        chatBox.setText(ss);
        // For aliasPosition 5 and "Ann" the cursor goes to 9, one past the exclusive span end of
        // 8.
        chatBox.setSelection(memberName.length() + aliasPosition + 1);

        return iPosition;
    }
}
