package net.meltetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.meltetro.activity.SplashActivity;
import net.meltetro.service.MyService;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.Hosts;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.javax.JavaxResolver;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the app as the host would: runs the main looper while the app's own threads (timers,
 * AsyncTasks, the XMPP connection) work, and opens each activity the app starts.
 */
public final class AppDriver {

    /** The services the host has created, for the application they belong to. */
    private static Application servicesOf;
    private static final Map<String, Service> services = new HashMap<>();

    private AppDriver() {
    }

    /**
     * Brings up the servers from stubs/ and lets the app's XMPP client find its server the way
     * this machine names it: through the JVM's resolver, which reads stubs/hosts.
     */
    public static void startHosts() {
        Hosts.start();
        // The device has a default notification sound (the app's screens read its title)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        // Smack's own start-up picks a resolver: let it run first, then replace its choice
        SmackConfiguration.getVersion();
        DNSUtil.setDNSResolver(JavaxResolver.getInstance());
    }

    /**
     * Starts the app as a user who signed up earlier: the account exists on the servers and the
     * app holds its session, stored through the app's own setters as verification and profile
     * setup store it. Returns the screen the splash routes to (the home screen).
     */
    public static Activity signedIn(String mobile, String name) throws Exception {
        startHosts();
        String password = Backend.account(mobile);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.setUsername(Backend.mobileKey(mobile));
        application.setPassword(password);
        application.setMobileNumber("+" + Backend.mobileKey(mobile));
        application.setAccountID("+" + Backend.mobileKey(mobile) + "@" + BuildConfig.host);
        application.setDisplayName(name);
        application.setIsRegistered(true);
        application.setIsProfileSet(true);
        launch(SplashActivity.class);
        return follow(10000);
    }

    /**
     * A plain XMPP client for an account on the test server (another phone, or a check of the
     * server's state), not yet connected.
     */
    public static XMPPTCPConnection xmppClient(String user, String password) throws Exception {
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(BuildConfig.host)
                .setHostAddress(InetAddress.getByName(BuildConfig.host))
                .setPort(Integer.parseInt(BuildConfig.port))
                .setUsernameAndPassword(user, password)
                .build());
    }

    /**
     * How many times its bound a wait allows: a bound is the time the app and the servers take on
     * a quiet machine, and a loaded one (several builds at once) may take this many times it.
     */
    private static final int LOAD = 3;

    /**
     * Runs the main looper until the condition holds; false when the time runs out first (LOAD
     * times millis).
     */
    public static boolean waitUntil(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis * LOAD;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The host's part for services: Android creates a service the app starts and hands it each
     * start; Robolectric only records the intents. Each service is created once. MyService, the
     * one service the app binds, is created on binding by Robolectric itself
     * (robolectric.bindRealServices in the pom) and is left to it.
     */
    private static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        if (servicesOf != application) {
            servicesOf = application;
            services.clear();
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                String name = intent.getComponent().getClassName();
                if (name.equals(MyService.class.getName())) {
                    continue;
                }
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, services.size());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /** Waits for the app to start its next activity, then creates and shows it. */
    public static Activity follow(long millis) {
        final Intent[] next = new Intent[1];
        if (!waitUntil(millis, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            throw new AssertionError("the app started no activity within " + millis * LOAD + " ms");
        }
        return open(next[0]);
    }

    /**
     * Waits for the app to start an activity of this class, skipping any other it starts
     * meanwhile (a screen may ask the system for a chooser or the lock screen), and returns its
     * intent.
     */
    public static Intent started(Class<? extends Activity> type, long millis) {
        final Intent[] next = new Intent[1];
        if (!waitUntil(millis, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName()))) {
            throw new AssertionError("the app started no " + type.getSimpleName() + " within " + millis * LOAD + " ms");
        }
        return next[0];
    }

    /** Waits for the app to start an activity of this class (see started), then creates and shows it. */
    public static <T extends Activity> T follow(Class<T> type, long millis) {
        return type.cast(open(started(type, millis)));
    }

    /**
     * Creates and shows the activity an intent names, with a copy of that intent as Android hands
     * it over (through a parcel, so the extras are the activity's own).
     */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            copy.setExtrasClassLoader(activityClass.getClassLoader());
            return Robolectric.buildActivity(activityClass, copy).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A user's tap: fails unless the view is shown, has a width and a height a finger can hit,
     * and shows a word or an image (itself or a child; a plain placeholder is no image; an image
     * view without one may show it as its background) or has a shown label with a word; then
     * clicks it (a list's row as its list does) and lets the app run.
     */
    public static void tap(View view) {
        if (view == null || !view.isShown()) {
            throw new AssertionError("not shown: " + view);
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new AssertionError("no size (" + view.getWidth() + "x" + view.getHeight() + "): " + view);
        }
        if (!showsWordOrImage(view) && labelOf(view) == null) {
            throw new AssertionError("shows no word or image: " + view);
        }
        if (view.getParent() instanceof AdapterView) {
            touchRow((AdapterView<?>) view.getParent(), view);
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A user's typing, as a keyboard's keys go in: waits while a dialog (a loading dialog) covers
     * the field; fails unless the view is a shown, enabled edit field with a width and a height a
     * finger can hit; then focuses it, selects what it holds (the typing replaces it) and commits
     * the text a character at a time through the field's input connection, letting the app run
     * after each. Fails when the field's key listener or one of its input filters refuses a
     * character. A "\n" in a one-line field is the keyboard's action key (search, done, next).
     */
    public static void type(View field, String text) {
        if (field != null && !waitUntil(15000, () -> !coveredByWindow(field))) {
            throw new AssertionError("covered by another window: " + field);
        }
        if (!(field instanceof EditText) || !field.isShown() || !field.isEnabled()) {
            throw new AssertionError("no shown, enabled field to type into: " + field);
        }
        if (field.getWidth() <= 0 || field.getHeight() <= 0) {
            throw new AssertionError("no size (" + field.getWidth() + "x" + field.getHeight() + "): " + field);
        }
        EditText edit = (EditText) field;
        field.requestFocus();
        edit.selectAll();
        EditorInfo keyboardInfo = new EditorInfo();
        InputConnection keyboard = edit.onCreateInputConnection(keyboardInfo);
        if (keyboard == null) {
            throw new AssertionError("takes no typing: " + field);
        }
        if (text.isEmpty()) {
            keyboard.commitText("", 1);
        }
        for (char c : text.toCharArray()) {
            if (c == '\n' && (edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                keyboard.performEditorAction(keyboardInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
            } else {
                if (refuses(edit, String.valueOf(c))) {
                    throw new AssertionError("the field refuses '" + c + "' of \"" + text + "\" (after \"" + edit.getText() + "\"): " + field);
                }
                keyboard.commitText(String.valueOf(c), 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the field's key listener or an input filter drops this text put at its selection. */
    private static boolean refuses(EditText field, CharSequence typed) {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(field.getFilters()));
        if (field.getKeyListener() instanceof InputFilter) {
            filters.add((InputFilter) field.getKeyListener());
        }
        Spanned dest = field.getText();
        int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
        int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
        for (InputFilter filter : filters) {
            CharSequence out = filter.filter(typed, 0, typed.length(), dest, start, end);
            if (out != null) {
                if (out.length() == 0) {
                    return true;
                }
                typed = out;
            }
        }
        return false;
    }

    /**
     * Whether a dialog is shown over the view's window: one opened after it, or one of the view's
     * own screen (a screen that opens a dialog in onCreate adds it before its own window).
     */
    private static boolean coveredByWindow(View view) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        int own = windows.indexOf(view.getRootView());
        Activity screen = activityOf(view.getContext());
        for (int i = 0; own >= 0 && i < windows.size(); i++) {
            View window = windows.get(i);
            if (i != own && window.isShown() && ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION
                    && (i > own || screen != null && activityOf(window.getContext()) == screen)) {
                return true;
            }
        }
        return false;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * A finger on a list's row: a touch down and up at the row's middle, which must be in the list
     * and above the window's bottom edge; fails unless the list picks the row (it does not when
     * the row holds a control that takes focus, such as an edit field or a button).
     */
    private static void touchRow(AdapterView<?> list, View row) {
        int x = row.getLeft() + row.getWidth() / 2;
        int y = row.getTop() + row.getHeight() / 2;
        int[] at = new int[2];
        list.getLocationInWindow(at);
        if (y < 0 || y >= list.getHeight() || at[1] + y >= row.getRootView().getHeight()) {
            throw new AssertionError("the row's middle is off the screen: " + row);
        }
        AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
        final boolean[] picked = new boolean[1];
        AdapterView.OnItemClickListener watch = (parent, clicked, position, id) -> {
            picked[0] = true;
            if (listener != null) {
                listener.onItemClick(parent, clicked, position, id);
            }
        };
        list.setOnItemClickListener(watch);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 1));
        if (list.getOnItemClickListener() == watch) {
            list.setOnItemClickListener(listener);
        }
        if (!picked[0]) {
            throw new AssertionError("the list did not pick the touched row: " + row);
        }
    }

    /**
     * A user's tap on an options menu item: on its button when the toolbar shows it, else on the
     * toolbar's overflow button and then on the item's row in the menu that opens.
     */
    public static void tapMenuItem(Activity activity, int itemId) {
        View root = activity.getWindow().getDecorView();
        View[] overflow = new View[1];
        if (!waitUntil(2000, () -> root.findViewById(itemId) != null || (overflow[0] = overflowButton(root)) != null)) {
            throw new AssertionError("the toolbar shows neither the item nor an overflow button");
        }
        if (root.findViewById(itemId) != null) {
            tap(root.findViewById(itemId));
            return;
        }
        tap(overflow[0]);
        View[] row = new View[1];
        if (!waitUntil(2000, () -> (row[0] = menuRow(itemId)) != null)) {
            throw new AssertionError("the overflow menu shows no item " + activity.getResources().getResourceEntryName(itemId));
        }
        tap(row[0]);
    }

    private static View overflowButton(View root) {
        return first(root, view -> view.isShown() && view.getClass().getSimpleName().equals("OverflowMenuButton") ? view : null);
    }

    /** The row of this item in a shown menu popup (the overflow's list), or null. */
    private static View menuRow(int itemId) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View row = first(window, view -> menuRow(view, itemId));
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static View menuRow(View view, int itemId) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The first non-null answer of match over the view and its descendants, depth first. */
    private static View first(View view, java.util.function.Function<View, View> match) {
        View found = match.apply(view);
        if (found == null && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && found == null; i++) {
                found = first(((ViewGroup) view).getChildAt(i), match);
            }
        }
        return found;
    }

    private static boolean showsWordOrImage(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            return true;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return !plainPlaceholder(((ImageView) view).getDrawable());
        }
        if (view instanceof ImageView && view.getBackground() instanceof BitmapDrawable) {
            return !plainPlaceholder(view.getBackground());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsWordOrImage(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A shown label that names the view (android:labelFor) with a word, or null. */
    private static View labelOf(View view) {
        return view.getId() == View.NO_ID ? null : first(view.getRootView(), label -> label instanceof TextView && label.isShown()
                && label.getLabelFor() == view.getId() && ((TextView) label).getText().toString().trim().length() > 0 ? label : null);
    }

    /**
     * Placeholder art with no word on it: a solid shape, or a picture of one colour. An image-only
     * control showing one says nothing of what it does.
     */
    private static boolean plainPlaceholder(Drawable drawable) {
        if (drawable instanceof GradientDrawable) {
            return true;
        }
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The texts of the shown TextViews (buttons and edit fields included), in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The cropper the screen opened asks the phone's picker for an image: the picker hands back a
     * one-colour photo the camera took (DCIM/Camera/NAME), the user takes the crop with OK, and
     * the screen gets the cropped picture.
     */
    public static void cropPickedPhoto(Activity screen, String name, int width, int height, int colour) throws Exception {
        Intent toCrop = started(CropImageActivity.class, 5000);
        Activity crop = open(toCrop);
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ArrayList<View> ok = new ArrayList<>();
        crop.getWindow().getDecorView().findViewsWithText(ok, crop.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        tap(ok.get(0));
        if (!crop.isFinishing()) {
            throw new AssertionError("the cropper stays open after OK");
        }
        shadowOf(screen).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Draws the activity's window to target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
