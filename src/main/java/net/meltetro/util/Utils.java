/*
 * Static helpers for the rest of the app. They cover date text, media file paths, seek-bar timing,
 * XML serialization, mention markup, hex and byte conversion, AES-CTR and SHA3 helpers, and a
 * one-time power-manager prompt. The mention helpers form a chain: aliasXMLToObjects turns a
 * mentions XML fragment into MessageMention objects, and the performStringReplacementForAlias
 * variants use those begin/end offsets to cut names out of, or splice names into, a message body.
 * The variants change the offsets stored in the objects as they go, so the same list should not be
 * passed through one of them twice. The only state kept between calls is a shared-preference flag
 * used by startPowerSaverIntent.
 */
package net.meltetro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.meltetro.R;
import net.meltetro.model.GroupMember;
import net.meltetro.model.MessageMention;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.Hash;

public class Utils {
	
	/**
	 * Produces the full month name in the default locale, a two-digit day and a four-digit year. A
	 * new formatter is built on every call, so callers on different threads share no formatter.
	 */
	public static String beautifyDate(Date conversionDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
		return formatter.format(conversionDate);
	}

	/**
	 * Asks the content resolver for the DATA column of the URI and returns its value from the
	 * first row. getColumnIndexOrThrow throws IllegalArgumentException if that column is missing.
	 * The finally block closes the cursor whenever the query returned one, including when an
	 * exception is thrown.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Converts a 0–100 progress value and a duration in milliseconds into a position in
	 * milliseconds. The duration is cut to whole seconds before scaling, so the result is always a
	 * multiple of 1000. For example, progress 50 with 125500 ms gives 125 s, then 62.5, truncated
	 * to 62, returned as 62000.
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);
		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	/**
	 * Serializes every node in list order into one writer with a single transformer, with no XML
	 * declaration and no separator between nodes. An empty list returns an empty string.
	 * Transformer errors propagate to the caller.
	 */
	public static String nodeListToString(NodeList nl) throws TransformerException {
		DOMSource domSource = new DOMSource();
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
		javax.xml.transform.Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (int i = 0; i < nl.getLength(); i++) {
			domSource.setNode(nl.item(i));
			transformer.transform(domSource, result);
		}
		return writer.toString();
	}
	
	/**
	 * Writes the node as indented XML. On a TransformerException it only prints a line and returns
	 * whatever reached the writer, which may be an empty string.
	 */
	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
			
		} catch (TransformerException te) {System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}
	
	/**
	 * Reads the first "mentions" element and builds one MessageMention per child from its uri,
	 * begin and end attributes. Every child must be an element with all three attributes and
	 * integer offsets. Any exception, including the lack of a mentions element or a whitespace
	 * text child, is printed, and the mentions gathered so far are returned.
	 */
	public static ArrayList<MessageMention> aliasXMLToObjects (String aliasXML) {
		ArrayList<MessageMention> aliasList = new ArrayList<>();
		
		try {
			NodeList xmlNodes = General.xmlToNodeList(aliasXML).getElementsByTagName("mentions");
	
			if (xmlNodes.item(0).hasChildNodes()) {
			    NodeList mention = xmlNodes.item(0).getChildNodes();
	
			    for (int i = 0; i < mention.getLength(); i++) {
			        String userJid = mention.item(i).getAttributes().getNamedItem("uri").getNodeValue();
					int beginPos = Integer.valueOf(mention.item(i).getAttributes().getNamedItem("begin").getNodeValue());
					int endPos = Integer.valueOf(mention.item(i).getAttributes().getNamedItem("end").getNodeValue());
					MessageMention messageMention = new MessageMention(userJid, beginPos, endPos);
					aliasList.add(messageMention);
			    }
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return aliasList;
	}

	/**
	 * endIndex is exclusive. For example, ("hello world", 6, 11, "there") returns "hello there".
	 * Indices outside the string throw StringIndexOutOfBoundsException.
	 */
	public static String replaceStringInRange (String baseString, int startIndex, int endIndex, String replacementString) {
		String replacedString = baseString.substring(0, startIndex) + replacementString + baseString.substring(endIndex);
		
		return replacedString;
	}

	public static String performStringReplacementForAlias(String messageBody, ArrayList<MessageMention> mentionArrayList) {
		int arrayListSize = mentionArrayList.size();
		Log.d("utils", "message: " + messageBody + "alias array list: " + mentionArrayList.size());
		
		for (int i = 0; i < arrayListSize; i++) {
			// The removed range [begin+1, end+1) holds exactly end − begin characters, so this is
			// the shift applied to mentions further right.
			int userNameLengthDifference = (mentionArrayList.get(i).getEndPos() - mentionArrayList.get(i).getBeginPos());
			Log.d("utils", "name: " + userNameLengthDifference + ", begin: " + mentionArrayList.get(i).getBeginPos() + ", end: " + mentionArrayList.get(i).getEndPos());
			
			try {
				// A failed cut is only printed, but the offsets below are still adjusted as if the
				// text had been removed.
				messageBody = replaceStringInRange(messageBody, mentionArrayList.get(i).getBeginPos() + 1, mentionArrayList.get(i).getEndPos() + 1, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mentionArrayList.get(i).setEndPos(mentionArrayList.get(i).getBeginPos());
			
			// Mentions already processed are shifted too, because a later mention can lie to the
			// left of an earlier one in the list. Together the two loops visit every other index
			// once.
			for (int j = 0; j < i; j++) {
				if (mentionArrayList.get(j).getBeginPos() > mentionArrayList.get(i).getBeginPos()) {
					mentionArrayList.get(j).setBeginPos(mentionArrayList.get(j).getBeginPos() - userNameLengthDifference);
					mentionArrayList.get(j).setEndPos(mentionArrayList.get(j).getEndPos() - userNameLengthDifference);
				}
			}
			
			if (i < (arrayListSize - 1)) {
				for (int j = i + 1; j < arrayListSize; j++) {
					if (mentionArrayList.get(j).getBeginPos() > mentionArrayList.get(i).getBeginPos()) {
						mentionArrayList.get(j).setBeginPos(mentionArrayList.get(j).getBeginPos() - userNameLengthDifference);
						mentionArrayList.get(j).setEndPos(mentionArrayList.get(j).getEndPos() - userNameLengthDifference);
					}
				}
			}
		}
		
		return messageBody;
	}
	
	public static String performStringReplacementForAlias2(String messageBody, ArrayList<MessageMention> mentionArrayList) {
		try {
			int pushBackward = 0;
			Log.d("utils", "message body: " + messageBody);


			for (MessageMention messageMention : mentionArrayList) {
				int beginPos = messageMention.getBeginPos();
				int endPos = messageMention.getEndPos();
				String replacementString = messageMention.getMemberName();
				// A blank member name falls back to the nickname. A null name throws and is caught
				// below, returning the body as built so far.
				if (replacementString.equals("")) replacementString = messageMention.getMemberNickName();

				// A space is appended before each splice so that an end offset equal to the body
				// length is still a valid substring index. Each mention therefore leaves one extra
				// trailing space.
				messageBody = replaceStringInRange(
						messageBody + " ",
						(beginPos  + 1) + pushBackward,
						(endPos + 1) + pushBackward,
						replacementString
				);

				messageMention.setBeginPos(beginPos + pushBackward);
				pushBackward = pushBackward + replacementString.length();
				messageMention.setEndPos(endPos + pushBackward);

			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return messageBody;
	}
	
	public static String performStringReplacementForAlias3(String messageBody, ArrayList<MessageMention> mentionArrayList, ArrayList<GroupMember> groupMembers) {
		try {
			int arrayListSize = mentionArrayList.size();
			
			for (int i = 0; i < arrayListSize; i++) {
				int memberNameLength = 0;
				int userNameLengthDifference = (mentionArrayList.get(i).getEndPos() - mentionArrayList.get(i).getBeginPos());
				String replacedUserName = "";
				
				for (int k = 0; k < groupMembers.size(); k++) {
					String memberJid = mentionArrayList.get(i).getJid();
					
					if (memberJid.equals(groupMembers.get(k).getMemberJid())) {
						memberNameLength = groupMembers.get(k).getMemberName().length();
						replacedUserName = groupMembers.get(k).getMemberName();
					}
				}
				
				messageBody = replaceStringInRange(messageBody + " ", mentionArrayList.get(i).getBeginPos() + 1, mentionArrayList.get(i).getEndPos() + 1, replacedUserName);
				
				mentionArrayList.get(i).setEndPos(mentionArrayList.get(i).getEndPos() + memberNameLength);
				
				for (int j = 0; j < i; j++) {
					if (mentionArrayList.get(j).getBeginPos() > mentionArrayList.get(i).getBeginPos()) {
						mentionArrayList.get(j).setBeginPos(mentionArrayList.get(j).getBeginPos() + memberNameLength);
						mentionArrayList.get(j).setEndPos(mentionArrayList.get(j).getEndPos() + memberNameLength);
					}
				}

				if (i < (arrayListSize - 1)) {
					for (int j = i + 1; j < arrayListSize; j++) {
						if (mentionArrayList.get(j).getBeginPos() > mentionArrayList.get(i).getBeginPos()) {
							mentionArrayList.get(j).setBeginPos(mentionArrayList.get(j).getBeginPos() + memberNameLength);
							mentionArrayList.get(j).setEndPos(mentionArrayList.get(j).getBeginPos());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return messageBody;
	}
	
	/**
	 * Decodes hex text into bytes after removing a lowercase "0x" prefix; an empty string gives an
	 * empty array. For odd lengths, the first digit fills byte 0 alone. For example, "0xabc"
	 * becomes "abc", giving bytes 0x0a and 0xbc.
	 */
	public static byte[] hexStringToByteArray(String input) {
        String cleanInput = cleanHexPrefix(input);

        int len = cleanInput.length();

        if (len == 0) {
            return new byte[]{};
        }

        byte[] data;
        int startIdx;
        if (len % 2 != 0) {
            data = new byte[(len / 2) + 1];
            data[0] = (byte) Character.digit(cleanInput.charAt(0), 16);
            startIdx = 1;
        } else {
            data = new byte[len / 2];
            startIdx = 0;
        }

        for (int i = startIdx; i < len; i += 2) {
            // (i+1)/2 maps each digit pair to its byte in both layouts: even input starts at i=0
            // for byte 0, and odd input starts at i=1 for byte 1.
            data[(i + 1) / 2] = (byte) ((Character.digit(cleanInput.charAt(i), 16) << 4)
                    + Character.digit(cleanInput.charAt(i+1), 16));
        }
        return data;
    }
	
	 /**
	  * Only a lowercase "0x" is removed; "0X1f" is returned unchanged.
	  */
	 public static String cleanHexPrefix(String input) {
     if (containsHexPrefix(input)) {
         return input.substring(2);
     } else {
         return input;
     }
	 }
	
	 public static boolean containsHexPrefix(String input) {
	     return input.length() > 1 && input.charAt(0) == '0' && input.charAt(1) == 'x';
	 }

		/**
		 * Hashes bytes 16 to 31 of derivedKey followed by the whole ciphertext with web3j's
		 * Keccak-based sha3, giving 32 bytes. derivedKey must hold at least 32 bytes, or arraycopy
		 * throws.
		 */
		public static byte[] generateMac(byte[] derivedKey, byte[] cipherText) {
		    byte[] result = new byte[16 + cipherText.length];

		    System.arraycopy(derivedKey, 16, result, 0, 16);
		    System.arraycopy(cipherText, 0, result, 16, cipherText.length);
		    return Hash.sha3(result, 0, result.length);
		}
	
		/**
		 * Runs AES in CTR mode without padding, so the output is the same length as the input and
		 * the same call with DECRYPT_MODE reverses ENCRYPT_MODE. The IV must be 16 bytes and the
		 * key 16, 24 or 32 bytes. Every checked cipher error is rethrown as a CipherException that
		 * wraps the cause.
		 */
		public static byte[] performCipherOperation(
			        int mode, byte[] iv, byte[] encryptKey, byte[] text) throws CipherException {

			        try {
			            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");

			            SecretKeySpec secretKeySpec = new SecretKeySpec(encryptKey, "AES");
			            cipher.init(mode, secretKeySpec, ivParameterSpec);
			            return cipher.doFinal(text);
			        } catch (NoSuchPaddingException | NoSuchAlgorithmException
			                | InvalidAlgorithmParameterException | InvalidKeyException
			                | BadPaddingException | IllegalBlockSizeException e) {
			            throw new CipherException("Error performing cipher operation", e);
			        }
			    }
				
				/**
				 * Writes two lowercase hex digits per byte for input[offset] up to
				 * input[offset+length−1]. The mask stops sign extension, so byte −1 gives "ff". A
				 * range past the array end throws.
				 */
				public static String toHexString(byte[] input, int offset, int length, boolean withPrefix) {
				        StringBuilder stringBuilder = new StringBuilder();
				        if (withPrefix) {
				            stringBuilder.append("0x");
				        }
				        for (int i = offset; i < offset + length; i++) {
				            stringBuilder.append(String.format("%02x", input[i] & 0xFF));
				        }

				        return stringBuilder.toString();
				    }
						
					/**
					 * Shows a dialog for the first intent in Constants.POWERMANAGER_INTENTS that
					 * resolves to an activity; the break limits it to one dialog. The "Go to
					 * settings" button starts that intent with the same context. The flag is then
					 * set whether or not a dialog appeared or what the user chose, so the check
					 * runs at most once per preference store.
					 */
					public static void startPowerSaverIntent(final Context context) {
					    SharedPreferences settings = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
					    boolean skipMessage = settings.getBoolean("autoRunAppChecked", false);
					    final SharedPreferences.Editor editor = settings.edit();
					    if (!skipMessage) {
					        for (final Intent intent : Constants.POWERMANAGER_INTENTS)
					            if (isCallable(context, intent)) {
						            final AlertDialog dontShowAgain = new AlertDialog.Builder(context)
						                    .setTitle(context.getString(R.string.app_name))
						                    .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", context.getString(R.string.app_name)))
						                    .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
						                        @Override
						                        public void onClick(DialogInterface dialog, int which) {
						                            context.startActivity(intent);
						                        }
						                    })
						                    .setNegativeButton(android.R.string.cancel,null)
						                    .show();
						            break;
					            }
					        editor.putBoolean("autoRunAppChecked", true);
					        editor.apply();
					    }
					}

					/**
					 * True when at least one activity matches with MATCH_DEFAULT_ONLY, so the
					 * intent has a handler before it is offered to the user.
					 */
					private static boolean isCallable(Context context, Intent intent) {
					    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
					            PackageManager.MATCH_DEFAULT_ONLY);
					    return list.size() > 0;
					}
						
						/**
						 * Strips a leading lowercase "0x" if present, otherwise returns the input
						 * unchanged. For example, "0x1f" gives "1f".
						 */
						public static String removeHexStringFormat (String hexString) {
							String returnHexString = "";
							
							if ((hexString != "") && hexString.startsWith("0x")) {
								returnHexString = hexString.substring(2);
							} else {
								returnHexString = hexString;
							}
							return returnHexString;
						}

}
