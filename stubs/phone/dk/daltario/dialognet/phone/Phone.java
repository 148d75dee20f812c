/*
 * Stand-in for the phone the app runs on. Robolectric gives the Android system; this class plays the
 * phone around the app: it starts the launcher activity, follows every activity and service the app
 * starts or finishes (results included), shows what is on the screen, taps, types, answers camera and
 * gallery requests (pick) and hands the app push messages (push), as a phone and its user would.
 * Its display gives each shown SurfaceView a surface (and takes it back when the view leaves the
 * screen), and its media player plays every source as a video of VIDEO_MS.
 */
package dk.daltario.dialognet.phone;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.NumberPicker;
import android.widget.TextView;

import dk.daltario.dialognet.utils.DateUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    private static final long STEP_MS = 100;
    /** How long every video the phone plays lasts. */
    public static final int VIDEO_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Started> stack = new ArrayList<>();
    private final StringBuilder news = new StringBuilder();
    private Started pickFor;
    private IntentForResult pickRequest;
    private int toastsSeen;
    private final Map<SurfaceView, Boolean> surfaces = new IdentityHashMap<>();

    /** An activity of the app with the request it was started by. */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Started caller;
        final IntentForResult request;
        boolean paused;

        Started(ActivityController<? extends Activity> controller, Started caller, IntentForResult request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** Switches the phone on: the app's launcher activity starts. */
    public Phone() {
        // Android's SimpleDateFormat knows the stand-alone weekday 'c', the JVM's does not: the app's
        // one such pattern (the day view's title) gets the same Danish text through 'E'.
        DateUtils.map.put(DateUtils.cccc_dd, new SimpleDateFormat("EEEE dd", DateUtils.getLocale()));
        PhoneCalendar.install();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // A phone has its own ANDROID_ID: 64 random bits in hex.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    String.format("%016x", new java.security.SecureRandom().nextLong()));
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 200));
        PhoneMedia.install();
        // A phone has been on for a while: its clock since boot is well past the app's double-tap guards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher, null, -1);
        settle();
    }

    /** Runs one command line and returns the screen as it is afterwards. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String verb = words[0];
        try {
            switch (verb) {
                case "show":
                    break;
                case "tap":
                    tap(line.trim().substring(4).trim());
                    break;
                case "type":
                    type(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "item":
                    item(words[1], Integer.parseInt(words[2]));
                    break;
                case "back":
                    back();
                    break;
                case "wait":
                    waitFor(Double.parseDouble(words[1]));
                    break;
                case "shot":
                    shot(words[1]);
                    break;
                case "pick":
                    pick(new File(line.trim().substring(5).trim()));
                    break;
                case "push":
                    push(line.trim().substring(5).trim());
                    break;
                default:
                    news.append("?? unknown command: ").append(verb).append('\n');
            }
        } catch (RuntimeException | IOException e) {
            news.append("!! ").append(e).append('\n');
        }
        settle();
        return screen();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    // ---- commands

    public void tap(String target) {
        View view = find(target);
        if (view == null && tapInPage(target)) {
            return;
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing shown is called " + target);
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A row with its own click listener takes the tap itself, as on a phone.
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner) && !v.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            // performClick runs the click listener without any touch events, so touch listeners
            // and pressed states that a real finger would trigger are skipped here; only a view
            // with no clickable ancestor gets the synthetic touch below.
            if (v.hasOnClickListeners() || v instanceof CompoundButton || v.isClickable() && v != view.getRootView()) {
                v.performClick();
                return;
            }
        }
        touch(view, view.getWidth() / 2f);
    }

    /** A finger put down on the view at x and lifted again; a view that takes no down hears no up. */
    private static void touch(View view, float x) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
            boolean taken = view.dispatchTouchEvent(event);
            event.recycle();
            if (!taken) {
                return;
            }
        }
    }

    /** Taps an element of a shown web page whose text is target and whose onclick calls NAME.method(). */
    private boolean tapInPage(String target) {
        Pattern clickable = Pattern.compile("(?s)<(\\w+)[^>]*onclick=['\"](\\w+)\\.(\\w+)\\(\\)['\"][^>]*>(.*?)</\\1>");
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            WebView page = firstOf(roots.get(i), WebView.class);
            String html = page == null || !page.isShown() ? null : page(page);
            Matcher m = clickable.matcher(html == null ? "" : html);
            while (m.find()) {
                if (target.equals(pageText(m.group(4)))) {
                    Object bridge = shadowOf(page).getJavascriptInterface(m.group(2));
                    try {
                        bridge.getClass().getMethod(m.group(3)).invoke(bridge);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void type(String id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException(id + " is no text field");
        }
        view.requestFocus();
        ((EditText) view).setText(text);
    }

    public void item(String id, int position) {
        View view = find(id);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown is called " + id);
        }
        if (view instanceof ViewPager) {
            ((ViewPager) view).setCurrentItem(position);
        } else if (view instanceof AbsSpinner) {
            ((AbsSpinner) view).setSelection(position);
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                    * (float) position / bar.getMax());
        } else if (view instanceof NumberPicker) {
            // A wheel (time and date pickers): spun to its lowest value plus N, its listeners told.
            NumberPicker wheel = (NumberPicker) view;
            try {
                java.lang.reflect.Method spin = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
                spin.setAccessible(true);
                spin.invoke(wheel, wheel.getMinValue() + position, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            recycler.scrollToPosition(position);
            layout(recycler.getRootView());
            recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            AdapterView<?> list = view instanceof AdapterView ? (AdapterView<?>) view : firstOf(view, AdapterView.class);
            if (list == null) {
                throw new IllegalArgumentException(id + " is no list");
            }
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row == null) {
                row = list.getAdapter().getView(position, null, list);
            }
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    /** The back key, handed to the window on top (a popup, a dialog or the activity), or to the camera or gallery. */
    public void back() {
        if (pickRequest != null) {
            // On the camera or gallery: left without a picture.
            answerPick(Activity.RESULT_CANCELED, null);
            return;
        }
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Lets the main looper, its timers, background tasks and the network run for that long. */
    public void waitFor(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 1000 / STEP_MS));
        for (long i = 0; i < steps; i++) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            settle();
        }
    }

    /** Waits, as waitFor does, until a view called target shows; false if none does in that time. */
    public boolean waitUntil(String target, double maxSeconds) {
        for (long i = Math.round(maxSeconds * 1000 / STEP_MS); i > 0 && find(target) == null; i--) {
            waitFor(STEP_MS / 1000.0);
        }
        return find(target) != null;
    }

    /** Writes target/screens/NAME.png: every window on the screen, dialogs included. */
    public File shot(String name) throws IOException {
        View base = windows().get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows()) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        news.append("-- shot ").append(file.getPath()).append('\n');
        return file;
    }

    /** Answers the app's pending camera or gallery request with a copy of the file. */
    public void pick(File file) throws IOException {
        if (pickRequest == null) {
            throw new IllegalStateException("the app asks for no picture or video");
        }
        Intent request = pickRequest.intent;
        Intent result = new Intent();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File copy;
        if (output != null) {
            copy = new File(output.getPath());
        } else {
            File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            copy = new File(gallery, System.currentTimeMillis() + "_" + file.getName());
        }
        copy.getParentFile().mkdirs();
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The answer carries a file: Uri to the copy, whereas the photo picker and gallery apps on
        // current Android answer with a content: Uri.
        result.setData(Uri.fromFile(copy));
        answerPick(Activity.RESULT_OK, result);
    }

    /** The camera or gallery closes with this answer and the app comes back. */
    private void answerPick(int resultCode, Intent result) {
        Started owner = pickFor;
        IntentForResult answered = pickRequest;
        pickFor = null;
        pickRequest = null;
        owner.controller.restart();
        shadowOf(owner.activity()).receiveResult(answered.intent, resultCode, result);
        owner.controller.resume().topActivityResumed(true);
    }

    /** Hands the app a push message, as the push service would. */
    public void push(String json) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra("message_type", "gcm");
        intent.putExtra("data", json);
        app.sendOrderedBroadcast(intent, null);
    }

    // ---- the system's part: activities, services, windows

    /** Runs what is due now, then starts, finishes and serves what the app asked for, until calm. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = startServices() | startActivities() | finishActivities() | surfaces();
        }
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastsSeen) {
            toastsSeen = toasts;
            news.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
    }

    private boolean startActivities() {
        boolean changed = false;
        IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = next.intent;
            Started caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            ComponentName component = intent.getComponent();
            // Only an intent with an explicit component in the app's package is started. An
            // implicit intent is logged, and held for pick when it asks for media, even when one
            // of the app's own activities declares a matching filter that Android would resolve
            // and start.
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                launch(intent, caller, next.requestCode);
            } else {
                news.append("-> ").append(describe(intent)).append('\n');
                if (caller != null && next.requestCode >= 0 && asksForMedia(intent)) {
                    pickFor = caller;
                    pickRequest = next;
                    // The camera or gallery covers the app until it answers (pick).
                    caller.controller.pause().saveInstanceState(new android.os.Bundle()).stop();
                }
            }
        }
        shadowOf(app).clearNextStartedActivities();
        return changed;
    }

    private static boolean asksForMedia(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String action = inner != null ? inner.getAction() : intent.getAction();
        return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        StringBuilder text = new StringBuilder(intent.toUri(0));
        if (inner != null) {
            text.append(" choosing ").append(inner.toUri(0));
        }
        Object stream = (inner != null ? inner : intent).getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            text.append(" attaching ").append(stream);
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Started caller, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // FLAG_ACTIVITY_CLEAR_TOP is the only flag acted on. Other flags leave the stack as it is
        // here, such as NEW_TASK with CLEAR_TASK, which empty the task on Android.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == type) {
                    while (stack.size() > i) {
                        stack.get(stack.size() - 1).activity().finish();
                        finishActivities();
                    }
                    break;
                }
            }
        }
        Started top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !top.paused) {
            // Paused before the next one resumes, also when it is finishing, as the system does.
            top.controller.pause();
            top.paused = true;
        }
        Started started = new Started(Robolectric.buildActivity(type, intent), caller,
                new IntentForResult(intent, requestCode));
        stack.add(started);
        started.controller.setup();
        if (top != null && !top.activity().isFinishing()) {
            top.controller.saveInstanceState(new android.os.Bundle()).stop();
        }
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Started started = stack.get(i);
            if (!started.activity().isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Activity activity = started.activity();
            if (wasTop && !started.paused) {
                started.controller.pause();
            }
            if (started.caller != null && started.request.requestCode >= 0 && stack.contains(started.caller)) {
                shadowOf(started.caller.activity()).receiveResult(started.request.intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Started below = stack.get(stack.size() - 1);
                if (!below.activity().isFinishing()) {
                    below.controller.restart().resume().topActivityResumed(true);
                    below.paused = false;
                }
            }
            started.controller.stop().destroy();
            if (pickFor == started) {
                pickFor = null;
                pickRequest = null;
            }
        }
        return changed;
    }

    /** Creates the surface of each SurfaceView that has come on screen, destroys those gone off it. */
    private boolean surfaces() {
        List<SurfaceView> shown = new ArrayList<>();
        for (View root : windows()) {
            collect(root, SurfaceView.class, shown);
        }
        boolean changed = false;
        for (SurfaceView view : new ArrayList<>(surfaces.keySet())) {
            if (!shown.contains(view)) {
                surfaces.remove(view);
                changed = true;
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(view.getHolder());
                }
            }
        }
        for (SurfaceView view : shown) {
            if (surfaces.put(view, true) == null) {
                changed = true;
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(view.getHolder());
                    callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private boolean startServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // The IntentService is built, handed the intent and destroyed right here on
                    // the calling thread, so its work is done before settle goes on. On Android,
                    // onHandleIntent runs on a worker thread and the service stops itself once its
                    // queue is empty.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                            .create().handleIntent().destroy();
                } else {
                    // Every start builds a new service instance and passes flags 0 and start id 1.
                    // On Android, a running service is created once, and each further start
                    // reaches that same instance with a rising start id. Here the instance is
                    // never stopped or destroyed.
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                news.append("!! no service ").append(intent).append('\n');
            }
        }
        return changed;
    }

    /** The root views of every window on the screen, the activity's first, the newest last. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : (List<View>) views.get(instance)) {
                if (root.isShown() && root.getWindowToken() != null) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Activity current = current();
        List<View> shown = new ArrayList<>();
        if (current != null) {
            shown.add(current.getWindow().getDecorView());
            for (View root : roots) {
                // Only windows whose context unwraps to the current activity are kept. A window
                // attached through the application context, which a phone would still show, is
                // left out of find, screen, back and shot.
                if (root != shown.get(0) && activityOf(root.getContext()) == current) {
                    shown.add(root);
                }
            }
        }
        return shown;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    // ---- reading the screen

    /** The shown view called target (its id's name, else its text), topmost window first. */
    public View find(String target) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), target, true);
            if (found == null) {
                found = find(roots.get(i), target, false);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String target, boolean byId) {
        if (!view.isShown()) {
            return null;
        }
        if (byId ? target.equals(idName(view)) : target.equals(text(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target, byId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen: the activity's name, then a line per shown view that has an id or a text. */
    public String screen() {
        StringBuilder out = new StringBuilder(news);
        news.setLength(0);
        Activity current = current();
        out.append("== ").append(current == null ? "(no activity)" : current.getClass().getSimpleName()).append(" ==\n");
        for (View root : windows()) {
            print(root, out);
        }
        return out.toString();
    }

    private void print(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        String text = text(view);
        if (id != null || text != null) {
            out.append('[').append(id == null ? "" : id).append("] ").append(view.getClass().getSimpleName())
                    .append(": ").append(text == null ? "" : text.replace('\n', ' '));
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
                out.append(" (checked)");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(View view) {
        if (view instanceof WebView) {
            String html = page((WebView) view);
            return html == null ? shadowOf((WebView) view).getLastLoadedUrl() : pageText(html);
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                return text.toString();
            }
            CharSequence hint = ((TextView) view).getHint();
            return hint != null && hint.length() > 0 && view instanceof EditText ? "(" + hint + ")" : null;
        }
        CharSequence description = view.getContentDescription();
        return description != null && description.length() > 0 ? description.toString() : null;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** The HTML a web view was last given, or null when it loaded an address. */
    private static String page(WebView view) {
        org.robolectric.shadows.ShadowWebView shadow = shadowOf(view);
        if (shadow.getLastLoadDataWithBaseURL() != null) {
            return shadow.getLastLoadDataWithBaseURL().data;
        }
        return shadow.getLastLoadData() == null ? null : shadow.getLastLoadData().data;
    }

    /** A web page as its reader sees it: the text, with each image as [image ADDRESS]. */
    private static String pageText(String html) {
        String text = html.replaceAll("(?is)<(style|script)\\b.*?</\\1>", " ")
                .replaceAll("(?is)<img\\b[^>]*?src=\"([^\"]*)\"[^>]*>", " [image $1] ")
                .replaceAll("(?s)<[^>]*>", " ");
        return android.text.Html.fromHtml(text).toString().replaceAll("[\\s\\u00a0]+", " ").trim();
    }

    private static <T> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstOf(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }
}
