/*
 * Static helpers shared across an Android chat and crypto-wallet app, grouped around a few flows.
 * Image helpers decode byte arrays, cut them to an oval with getRoundedCornerBitmap and place them
 * in views, falling back to bundled drawables or text initials. getImageFromFile reads app-private
 * files first and otherwise fetches from an XMPP vCard or a URL, caching the bytes through
 * writeIntoFile so later calls read from disk. Wallet helpers query and update the local wallet
 * table: getFilteredWalletList marks default wallets as shown when none are, and its result feeds
 * the name and marketplace listing helpers. The rest format numbers, phone numbers and dates,
 * validate input, build file paths and show image-picking dialogs, several of them reading shared
 * state from the XunApplication singleton, the build's host and the MyXMPP connection.
 */
package net.meltetro.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.helper.WalletDBHelper;
import net.meltetro.model.MarketplaceCurrencyListing;
import net.meltetro.model.Wallet;

import org.apache.http.util.ByteArrayBuffer;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Common helper functions used across the app
 */
public class General {
    /**
     * Scans every running task and reports whether its base (root) activity's class name matches
     * the given class, ignoring case. It compares against getCanonicalName, so a nested activity
     * is matched as Outer.Inner. A task whose root is a different activity does not count, even if
     * the target activity sits higher in that task's stack.
     */
    public static Boolean isActivityRunning(Context context, Class activityClass) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Same scan over running services, but it uses getName and exact, case-sensitive equality. A
     * nested service class therefore has to match its binary form Outer$Inner as reported by the
     * ComponentName.
     */
    public static Boolean isServiceRunning(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String processCurlResponse(String url, String param) {
        String result = url + param;
        return result;
    }

    /**
     * Produces a new ARGB_8888 bitmap of the same size that holds only the part of the source
     * inside the inscribed oval. For a square image that oval is a circle; for a 200x100 image it
     * is an ellipse touching all four edges. A null source, such as bytes BitmapFactory could not
     * decode, yields null, and the source bitmap itself is left untouched.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Log.i("General", "getRoundedCornerBitmap()");
        Log.i("General", "bitmap = " + bitmap);
        if (bitmap == null) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Keeps the whole canvas fully transparent, so pixels outside the oval stay transparent
        // after compositing.
        canvas.drawARGB(0, 0, 0, 0);
        // The oval only acts as a mask and its colour never reaches the output. SRC_IN below takes
        // each covered pixel's colour from the source bitmap while keeping the oval's coverage and
        // its anti-aliased edge.
        paint.setColor(0xFF424242);
        canvas.drawOval(rectF, paint);

        // Order matters here: the mask has to be on the canvas before the xfermode is set.
        // Otherwise the oval would itself be composited against an empty canvas and the final
        // bitmap would stay blank.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Builds an InputFilter that rejects any edit containing a banned character. Type 1 bans only
     * "#" and "&"; any other value bans the 32 ASCII punctuation marks listed below, which is the
     * same set isSymbol checks. Letters, digits, spaces and non-ASCII characters always pass.
     */
    public static InputFilter getInputFilter(final int type) {

        final ArrayList<String> charArray = new ArrayList<String>();

        if (type == 1) {

            charArray.add("#");
            charArray.add("&");

        } else {

            charArray.add("!");
            charArray.add("-");
            charArray.add(":");
            charArray.add("~");
            charArray.add("@");
            charArray.add("_");
            charArray.add(";");
            charArray.add("`");
            charArray.add("#");
            charArray.add("=");
            charArray.add("'");
            charArray.add("$");
            charArray.add("+");
            charArray.add("\"");
            charArray.add("%");
            charArray.add("[");
            charArray.add(",");
            charArray.add("^");
            charArray.add("]");
            charArray.add(".");
            charArray.add("&");
            charArray.add("\\");
            charArray.add("/");
            charArray.add("*");
            charArray.add("{");
            charArray.add("<");
            charArray.add("(");
            charArray.add("}");
            charArray.add(">");
            charArray.add(")");
            charArray.add("|");
            charArray.add("?");
        }

        return new InputFilter() {

            @Override
            public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                for (int i = start; i < end; i++) {

                    String checkCharacter = Character.toString(source.charAt(i));
                    boolean filteringNeeded = false;

                    for (final String character : charArray) {
                        // Each checked string is a single character, so contains here behaves as
                        // an equality test.
                        if (checkCharacter.contains(character)) {
                            filteringNeeded = true;
                        }
                    }

                    if (filteringNeeded) {
                        return "";
                    }
                }
                return null;
            }
        };
    }

    /**
     * Reports whether the character is one of the 32 ASCII punctuation marks in the table. Space,
     * letters, digits and non-ASCII symbols return false. The initials logic below uses it to skip
     * words that start with punctuation.
     */
    public static boolean isSymbol(char chrcter) {

        String arr[] = new String[]{"`", "~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-",
                "_", "=", "+", "[", "{", "]", "}", "\\", "|", ":", ";", "'", "\"", ",", "<", ".", ">", "/", "?"};

        for (int i = 0; i < arr.length; i++) {
            if (String.valueOf(chrcter).equals(arr[i]))
                return true;
        }

        return false;
    }

    /**
     * Always hides the initials view, clears its text, and shows both the picture and the
     * auxiliary view. Only the image source varies: the default drawable when no bytes are given,
     * otherwise the bytes decoded and cut to an oval by getRoundedCornerBitmap.
     */
    public static void displayEditingPersonalPicture(TextView initials, ImageView picture,
                                                     byte[] picToDisplay, String name,
                                                     TextView auxViewIfInitialsNull) {
        initials.setBackgroundResource(R.drawable.black_circle_shape_with_white_bg);

        if (picToDisplay == null) {
            try {
                initials.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);
                auxViewIfInitialsNull.setVisibility(View.VISIBLE);
                initials.setText("");
                picture.setImageResource(R.drawable.default_pic);

            } catch (Exception e) {
                // The fallback repeats the same view updates, so a failure partway through still
                // ends with the default picture showing.
                e.printStackTrace();
                initials.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);
                auxViewIfInitialsNull.setVisibility(View.VISIBLE);
                initials.setText("");
                picture.setImageResource(R.drawable.default_pic);
            }
        } else {
            initials.setVisibility(View.GONE);
            picture.setVisibility(View.VISIBLE);
            auxViewIfInitialsNull.setVisibility(View.VISIBLE);
            initials.setText("");
            // If the bytes are not a decodable image, decodeByteArray returns null and
            // getRoundedCornerBitmap passes that null through. The view is then left with no
            // image.
            picture.setImageBitmap(
                    getRoundedCornerBitmap(BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length)));
        }


    }

    /**
     * Shows either the decoded, oval-masked picture or a default drawable, hiding the initials
     * view when one is supplied. The default depends on userId: the account "notifier@" plus the
     * configured host gets the wallet icon, and every other id gets the generic user picture.
     */
    public static void displayPersonalPicture(Context context, double dp, TextView initials, ImageView picture,
                                              byte[] picToDisplay, String name, String auxViewIfInitialsNull,
                                              String userId) {

        if (initials != null) {
            initials.setVisibility(View.GONE);
        }

        if (picToDisplay == null) {
            try {

                picture.setVisibility(View.VISIBLE);
                // A null userId throws here. The catch below then shows the generic user picture,
                // so null ids end up with the same default as ordinary ones.
                if (userId.equals("notifier@" + BuildConfig.host)) {
                    picture.setImageResource(R.drawable.wallet_big);
                } else {
                    picture.setImageResource(R.drawable.user_pic_default_large);
                }

            } catch (Exception e) {
                e.printStackTrace();
                picture.setVisibility(View.VISIBLE);
                picture.setImageResource(R.drawable.user_pic_default_large);
            }
        } else {
            picture.setVisibility(View.VISIBLE);
            picture.setImageBitmap(
                    getRoundedCornerBitmap(BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length)));
        }

    }

    /**
     * Group variant of the same pattern: a green-bordered circle background on the initials view,
     * with initials always hidden. The picture is either the group default drawable or the decoded
     * bytes cut to an oval.
     */
    public static void displayGroupPicture(Context context, double dp, TextView initials, ImageView picture,
                                           byte[] picToDisplay, String name, String auxViewIfInitialsNull) {

        initials.setBackgroundResource(R.drawable.white_circle_shape_with_green_bg);

        if (picToDisplay == null) {
            try {
                initials.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);

                initials.setText("");
                picture.setImageResource(R.drawable.group_default_pic);

            } catch (Exception e) {
                e.printStackTrace();
                initials.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);

                initials.setText("");
                picture.setImageResource(R.drawable.group_default_pic);
            }
        } else {
            initials.setVisibility(View.GONE);
            picture.setVisibility(View.VISIBLE);
            initials.setText("");
            picture.setImageBitmap(
                    getRoundedCornerBitmap(BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length)));
        }


    }

    /**
     * First cancels any pending Picasso load that targets this view, so a slower network image
     * cannot arrive later and overwrite the local bytes or default set here. A white background is
     * then placed behind whatever image follows.
     */
    public static void displayBusinessPicture(Context context, double dp, TextView initials, ImageView picture,
                                              byte[] picToDisplay, String name) {

        Picasso.with(context).cancelRequest(picture);
        picture.setBackgroundResource(R.color.white);

        if (picToDisplay == null || picToDisplay.equals("0") || picToDisplay.equals("") || picToDisplay.equals(" ")) {
            setImagetoDefault(picture);
        } else {
            picture.setVisibility(View.VISIBLE);
            // Bytes that do not decode, including an empty array, give null here. The view then
            // falls back to the default drawable rather than going blank.
            Bitmap picture_bitmap = BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length);
            if (picture_bitmap != null) {
                picture.setImageBitmap(getRoundedCornerBitmap(picture_bitmap));
            } else {
                setImagetoDefault(picture);
            }

        }
    }

    /**
     * Shows the business placeholder. If setting that first drawable throws, for example because
     * the resource cannot be loaded, the catch sets a second drawable instead.
     */
    private static void setImagetoDefault(ImageView picture) {
        try {
            picture.setVisibility(View.VISIBLE);
            picture.setImageResource(R.drawable.group_1353);
        } catch (Exception e) {
            e.printStackTrace();
            picture.setVisibility(View.VISIBLE);
            picture.setImageResource(R.drawable.default_business);
        }

    }

    /**
     * Picks the initials background from the department colour, compared case-insensitively
     * against six known hex values; null or any other colour gets the green-bordered circle.
     * Without picture bytes, it derives up to two upper-case initials from the name and shows them
     * in place of the picture, or the business default drawable if no initial can be formed. With
     * bytes, it shows the decoded image cut to an oval.
     */
    public static void displayBusinessDepartment(Context context, double dp, TextView initials, ImageView picture,
                                                 byte[] picToDisplay, String name, String deptColor) {

        if (deptColor == null) {
            initials.setBackgroundResource(R.drawable.white_circle_shape_with_green_bg);
        } else if (deptColor.toUpperCase().equals("#FA6667")) {
            initials.setBackgroundResource(R.drawable.default_pic_color_fa6667);
        } else if (deptColor.toUpperCase().equals("#D0C4F5")) {
            initials.setBackgroundResource(R.drawable.default_pic_color_d0c4f5);
        } else if (deptColor.toUpperCase().equals("#24D0EF")) {
            initials.setBackgroundResource(R.drawable.default_pic_color_24d0ef);
        } else if (deptColor.toUpperCase().equals("#F7B188")) {
            initials.setBackgroundResource(R.drawable.default_pic_color_f7b188);
        } else if (deptColor.toUpperCase().equals("#81DF77")) {
            initials.setBackgroundResource(R.drawable.default_pic_color_81df77);
        } else if (deptColor.toUpperCase().equals("#F490C2")) {
            initials.setBackgroundResource(R.drawable.default_pic_color_f490c2);
        } else {
            initials.setBackgroundResource(R.drawable.white_circle_shape_with_green_bg);
        }


        if (picToDisplay == null || picToDisplay.equals("0") || picToDisplay.equals("") || picToDisplay.equals(" ")) {
            try {
                // A null, empty or punctuation-led name shows the default drawable, so "#team"
                // never produces initials.
                if (name == null || name.length() <= 0 || isSymbol(name.charAt(0))) {
                    initials.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    initials.setText("");
                    picture.setImageResource(R.drawable.default_business);
                } else {
                    // Splits on single spaces, so repeated spaces yield empty words: "Sales  Team"
                    // becomes ["Sales", "", "Team"].
                    String names[] = name.split(" ");
                    if (names.length > 1) {
                        String initial = "";

                        // Looks only at the first two words. Words starting with punctuation are
                        // skipped, and an empty word throws inside the inner try and is skipped
                        // too. For example, "Sales Team" gives "ST", "Sales @home" gives "S", and
                        // "Sales  Team" gives "S" because its second word is empty.
                        for (int i = 0; i < 2; i++) {

                            try {
                                if (!isSymbol(names[i].charAt(0)))
                                    initial = initial + String.valueOf(names[i].charAt(0)).toUpperCase();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        // An empty result means both candidate words were skipped. The default
                        // drawable is shown instead of an empty initials view.
                        if (!initial.equals("")) {
                            initials.setVisibility(View.VISIBLE);
                            picture.setVisibility(View.INVISIBLE);

                            initials.setText(initial);
                        } else {
                            initials.setVisibility(View.GONE);
                            picture.setVisibility(View.VISIBLE);

                            initials.setText("");
                            picture.setImageResource(R.drawable.default_business);
                        }

                    } else {
                        // A single word uses its first two characters, e.g. "finance" gives "FI".
                        // A one-letter name such as "A" makes charAt(1) throw, and the catch turns
                        // that into the default drawable.
                        try {
                            initials.setVisibility(View.VISIBLE);
                            picture.setVisibility(View.INVISIBLE);
                            if (!isSymbol(names[0].charAt(0)))
                                initials.setText(String.valueOf(names[0].charAt(0)).toUpperCase().concat(String.valueOf(names[0].charAt(1)).toUpperCase()));
                            else {
                                initials.setVisibility(View.GONE);
                                picture.setVisibility(View.VISIBLE);

                                initials.setText("");
                                picture.setImageResource(R.drawable.default_business);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            initials.setVisibility(View.GONE);
                            picture.setVisibility(View.VISIBLE);

                            initials.setText("");
                            picture.setImageResource(R.drawable.default_business);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                initials.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);

                initials.setText("");
                picture.setImageResource(R.drawable.default_business);
            }
        } else {
            initials.setVisibility(View.GONE);
            picture.setVisibility(View.VISIBLE);

            initials.setText("");

            // Undecodable bytes leave the picture view as it was, since this branch sets no
            // fallback image.
            Bitmap picture_bitmap = BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length);
            Log.i("asd", "bit Image = " + picToDisplay);
            if (picture_bitmap != null) {
                picture.setImageBitmap(getRoundedCornerBitmap(picture_bitmap));
            }

        }


    }

    /**
     * Shows the employee placeholder when no bytes are given, otherwise the decoded bytes cut to
     * an oval. The initials view may be null; it is hidden and cleared only when present.
     */
    public static void displayEmployeePicture(Context context, double dp, TextView initials, ImageView picture,
                                              byte[] picToDisplay) {

        if (picToDisplay == null || picToDisplay.equals("0") || picToDisplay.equals("") || picToDisplay.equals(" ")) {
            try {
                if (initials != null) {
                    initials.setVisibility(View.GONE);
                    initials.setText("");
                }
                picture.setVisibility(View.VISIBLE);
                picture.setImageResource(R.drawable.employee_large);
            } catch (Exception e) {
                e.printStackTrace();
                if (initials != null) {
                    initials.setVisibility(View.GONE);
                    initials.setText("");
                }
                picture.setVisibility(View.VISIBLE);
                picture.setImageResource(R.drawable.employee_large);
            }
        } else {
            if (initials != null) {
                initials.setVisibility(View.GONE);
                initials.setText("");
            }
            picture.setVisibility(View.VISIBLE);
            picture.setImageBitmap(
                    getRoundedCornerBitmap(BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length)));
        }
    }

    /**
     * Writes the bytes to <username>_image.png in the app-private "profile_picture" directory,
     * which getDir creates if needed, and returns that File. Any earlier file of the same name is
     * replaced. Any failure, including a null byte array, is logged and makes the result null,
     * which callers use as the success test.
     */
    public static File writeImageFile(Context context, String username, byte[] image) {

        //filepath
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("profile_picture", Context.MODE_PRIVATE);
        File mypath = new File(directory, username + "_image" + ".png");

        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mypath))) {
            out.write(image);

            out.flush();
            out.close();


        } catch (Exception e) {
            e.printStackTrace();
            mypath = null;
        }

        return mypath;

    }

    /**
     * Follows the same write-and-return-null-on-failure contract as writeImageFile, but with a
     * caller-chosen directory and file name. getImageFromFile uses it to cache downloaded images.
     */
    public static File writeIntoFile(Context context, String folderName, String fileName, byte[] image) {

        //filepath
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
        File mypath = new File(directory, fileName);

        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mypath))) {

            out.write(image);

            out.flush();
            out.close();


        } catch (Exception e) {
            e.printStackTrace();
            mypath = null;
        }

        return mypath;

    }

    /**
     * Returns a bitmap for an image by trying sources in turn: the local file if it exists and has
     * content, otherwise a remote copy. The remote copy is the avatar from the XMPP vCard of
     * imgUrl@host when try_vcard is set, or else the raw bytes fetched from imgUrl as a URL.
     * Remote bytes are written to folderName/fileName before decoding, so when that path matches
     * imgFile the next call is served from disk. Because it blocks on network I/O,
     * displayBankIconFromFile calls it from a background task.
     */
    public static Bitmap getImageFromFile(Context context, File imgFile, String imgUrl, String folderName, String fileName, boolean try_vcard) {


        byte[] picToDisplay = {};

        // A file that exists but is empty or unreadable makes readImageFile return null. The code
        // then falls through to the remote fetch.
        if (imgFile.exists()) {
            picToDisplay = readImageFile(imgFile.toString());

            if (picToDisplay != null) {
                // load picture from local file
                return BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length);
            }

        }


        if (try_vcard) {
            try {
                Log.i("tag", "loadvcardXmpp");
                //remote - load image
                VCardManager vCardManager = VCardManager.getInstanceFor(MyXMPP.connection);
                // Here imgUrl serves as a bare user name, not a URL: "@" and the build's host are
                // appended to form the JID. Any failure in the load is caught and logged, leaving
                // picToDisplay as the initial empty array.
                VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(imgUrl + "@" + BuildConfig.host));

                if (vCard != null && vCard.getAvatar() != null) {
                    picToDisplay = vCard.getAvatar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // fromUrlToByteArray returns null on any read failure. That skips the cache write
                // and makes this method return null.
                picToDisplay = fromUrlToByteArray(new URL(imgUrl)); // from remote

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }


        if (picToDisplay != null) {


            // The result of the cache write is ignored, so a failed write still returns the
            // decoded bitmap.
            writeIntoFile(context, folderName, fileName, picToDisplay);// write to local.

            return BitmapFactory.decodeByteArray(picToDisplay, 0, picToDisplay.length);
        }

        return null;
    }


    /**
     * Returns the first extension found anywhere in the name, testing ".jpg", then ".png", then
     * ".jpeg". For example, "icon.png" gives ".png" and "a.jpg.png" gives ".jpg". A name with none
     * of them gives "", so callers append nothing.
     */
    public static String getIconFileType(String fileName) {
        if (fileName.contains(".jpg")) {
            return ".jpg";
        } else if (fileName.contains(".png")) {
            return ".png";
        } else if (fileName.contains(".jpeg")) {
            return ".jpeg";
        }
        return "";
    }

    /**
     * Only locates <cryptoId>.json in the app-private "crypto_json" directory and reads nothing.
     * It returns the File when it exists and null otherwise.
     */
    public static File readCryptoJsonBackup(Context context, String cryptoId) {
        //filepath
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("crypto_json", Context.MODE_PRIVATE);
        File mypath = new File(directory, cryptoId + ".json");

        if (mypath.exists()) {
            return mypath;
        }
        return null;
    }

    /**
     * FileWriter is opened without append mode, so append here writes into a freshly truncated
     * file. Each call therefore replaces the stored text with backupDetails. Errors are only
     * logged.
     */
    public static void writeDatabaseBackupInfo(Context context, String fileName, String backupDetails) {
        //filepath
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("database_backup", Context.MODE_PRIVATE);
        File mypath = new File(directory, fileName);


        try {
            FileWriter fileWriter = new FileWriter(mypath);
            fileWriter.append(backupDetails);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file written by writeDatabaseBackupInfo line by line and joins the lines with no
     * separator, so line breaks in the stored text are lost. A missing file returns "".
     */
    public static String readDatabaseBackupInfo(Context context, String fileName) {
        String toReturn = "";

        //filepath
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("database_backup", Context.MODE_PRIVATE);
        File mypath = new File(directory, fileName);

        try {
            FileInputStream fis = new FileInputStream(mypath);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            // toReturn doubles as the per-line variable and is null once the loop ends. It is then
            // reassigned from the builder, so the "" default survives only when the file cannot be
            // opened.
            while ((toReturn = bufferedReader.readLine()) != null) {
                sb.append(toReturn);
            }

            fis.close();
            toReturn = sb.toString();
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return toReturn;
    }

    /**
     * Stores the bytes as "encrypted_" plus fileName in the app-private "temp_encoded_media"
     * directory and returns the File, or null if the write fails. readTempMediaFile applies the
     * same prefix, so both must be given the same bare name.
     */
    public static File writeTempMediaFile(Context context, String fileName, byte[] outputBytes) {

        //filepath
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("temp_encoded_media", Context.MODE_PRIVATE);
        File mypath = new File(directory, "encrypted_" + fileName);


        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mypath))) {

            out.write(outputBytes);


            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            mypath = null;
        }

        return mypath;

    }

    /**
     * Returns the matching temporary file only when it exists, otherwise null.
     */
    public static File readTempMediaFile(Context context, String fileName) {
        //filepath
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("temp_encoded_media", Context.MODE_PRIVATE);
        File mypath = new File(directory, "encrypted_" + fileName);

        if (mypath.exists()) {
            return mypath;
        }

        return null;
    }

    /**
     * Reads a whole file into a buffer sized from its length. It returns null when the path is not
     * a readable regular file, when the file is empty, or when reading throws, so callers treat
     * null as "no local image".
     */
    public static byte[] readImageFile(String file_path) {

        byte[] picToDisplay = null;
        File file = null;

        try {
            file = new File(file_path);
            // The buffer size is taken from file.length() cast to int before isFile is checked. A
            // missing path has length 0, which gives an empty buffer and a null result.
            byte[] buffer = new byte[(int) file.length()];
            System.out.println("check file.length here = " + file.length());
            try {

                if (file.isFile() && file.canRead()) {
                    try (FileInputStream fis = new FileInputStream(file);
                         BufferedInputStream bis = new BufferedInputStream(fis)) {
                        bis.read(buffer, 0, buffer.length);
                    }
                    if (buffer.length == 0) {
                        Log.i("General", "picToDisplay = 0");
                    } else {
                        picToDisplay = buffer;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return picToDisplay;
    }


    /**
     * Downloads the resource at url into memory one byte at a time through a buffered stream and
     * returns the bytes. Any exception, from opening the connection or from reading, is logged and
     * gives null. The calling thread blocks until the stream ends.
     */
    public static byte[] fromUrlToByteArray(URL url) {
        try {
            InputStream is = null;
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);


            is = url.openConnection().getInputStream();
            try (BufferedInputStream bis = new BufferedInputStream(is)) {
                // ByteArrayBuffer grows as bytes are appended, so 1024 is only its starting
                // capacity.
                ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                return baf.toByteArray();
            }
        } catch (Exception e) {
            Log.d("General.java", "Error on fromUrlToByteArray: " + e.toString());
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static Drawable LoadImageFromWebOperations(String url, Context context) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            Drawable d = Drawable.createFromStream(is, "src name");
            Toast.makeText(context, "Loadimagefromweboperation exception = " + d, Toast.LENGTH_SHORT);
            return d;
        } catch (Exception e) {
            Toast.makeText(context, "Loadimagefromweboperation exception = " + e, Toast.LENGTH_SHORT);
            return null;
        }
    }

    /**
     * Renders Value as a 500x500 QR code bitmap, using the app's black and white colour resources
     * for set and unset modules. An IllegalArgumentException from the encoder, such as for empty
     * content, returns null, while a WriterException propagates to the caller.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap TextToImageEncode(String Value, Context context) throws WriterException {

        int BLACK = context.getResources().getColor(R.color.black);
        int WHITE = context.getResources().getColor(R.color.white);

        int QRcodeWidth = 500;

        Log.i("tag", "create qr code");
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    Value,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeWidth, null
            );

        } catch (IllegalArgumentException e) {

            return null;
        }
        Log.i("tag", "get width");
        int bitMatrixWidth = bitMatrix.getWidth();
        Log.i("tag", "get height");

        int bitMatrixHeight = bitMatrix.getHeight();
        Log.i("tag", "create pixel array");

        // Pixels are laid out row by row, so module (x, y) lands at index y * width + x. For
        // example, (3, 2) in a 500-wide matrix is index 1003.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        Log.i("tag", "loop qr code dot");

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {

                pixels[offset + x] = bitMatrix.get(x, y) ?
                        BLACK : WHITE;
            }
        }
        Log.i("tag", "create bitmap");
        // ARGB_4444 uses 2 bytes per pixel, so a 500x500 code takes 500,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        Log.i("tag", "set bitmap pixel");
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        Log.i("tag", "return bitmap");
        return bitmap;
    }

    /**
     * Parses an XML string into a DOM Document. It returns null if parsing fails for any reason,
     * including malformed XML or a null response.
     */
    public static org.w3c.dom.Document xmlToNodeList(String response) {

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the platform parser does not support these features
            }
            // The features are set before the builder is created, because a DocumentBuilder takes
            // the factory's configuration at creation time.
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();

            InputSource source = new InputSource(new StringReader(response));
            Document document = documentBuilder.parse(source);

            return document;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reformats a phone number in libphonenumber's international style, using the app's country
     * code as the default region. A national number without "+" is therefore read as belonging to
     * that country. On a parse failure the input is returned unchanged.
     */
    public static String formatPhoneNumberToInternationalFormat(String phoneNumber, XunApplication xunApp) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String result = phoneNumber;

        try {
            PhoneNumber phNumberProto = phoneUtil.parse(phoneNumber, xunApp.getCountryCode().toUpperCase());
            result = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return result;
    }

    /**
     * Joins the prefix and a random UUID with "-", so prefix "msg" gives "msg-" followed by 36
     * characters. Collisions are improbable rather than excluded.
     */
    public static String generateCustomisedStanzaId(String strPrefix) {
        return strPrefix + "-" + UUID.randomUUID().toString();
    }

    public static String generateCustomisedString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Drains the stream to its end in 1 KB chunks and returns all the bytes. It leaves the stream
     * open, so closing it stays with the caller. An IOException propagates and the partial data is
     * discarded.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Builds a fresh path for a sent image under external storage, creating the folder if needed.
     * It uses the "XunDev" folder tree for package "com.xun.dev" and the "Xun" tree otherwise.
     * Names follow IMG_<yyyyMMdd>_<6 digits>.jpg, with the number redrawn until the name is free.
     * Only the path is returned and no file is created; null means the folder could not be made.
     */
    public static String generateLocalImageFilePath(String packageName) {
        String timestamp = new SimpleDateFormat("yyyyMMdd").format(new Date());


        if (packageName.equals("com.xun.dev")) {
            /* Sent images are stored in this directory */
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "XunDev" + File.separator
                    + "XunDev Images" + File.separator + "Sent");
            /* Create the storage directory if it does not exist */
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("XunDev/Sent", "failed to create directory");
                    return null;
                }
            }

            File mediaFile;
            do {
                // nextInt(999998) yields 0 to 999997, and %06d pads it, so 42 becomes "000042". A
                // new Random is created on each attempt.
                int ranNum = (new Random()).nextInt(999998);
                String leftPad = String.format("%06d", ranNum);


                String fileName = "IMG".concat("_").concat(timestamp).concat("_").concat(leftPad).concat(".jpg");
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);

                Log.i("tag", " check do while function " + ranNum);

            } while (mediaFile.exists());

            return mediaFile.getPath();

        } else {
            /* Sent images are stored in this directory */
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Xun" + File.separator
                    + "Xun Images" + File.separator + "Sent");
            /* Create the storage directory if it does not exist */
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("Xun/Sent", "failed to create directory");
                    return null;
                }
            }

            File mediaFile;
            do {
                // Same naming loop as above, run against the production folder.
                int ranNum = (new Random()).nextInt(999998);
                String leftPad = String.format("%06d", ranNum);


                String fileName = "IMG".concat("_").concat(timestamp).concat("_").concat(leftPad).concat(".jpg");
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);

                Log.i("tag", " check do while function " + ranNum);

            } while (mediaFile.exists());

            return mediaFile.getPath();
        }
    }


    // returns path of temporary file created
    public static String generateTemporaryFilePath(Context context) throws IOException {
        // Creates an empty file in the app cache directory, named from today's yyyyMMdd plus "_",
        // a random part and ".JPEG", and returns its path. Unlike generateLocalImageFilePath, the
        // file exists on return. Failure to create it throws IOException.
        String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String imageFileName = timeStamp + "_";
        File tempFile = File.createTempFile(imageFileName, ".JPEG", context.getCacheDir());
        Log.d("General", "generateTemporaryFilePath: " + tempFile.getPath());
        return tempFile.getPath();
    }

    // valid number in String
    public static boolean isValidMobile(String phone, String countryCode) {
        // Null or blank input is invalid without consulting the parser. countryCode must be
        // non-null, because it is upper-cased before parsing.
        if (phone == null) {
            return false;
        }

        if (phone.trim().equals("")) {
            return false;
        } else {
            PhoneNumberUtil pNumberUtil = PhoneNumberUtil.getInstance();
            try {
                PhoneNumber phNumberProto = pNumberUtil.parse(phone, countryCode.toUpperCase());

                // Parsing succeeds for many strings that are not real numbers, so the separate
                // isValidNumber check decides. A parse error returns false.
                return pNumberUtil.isValidNumber(phNumberProto);
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }
            return false;
        }

    }

    /**
     * Only builds the File object for <fileName>.csv in the app-private "message_log" directory;
     * the file itself is not created here.
     */
    public static File createCSVFile(Context context, String fileName) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("message_log", Context.MODE_PRIVATE);

        return new File(directory, fileName + ".csv");
    }

    public static void insertMessageLog(String sid, String packetID, String body, long timestamp, String type, String messageType, XunApplication xunApplication) {
    }

    /**
     * Copies a JSON object's top-level pairs into a string map. getString turns numbers, booleans
     * and nested objects into their text form, so {"a":1,"b":{"c":2}} maps a to "1" and b to
     * {"c":2} as text. Invalid JSON throws JSONException.
     */
    public static HashMap<String, String>  jsonToMap(String t) throws JSONException {

        HashMap<String, String> map = new HashMap<String, String>();

        JSONObject jObject = new JSONObject(t);

        Iterator<?> keys = jObject.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = jObject.getString(key);
            map.put(key, value);

        }
        return map;
    }

    /**
     * Checks that value has no more decimal places than the smallest unit, 1/valueOfOne, allows.
     * With valueOfOne "100000000" the smallest unit is 0.00000001, which is 8 places, so
     * "0.12345678" passes and "0.123456789" fails. 1/valueOfOne must be a fraction below 1 with a
     * finite decimal expansion: "3" or "0" makes divide throw ArithmeticException, and "1" leaves
     * no fractional part to split.
     */
    public static boolean isValidDecimalPlaces(String value, String valueOfOne) {

        BigDecimal smallestUnit = BigDecimal.ONE.divide(new BigDecimal(valueOfOne));
        if (!smallestUnit.equals(BigDecimal.ZERO)) {

            String[] findDp = smallestUnit.toPlainString().split("\\.");
            int smallestUnit_dp = findDp[1].length();
            // split drops trailing empty strings, so "5", "5." and "" each give one part and count
            // as whole numbers.
            String[] findValueDp = value.split("\\.");
            int value_dp = 0;

            // A value made only of dots, such as ".", splits into an empty array and is rejected.
            if (findValueDp.length > 0) {
                if (findValueDp.length == 1) {
                    // an integer value is always valid
                    return true;

                } else {
                    // With more than one dot, as in "1.2.345", only the part after the first dot
                    // is measured.
                    value_dp = findValueDp[1].length();
                    if (value_dp > smallestUnit_dp) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Draws the bitmap onto a square canvas 10 px larger than its shorter side, then strokes a 20
     * px white circle sized to the canvas. The result is wrapped in a RoundedBitmapDrawable whose
     * corner radius is half the shorter side. For a 100x100 input: a 110x110 canvas, the image
     * drawn at (10, 10), a circle centred at (55, 55) with radius 55 whose stroke covers radii 45
     * to 65, and corner radius 50.
     */
    public static RoundedBitmapDrawable createRoundedBitmapDrawableWithBorder(Bitmap bitmap,
                                                                              Resources resources) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int radius = Math.min(height / 2, width / 2);
        int canvasSize = Math.min(width, height) + 10;

        Bitmap canvasBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        // The offset is canvasSize minus each dimension, which pushes the image toward the
        // bottom-right. For a 200x100 input the canvas is 110, the offset is (-90, 10), and the
        // left 90 px of the image fall outside the canvas.
        canvas.drawBitmap(bitmap, canvasSize - width, canvasSize - height, null);

        // STROKE
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(20);
        p.setColor(Color.WHITE);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, canvasSize / 2, p);


        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, canvasBitmap);
        roundedBitmapDrawable.setCornerRadius(radius);
        roundedBitmapDrawable.setAntiAlias(true);

        return roundedBitmapDrawable;
    }


    /**
     * Decodes the bytes, cuts them to an oval, and scales the result to exactly width by height
     * without keeping the aspect ratio. It then adds the white ring through
     * createRoundedBitmapDrawableWithBorder. Bytes that do not decode make getRoundedCornerBitmap
     * return null and getWidth throw, so callers must pass a valid image.
     */
    public static RoundedBitmapDrawable resizeImage(Context context, byte[] friendPictureByteArr, int width, int height) {
        Resources res = context.getResources();
        Bitmap bitmap = getRoundedCornerBitmap(BitmapFactory.decodeByteArray(friendPictureByteArr, 0, friendPictureByteArr.length));

        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        int newHeight = height;
        int newWidth = width;

        // calculate the scale
        float scaleWidth = ((float) newWidth) / imgWidth;
        // The x and y scales are independent. A 200x100 image resized to 100x100 uses 0.5 and 1.0,
        // squeezing the oval into a circle.
        float scaleHeight = ((float) newHeight) / imgHeight;

        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                imgWidth, imgHeight, matrix, true);

        return createRoundedBitmapDrawableWithBorder(resizedBitmap, res);
    }

    /**
     * URL-encodes name + "@" + the build's host as UTF-8, so "@" becomes "%40" and "user1" gives
     * "user1%40" followed by the encoded host. The "" fallback applies only if UTF-8 were
     * unsupported, and Java always provides it.
     */
    public static String getEncodeStreamJID(Context context, String name) {
        String from = "";
        try {
            from = URLEncoder.encode(name + "@" + BuildConfig.host, "UTF-8");

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return from;
    }

    /**
     * Applies the same UTF-8 URL encoding to a complete JID, so a space becomes "+" and "@"
     * becomes "%40".
     */
    public static String getEncodedString(String jid) {
        String encodeJid = "";
        try {
            encodeJid = URLEncoder.encode(jid, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return encodeJid;
    }

    /**
     * Truncates toward zero at 8 decimal places, drops trailing zeros, and returns plain notation
     * without grouping. For example, "1234.567891239" gives "1234.56789123" and "2.50000000" gives
     * "2.5". "0.000000009" truncates to zero and comes back as "0". The input goes through double
     * first, so it must parse as a number, and digits beyond double precision are lost.
     */
    public static String strimToEightDp(String value) {
        BigDecimal d = BigDecimal.valueOf(Double.valueOf(value))
                .setScale(8, BigDecimal.ROUND_DOWN)
                .stripTrailingZeros();
        String stripZeroBigDStringVal = d.toPlainString();

        // if the rounded value is zero, return it formatted as 0
        double mDist = Double.valueOf(stripZeroBigDStringVal);
        // Zero is formatted separately so that any zero result, whatever scale the BigDecimal
        // carries, prints as plain "0".
        if (mDist == 0.0) {
            return String.format("%,.0f", Double.valueOf(stripZeroBigDStringVal));
        } else {
            return stripZeroBigDStringVal;
        }
    }

    /**
     * Same steps as strimToEightDp with 2 places: "19.999" gives "19.99", "3.10" gives "3.1", and
     * "0.004" gives "0".
     */
    public static String strimToTwoDp(String value) {
        BigDecimal d = BigDecimal.valueOf(Double.valueOf(value))
                .setScale(2, BigDecimal.ROUND_DOWN)
                .stripTrailingZeros();
        String stripZeroBigDStringVal = d.toPlainString();

        // if the rounded value is zero, return it formatted as 0
        double mDist = Double.valueOf(stripZeroBigDStringVal);
        if (mDist == 0.0) {
            return String.format("%,.0f", Double.valueOf(stripZeroBigDStringVal));
        } else {
            return stripZeroBigDStringVal;
        }
    }

    /**
     * Upper-cases only the very first character and keeps the rest as is, so "wallet name" gives
     * "Wallet name". A leading space stays first, so " wallet" is unchanged. Blank input is
     * returned untouched, and null throws.
     */
    public static String convertFirstCharToCapital(String word) {
        Log.d("General", "convertFirstCharToCapital = " + word);
        if (!word.trim().isEmpty() && word.trim().length() > 0) {
            String capitalized = word.substring(0, 1).toUpperCase() + word.substring(1);
            return capitalized;
        } else {
            return word;
        }
    }

    /**
     * Fiat values get grouping and exactly two decimals in the default locale, e.g. "1234567.891"
     * gives "1,234,567.89", rounded rather than truncated. Crypto values go through strimToEightDp
     * and get no grouping. Any parse error returns "".
     */
    public static String formatNumberWithCommas(String value, boolean isCrypto) {
        String result = "";
        try {
            if (!isCrypto) {

                result = String.format("%,.2f", Double.valueOf(value));
            } else {
                result = strimToEightDp(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.printf(e.toString());
        }


        return result;
    }

    /**
     * Returns the wallets to display and their USD total in a map, under "walletList"
     * (ArrayList<Wallet>) and "totalAmount" (BigDecimal). It first loads wallets with is_show = 1
     * in sequence order. If none are marked, it builds a default set of types, marks those and any
     * wallet with a positive balance as shown, and reloads by type. Each row is copied into a new
     * Wallet holding its balance divided by its unit conversion and, when a USD price exists, its
     * USD value.
     */
    public static HashMap<String, Object> getFilteredWalletList(Context context) {
        WalletDBHelper walletDBHelper = new WalletDBHelper(context);
        ArrayList<Wallet> filteredList = new ArrayList<>();
        ArrayList<String> clm = new ArrayList<String>() {
            {
                add("id");
                add("name");
                add("short_name");
                add("type");
                add("fee_type");
                add("balance");
                add("value_currency");
                add("confirmation_target");
                add("miner_fee");
                add("unit_conversion");
                add("external_address");
                add("updated_timestamp");
                add("created_timestamp");
                add("live_price");
            }
        };

        ArrayList<Wallet> walletList = walletDBHelper.selectWalletTable(clm, "is_show = 1", null, "sequence ASC", null);

        // Types shown by default when no wallet is marked. The steps below append more quoted,
        // comma-separated entries, so the string can be dropped straight into an SQL IN (...)
        // list.
        String type_condition = "'theNuxCoin', 'bitcoin', 'ethereum', 'bitcoincash', 'litecoin', 'ripple', 'usd2'";

        if (walletList.isEmpty()) {
            String countryCode = XunApplication.getInstance().getCountryCode();

            String[] eur_country = new String[19];
            eur_country[0] = "AT";
            eur_country[1] = "BE";
            eur_country[2] = "CY";
            eur_country[3] = "EE";
            eur_country[4] = "FI";
            eur_country[5] = "FR";
            eur_country[6] = "DE";
            eur_country[7] = "GR";
            eur_country[8] = "IE";
            eur_country[9] = "IT";
            eur_country[10] = "LV";
            eur_country[11] = "LT";
            eur_country[12] = "LU";
            eur_country[13] = "MT";
            eur_country[14] = "NL";
            eur_country[15] = "PT";
            eur_country[16] = "SK";
            eur_country[17] = "SI";
            eur_country[18] = "ES";

            // The switch lower-cases the country code, so "MY" adds 'myr2'. The euro check below
            // compares the code as stored, so only upper-case codes such as "FR" add 'eur2'.
            switch (countryCode.toLowerCase()) {


                case "my":
                    type_condition = type_condition.concat(", 'myr2'");
                    break;
                case "sg":
                    type_condition = type_condition.concat(", 'sgd2'");
                    break;
                case "hk":
                    type_condition = type_condition.concat(", 'hkd2'");
                    break;
                case "cn":
                    type_condition = type_condition.concat(", 'rmb2'");
                    break;
                case "kr":
                    type_condition = type_condition.concat(", 'won2'");
                    break;
                case "jp":
                    type_condition = type_condition.concat(", 'yen2'");
                    break;
            }

            if (Arrays.asList(eur_country).contains(countryCode)) {
                type_condition = type_condition.concat(", 'eur2'");
            }

            // The default coin is quoted with sqlEscapeString before it is appended, so a value
            // containing a quote cannot break the IN list.
            if (!TextUtils.isEmpty(XunApplication.getInstance().getDefaultCoin()) && !XunApplication.getInstance().getDefaultCoin().equals("")) {
                type_condition = type_condition.concat(", " + DatabaseUtils.sqlEscapeString(XunApplication.getInstance().getDefaultCoin()));
            }

            // Looks up the type of the marketplace default crypto by its upper-cased short name
            // for this account. Each returned type is added unless its text already appears in the
            // list.
            String query2 = "SELECT type FROM wallet WHERE short_name = " + DatabaseUtils.sqlEscapeString(XunApplication.getInstance().getMarketplaceDefaultCryptoCurrency().toUpperCase()) + " AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(XunApplication.getInstance().getAccountID()));

            ArrayList<ArrayList> result2 = DatabaseHelper.freeStyleSelect(query2);

            if (!result2.isEmpty()) {

                for (int x = 0; x < result2.size(); x++) {
                    ArrayList<String> row = result2.get(x);

                    // contains is a plain substring test on the whole list string, not a check of
                    // separate entries.
                    if (!type_condition.contains(row.get(0).toString())) {
                        type_condition = type_condition.concat(", " + DatabaseUtils.sqlEscapeString(row.get(0).toString()));
                    }
                }
            }

            try {
                // The reload below selects by type only. Wallets marked here just for a positive
                // balance show up from the next call, when the is_show query picks them up.
                String query = "UPDATE wallet SET is_show = 1 WHERE (type IN (" + type_condition + ") or balance > 0) AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(XunApplication.getInstance().getAccountID()));
                DatabaseHelper.freeStyleQuery(query);
                walletList = walletDBHelper.selectWalletTable(clm, "type IN (" + type_condition + ")", null, "sequence ASC", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        BigDecimal totalAmount = new BigDecimal("0");
        for (int i = 0; i < walletList.size(); i++) {
            Wallet wallet = new Wallet();

            if (walletList.get(i).getId() != null) {
                wallet.setId(walletList.get(i).getId());
            }

            if (walletList.get(i).getName() != null) {
                wallet.setName(walletList.get(i).getName());
            }

            if (walletList.get(i).getShortName() != null) {
                wallet.setShortName(walletList.get(i).getShortName());
            }

            if (walletList.get(i).getType() != null) {
                wallet.setType(walletList.get(i).getType());
            }

            wallet.setUnitChange(walletList.get(i).getUnitChange());

            wallet.setCryptoBalance(walletList.get(i).getCryptoBalance());

            Double.parseDouble(wallet.getCryptoBalance());
            // divide wallet balance with unit conversion = > convert from sathosine to bitcoin
            BigDecimal cryptoBalanceBigD = new BigDecimal(wallet.getCryptoBalance());
            // The balance, held in the smallest unit, is divided by the unit conversion, so
            // 150000000 with a conversion of 100000000 gives 1.5. The division has no rounding
            // mode, so the quotient must have a finite decimal expansion, as it does for powers of
            // ten; otherwise BigDecimal throws.
            BigDecimal unitBalanceBigD = cryptoBalanceBigD.divide(new BigDecimal(wallet.getUnitChange()));


            try {

                wallet.setCryptoBalanceInBigD(unitBalanceBigD);

            } catch (Exception e) {
                e.printStackTrace();
            }


            if (walletList.get(i).getPhysicalValueCurrency() != null) {

                try {
                    // The value-currency column is JSON keyed by currency code, and only "usd" is
                    // used; a price stored as the text "null" counts as 0. The display value is
                    // truncated to two places: 1.5 at a price of 20000.123 gives 30000.1845, shown
                    // as "30000.18 USD". The full, untruncated value is what goes into the total.
                    JSONObject priceCurrencyJsonObj = new JSONObject(walletList.get(i).getPhysicalValueCurrency());
                    if (priceCurrencyJsonObj.has("usd")) {
                        BigDecimal currencyBigD = new BigDecimal("0");
                        BigDecimal resultUSDBigD = new BigDecimal("0");
                        String usd_price = priceCurrencyJsonObj.getString("usd");
                        if (usd_price.equals("null")) {
                            currencyBigD = new BigDecimal("0");
                        } else {
                            currencyBigD = new BigDecimal(usd_price);
                        }
                        resultUSDBigD = unitBalanceBigD.multiply(currencyBigD);
                        wallet.setCurrencyDisplay(resultUSDBigD.setScale(2, BigDecimal.ROUND_DOWN).toString().concat(" USD"));

                        totalAmount = totalAmount.add(resultUSDBigD);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    wallet.setPhysicalValueCurrency("0.00 USD");
                }
            }

            // Missing live-price fields are given "0.00" or "", so later readers of these wallets
            // get non-null strings.
            if (walletList.get(i).getLivePrice() != null) {
                wallet.setLivePrice(walletList.get(i).getLivePrice());
            } else {
                wallet.setLivePrice("0.00");
            }

            if (walletList.get(i).getLivePriceUnit() != null) {
                wallet.setLivePriceUnit(walletList.get(i).getLivePriceUnit());
            } else {
                wallet.setLivePriceUnit("");
            }

            if (walletList.get(i).getLivePricePercent() != null) {
                wallet.setLivePricePercent(walletList.get(i).getLivePricePercent());
            } else {
                wallet.setLivePricePercent("");
            }


            wallet.setPhysicalValueCurrency(walletList.get(i).getPhysicalValueCurrency());

            filteredList.add(wallet);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("walletList", filteredList);
        map.put("totalAmount", totalAmount);

        return map;
    }

    /**
     * Joins the display names of the wallets chosen by getFilteredWalletList with ", ", so three
     * wallets give "A, B, C". It also carries that method's side effect of marking default wallets
     * as shown when none are.
     */
    public static String getFilteredWalletNameStringArr(Context context) {
        ArrayList<Wallet> walletList = (ArrayList<Wallet>) getFilteredWalletList(context).get("walletList");
        String walletName = "";
        for (int x = 0; x < walletList.size(); x++) {

            walletName = walletName + walletList.get(x).getName();

            if (x + 1 != walletList.size()) {
                walletName = walletName + ", ";
            }
        }
        return walletName;
    }

    /**
     * Joins the names in the application's marketplace currency list with ", ". The context must
     * be an Activity, since it is cast to reach the application.
     */
    public static String getMarketplaceCryptoNameStringArr(Context context) {

        XunApplication app = (XunApplication) ((Activity) context).getApplication();
        String cryptoName = "";
        for (int x = 0; x < app.marketplaceCryptoCurrencyList.size(); x++) {
            cryptoName = cryptoName.concat(app.marketplaceCryptoCurrencyList.get(x).getName());

            if (x + 1 != app.marketplaceCryptoCurrencyList.size()) {
                cryptoName = cryptoName.concat(", ");
            }
        }

        return cryptoName;
    }

    /**
     * type_condition is passed as the raw selection clause, so it must be valid SQL with any
     * values already escaped.
     */
    public static ArrayList<Wallet> selectCryptoFromWalletDB(Context context, String type_condition) {
        WalletDBHelper walletDBHelper = new WalletDBHelper(context);
        ArrayList<String> clm = new ArrayList<String>() {
            {
                add("name");
                add("type");
                add("short_name");
            }
        };
        ArrayList<Wallet> walletList = walletDBHelper.selectWalletTable(clm, type_condition, null, null, null);
        return walletList;
    }

    /**
     * Marks as shown every wallet whose name is in userAssetsName and hides all others for the
     * current account, matching names to types through the wallet table. Nothing changes when the
     * table returns no rows. The context must be an Activity.
     */
    public static void setWalletColumnIsShow(Context context, ArrayList<String> userAssetsName) {

        XunApplication app = (XunApplication) ((Activity) context).getApplication();

        ArrayList<String> clm = new ArrayList<String>() {
            {
                add("name");
                add("type");
            }
        };

        WalletDBHelper walletDBHelper = new WalletDBHelper(context);
        ArrayList<Wallet> walletList = walletDBHelper.selectWalletTable(clm, null, null, null, null);

        if (walletList.size() != 0) {
            String type_condition = "";

            for (int x = 0; x < userAssetsName.size(); x++) {
                for (int y = 0; y < walletList.size(); y++) {
                    Wallet wallet = walletList.get(y);
                    if (wallet.getName().equals(userAssetsName.get(x))) {
                        if (!type_condition.isEmpty()) {
                            type_condition = type_condition.concat(", ");
                        }
                        // Matched types are escaped and comma-joined, e.g. two matches give
                        // 'bitcoin', 'ethereum'. A name that matches several rows adds each of
                        // their types.
                        type_condition = type_condition.concat(DatabaseUtils.sqlEscapeString(String.valueOf(wallet.getType())));
                    }
                }
            }


            String query = "UPDATE wallet SET is_show = 1 WHERE type IN (" + type_condition + ") AND accountID = " + app.getAccountID();

            System.out.println("try query whr condition = " + query);

            String query2 = "UPDATE wallet SET is_show = 1 WHERE type IN (" + type_condition + ") AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(app.getAccountID()));
            String query3 = "UPDATE wallet SET is_show = 0 WHERE type NOT IN (" + type_condition + ") AND accountID = " + DatabaseUtils.sqlEscapeString(String.valueOf(app.getAccountID()));

            // The show update runs before the hide update, and each touches only this account's
            // rows. Together they leave is_show at 1 for the listed types and 0 for the rest.
            DatabaseHelper.freeStyleQuery(query2);
            DatabaseHelper.freeStyleQuery(query3);
        }

    }

    /**
     * Returns the marketplace listings whose currency id matches, ignoring case, the type of a
     * displayed wallet. The result follows wallet order, and a listing is added once for each
     * wallet it matches.
     */
    public static ArrayList<MarketplaceCurrencyListing> getFilteredMarketplaceCryptoListing(Context context) {
        XunApplication app = XunApplication.getInstance();
        ArrayList<Wallet> walletList = (ArrayList<Wallet>) getFilteredWalletList(context).get("walletList");
        ArrayList<MarketplaceCurrencyListing> filteredList = new ArrayList<>();
        for (int x = 0; x < walletList.size(); x++) {
            Wallet filterCurrency = walletList.get(x);
            for (int y = 0; y < app.marketplaceCryptoCurrencyList.size(); y++) {
                MarketplaceCurrencyListing currency = app.marketplaceCryptoCurrencyList.get(y);
                Log.d("general", "type = " + filterCurrency.getType());
                Log.d("general", "currency id = " + currency.getCurrencyId());
                if (filterCurrency.getType().toLowerCase().equals(currency.getCurrencyId().toLowerCase())) {
                    filteredList.add(currency);
                }
            }
        }
        return filteredList;
    }

    /**
     * Shows the bundled bank placeholder at once, then loads the icon in the background and sets
     * it on the UI thread. The cache name is the payment method name lower-cased with spaces
     * turned into underscores, plus the extension found in fileName. For example, "Bank Transfer"
     * with a URL ending in icon.png gives "bank_transfer.png" in "payment_method_icon". fileName
     * itself is the download URL used when that file is missing, and the download is saved under
     * the same name for later calls.
     */
    public static void displayBankIconFromFile(Context context, String paymentMethodName, String fileName, ImageView bankImageView) {
        // Convert to lower case
        String imgName = paymentMethodName.toLowerCase().replace(" ", "_");

        String imgFileType = General.getIconFileType(fileName);


        bankImageView.setBackgroundResource(R.drawable.default_bank);
        imgName = imgName + imgFileType;
        File imgFile;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("payment_method_icon", Context.MODE_PRIVATE);
        imgFile = new File(directory, imgName);

        // An icon not yet cached is downloaded, so it loads off the main thread and is set back on it.
        String iconName = imgName;
        AsyncTask.execute(() -> {
            Bitmap bankIcon = General.getImageFromFile(context, imgFile, fileName, "payment_method_icon", iconName, false);
            // post runs this update on the view's UI thread. A failed load keeps the placeholder
            // background, and the view is made visible either way.
            bankImageView.post(() -> {
                if (bankIcon != null) {
                    bankImageView.setImageBitmap(bankIcon);
                } else {
                    bankImageView.setBackgroundResource(R.drawable.default_bank);
                }
                bankImageView.setVisibility(View.VISIBLE);
            });
        });

    }

    /**
     * Logs each extra as "key value (class)" under the given tag. Nothing is logged when the
     * intent has no extras.
     */
    public static void printIntentExtras(String TAG, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object keysVal = bundle.get(key);
                Log.i(TAG, String.format("%s %s (%s)", key,
                        keysVal.toString(), keysVal.getClass().getName()));
            }
        }
    }


    /**
     * True when any listing's symbol equals item ignoring case, so "btc" matches "BTC". An empty
     * list gives false.
     */
    public static boolean checkdefaultCrytoValid(List<MarketplaceCurrencyListing> list, String item) {
        Iterator<MarketplaceCurrencyListing> iter = list.iterator();

        while (iter.hasNext()) {
            if (iter.next().getSymbol().toUpperCase().equals(item.toUpperCase()))
                return true;
        }

        return false;
    }

    /**
     * Null or empty input is invalid. Otherwise the platform's EMAIL_ADDRESS pattern must match
     * the whole text, not just part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * Fetches the business avatar from its vCard, saves it as <uuid>_image.png, and records that
     * path on two rows. The business row is keyed by the part before "@", and the chatroom row by
     * the full JID. If no avatar can be loaded, writeImageFile receives null and returns null, and
     * neither row is changed. The call blocks on the XMPP request.
     */
    public static void getBusinessImageFromVCard(String BizUserId, VCardManager vCardManager, Context context) {
        byte[] avatar = null;

        try {
            VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(BizUserId));

            if (vCard != null && vCard.getAvatar() != null) {
                avatar = vCard.getAvatar();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // split("@")[0] keeps the text before the first "@", so "abc@host" gives "abc". This
        // matches the business_uuid used in the query below.
        File fileName = writeImageFile(context, BizUserId.split("@")[0], avatar);
        if (fileName == null) {
            return;
        }
        String sqlQuery = "UPDATE business SET business_image_path =" + DatabaseUtils.sqlEscapeString(String.valueOf(fileName)) + " WHERE business_uuid =" + DatabaseUtils.sqlEscapeString(BizUserId.split("\\@")[0]);
        String sqlQuery2 = "UPDATE chatroom SET chatroom_image_path =" + DatabaseUtils.sqlEscapeString(String.valueOf(fileName)) + " WHERE chatroom_id =" + DatabaseUtils.sqlEscapeString(BizUserId);
        DatabaseHelper.freeStyleQuery(sqlQuery);
        DatabaseHelper.freeStyleQuery(sqlQuery2);
    }


    /**
     * Shows a two-item list: item 0 starts the gallery or permission flow, and item 1 opens the
     * delete confirmation.
     */
    public static void showImagePickerOptions(final Context context) {
        // setup the alert builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.setup_profile_menu_title_Business_profile_pic));

        // add a list
        ArrayList<String> options = new ArrayList<>();
        options.add(context.getString(R.string.group_info_menu_add_new_photo));
        options.add(context.getString(R.string.group_info_menu_delete_photo));


        // list onclick
        builder.setItems(options.toArray(new CharSequence[options.size()]), (dialog, which) -> {
            switch (which) {
                case 0: {
                    General.openImageGallery(context);
                    break;
                }
                case 1: {
                    General.displayDeletePicDialog(context);
                    break;
                }
            }
        });
        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds and shows the delete-picture confirmation dialog from string resources.
     */
    public static void displayDeletePicDialog(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.setup_profile_dialog_title_deleting_business_profile_pic);
        alert.setMessage(R.string.setup_profile_dialog_msg_delete_pic_confirmation);
        alert.setPositiveButton(R.string.all_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public static void openImageGallery(Context context) {
        // The explanation dialog appears only when both storage permissions are denied; if either
        // one is granted, the crop screen opens directly. The context must be an Activity, since
        // both the permission request and the crop screen are started on it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

            final Dialog cDialog = new Dialog(context);
            cDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cDialog.setContentView(R.layout.dialog_storage_permission_setup_profile);
            cDialog.show();

            // find view
            TextView notNowBtn = cDialog.findViewById(R.id.storagePermissionSetupProfileDialogNotNowBtn);


            TextView continueBtn = cDialog.findViewById(R.id.storagePermissionSetupProfileDialogContinueBtn);

            // click listener
            notNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cDialog.dismiss();
                }
            });

            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 3 lets the activity's permission callback recognise this
                    // request. The gallery is not reopened here after a grant.
                    cDialog.dismiss();
                    // request permission
                    ActivityCompat.requestPermissions((Activity) context, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            3);
                }
            });

        } else {
            // The cropper uses guidelines and a fixed aspect ratio, with rotation and flipping
            // disabled. It delivers the cropped image to the activity's onActivityResult.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setFixAspectRatio(true)
                    .setAllowRotation(false)
                    .setAllowFlipping(false)
                    .start((Activity) context);
        }
    }

    /**
     * Places the text on the clipboard as plain text labelled "stringToCopy", replacing whatever
     * was there. It then shows messageToDisplay as a long toast.
     */
    public static void copyStringToClipBoard(Context context, String stringToCopy, String messageToDisplay) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("stringToCopy", stringToCopy);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, messageToDisplay, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts a UTC timestamp of the form yyyy-MM-dd'T'HH:mm:ss'Z' into "yyyy-MM-dd HH:mm:ss" in
     * the device's default time zone. For example, a 10:00:00Z time becomes 18:00:00 on a device
     * at UTC+8. Any parse failure returns the input unchanged.
     */
    public static String getDateTimeFormat(String date) {

        SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sp2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sp2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date2;
        try {
            date2 = sp2.parse(date);
            return sp.format(date2);
        } catch (Exception e) {
            Log.i("tag", "Check date format exception = " + e);
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Joins the parts as y-m-d without padding and reparses them with lenient "yyyy-MM-dd", so
     * month 3 and day 5 come back as "-03-05". Out-of-range parts roll over, so month 13 moves
     * into January of the next year. monthOfYear is used as given, not shifted from a zero-based
     * value. If parsing fails, today's date is returned.
     */
    public static String formatDateTimeToDate(int year, int monthOfYear, int dayOfMonth) {
        String expiryDateText = "";
        String dateMonthYear = "" + year + "-" + monthOfYear + "-" + dayOfMonth + "";
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
        Date expiryDate = new Date();
        try {
            expiryDate = format2.parse(dateMonthYear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        expiryDateText = dateFormatter.format(expiryDate);
        return expiryDateText;
    }

    /**
     * Builds the same zero-padded "yyyy-MM-dd" date string as formatDateTimeToDate; no time part
     * is included.
     */
    public static String formatDateTimeToTime(int year, int monthOfYear, int dayOfMonth) {
        String expiryDateText = "";
        String dateMonthYear = "" + year + "-" + monthOfYear + "-" + dayOfMonth + "";
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
        Date expiryDate = new Date();
        try {
            expiryDate = format2.parse(dateMonthYear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        expiryDateText = dateFormatter.format(expiryDate);
        return expiryDateText;

    }

    /**
     * Counts decimal digits by binary search over powers of ten. 12345 goes below 10^7, then at
     * least 100, at least 10^4, below 10^6 and below 10^5, giving 5. Every value of 10^13 or more
     * reports 14, and zero and negative numbers report 1.
     */
    public static int determineLongLength(long msg) {

        if (msg < 10000000L) {
            if (msg < 100L) {
                if (msg < 10L)
                    return 1;
                else
                    return 2;
            } else {
                if (msg < 10000L) {
                    if (msg < 1000L)
                        return 3;
                    else
                        return 4;
                } else {
                    if (msg < 1000000L) {
                        if (msg < 100000L)
                            return 5;
                        else
                            return 6;
                    } else
                        return 7;
                }
            }
        } else {
            if (msg < 1000000000L) {
                if (msg < 100000000L)
                    return 8;
                else
                    return 9;
            } else {
                if (msg < 100000000000L) {
                    if (msg < 10000000000L)
                        return 10;
                    else
                        return 11;
                } else {
                    if (msg < 10000000000000L) {
                        if (msg < 1000000000000L)
                            return 12;
                        else
                            return 13;
                    } else
                        return 14;
                }
            }
        }
    }

    /**
     * AsyncTask that downloads one image on a background thread and sets it on the given view on
     * the UI thread.
     */
    public static class DownloadImageWithURLTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The view that receives the decoded bitmap, held from construction until onPostExecute
         * runs.
         */
        ImageView bmImage;

        public DownloadImageWithURLTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. Any failure is logged and yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the UI thread; a null result clears the view's image.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
