/*
 * Runs the app inside a Robolectric test the way a device would, with no real activity manager. It
 * keeps its own stack of activity controllers and, beside it, the intents that built them. Intents
 * the app sends are resolved against its own manifest, then built and set up. Finished activities
 * are torn down and their result is handed to the activity below. Services are created once per
 * class and then given each start. For each step from the steps property, perform acts on the
 * topmost window holding a matching view, settle lets time pass and applies any starts and
 * finishes, and show prints the screen's texts and writes a numbered PNG.
 */
package com.pribetro.tomatobrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (see README): the host's part only. It launches the app's launcher intent,
 * runs the activities the app starts and finishes, performs the steps of -Dsteps (separated by
 * ';': click:ID_OR_TEXT, longclick:ID_OR_TEXT, type:ID=TEXT, drag:ID=X,Y,..., back, wait:MS,
 * view:URL, launch) and after each one prints the current screen's texts and writes
 * target/screens/NN.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = HostWebView.class)
public class StartApp extends AppTest {

    /**
     * Activity controllers in start order, with the top one last; top() reads the last entry.
     */
    private final List<ActivityController> stack = new ArrayList<ActivityController>();
    /**
     * The intent each activity was built with, in start order; finishTop pops the last one
     * together with the top controller and uses it to match the result to the request made below.
     */
    private final List<Intent> starters = new ArrayList<Intent>();
    /**
     * One controller per service class, so a second start of the same service reaches the instance
     * that is already created.
     */
    private final Map<Class, ServiceController> services = new HashMap<Class, ServiceController>();
    /**
     * Start id passed to startCommand; it rises by one for each start across all services, so the
     * first start gets 1.
     */
    private int startId;
    /**
     * Number of the next screenshot, also printed as the step number; show raises it after
     * writing, so the launch screen is 00.png and the first step is 01.png.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        // the device has its storage card in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // show writes every PNG into this directory, and the FileOutputStream there fails if the
        // directory is missing.
        new File("target/screens").mkdirs();
        launch();
        show("launch");
        String steps = System.getProperty("steps", "");
        // Empty pieces, as in "back;;back" or a trailing ';', are skipped; an unset property gives
        // one empty piece, so only the launch screen is shown.
        for (String step : steps.split(";")) {
            if (step.trim().length() > 0) {
                perform(step.trim());
                // Settling before show lets an activity started by the step reach the stack, so
                // the screen printed is the one the step led to.
                settle();
                show(step.trim());
            }
        }
    }

    /**
     * Uses the launcher intent of the app's own package, so the launcher activity comes first and
     * whatever it starts is built during settle.
     */
    private void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(intent);
        settle();
    }

    /**
     * Null when the stack is empty; show checks for this and prints "no activity".
     */
    private Activity top() {
        return stack.isEmpty() ? null : (Activity) stack.get(stack.size() - 1).get();
    }

    private void perform(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("click:") || step.startsWith("longclick:")) {
            View view = find(arg);
            if (view == null) {
                System.out.println("!! no view " + arg);
                return;
            }
            // Both step kinds passed the test above, so the "long" prefix alone tells them apart.
            boolean longClick = step.startsWith("long");
            // a row of a list or grid is tapped through its AdapterView
            while (view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                // A plain click stops at the first view that handles clicks, so a button inside a
                // row gets the click itself; a long click never stops here and climbs until the
                // parent is an AdapterView or no longer a view.
                if ((view.hasOnClickListeners() || view.isClickable()) && !longClick) {
                    break;
                }
                view = (View) view.getParent();
            }
            // A row that handles its own clicks is clicked directly; otherwise the AdapterView's
            // listeners get the event, with the row's adapter position.
            if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners() && !view.isClickable()) {
                AdapterView list = (AdapterView) view.getParent();
                // Maps the row view back to its adapter position, which the item listeners need
                // along with the item id.
                int position = list.getPositionForView(view);
                if (longClick && list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
                } else if (longClick) {
                    // a row with no long-click listener opens the list's context menu
                    list.showContextMenuForChild(view);
                } else {
                    // Calls the list's item click listener with position and id, the same call a
                    // tap on the row leads to.
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                }
            } else if (longClick) {
                // Reached when the climb stops below the window root outside any list, or at a row
                // that handles clicks itself.
                view.performLongClick();
            } else {
                view.performClick();
            }
        } else if (step.startsWith("type:")) {
            // The key is everything before the first '=' and the text everything after it, so
            // "type:q=a=b" types "a=b"; field looks for the edit box when the key names a layout
            // around it.
            TextView text = field(find(arg.substring(0, arg.indexOf('='))));
            text.setText(arg.substring(arg.indexOf('=') + 1));
            // Enter ends a one-line field; in a text of several lines it would only start a new line
            if ((text.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                // Delivered to the field itself, so its key and editor-action listeners see Enter
                // as the user submitting.
                text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                // a dialog closed by the key press gets no key up
                if (text.isAttachedToWindow()) {
                    text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                }
            }
        } else if (step.equals("back")) {
            // A dialog that is still showing gets the back press first; only when there is none
            // does the activity see it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                // Both the down and the up are sent, because an activity handles back when the key
                // comes up after a tracked down.
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.startsWith("drag:")) {
            // The part after '=' is a flat list of X,Y pairs relative to the view, for example
            // "pager=300,100,50,100".
            drag(find(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1).split(","));
        } else if (step.startsWith("view:")) {
            // a link handed over by another app or the system
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (step.startsWith("wait:")) {
            // idleFor moves Robolectric's clock on and runs the main-looper tasks that come due;
            // the real sleep gives background threads the same time on the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
            Thread.sleep(Long.parseLong(arg));
        } else if (step.equals("launch")) {
            // Tears down every activity from the top without finishTop, so no results are passed
            // on, and then launches the app afresh.
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
            launch();
        }
    }

    /** A view of the current screen's windows, the topmost first, by id name or by its text. */
    private View find(String key) {
        // getIdentifier gives 0 when the package has no id of that name, and the key is then
        // matched only as a text.
        int id = top().getResources().getIdentifier(key, "id", top().getPackageName());
        // Windows come topmost first, so a button in a dialog wins over a view with the same id or
        // text behind it.
        for (View root : windows()) {
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null) {
                // Also tried when the id exists but is not in this window.
                view = byText(root, key);
            }
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The shown windows on screen, the topmost first: system alerts (shown above every app
     * window), then the top activity's popups, menus and dialogs (which keep their place over it
     * though they may be shown before it), then its own.
     */
    private List<View> windows() {
        View decor = top().getWindow().getDecorView();
        // Dialogs of this activity carry its token in their layout params, and popups attached to
        // its views carry the decor's window token; both counts are checked below.
        Object app = ((WindowManager.LayoutParams) decor.getLayoutParams()).token;
        // The root views in the order they were added; walking from the end puts the latest, taken
        // as the topmost, first.
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> shown = new ArrayList<View>();
        List<View> own = new ArrayList<View>();
        for (int i = all.size() - 1; i >= 0; i--) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) all.get(i).getLayoutParams();
            // The decor is added last, after the loop, and windows that are not shown are dropped.
            if (all.get(i) == decor || !all.get(i).isShown()) {
                continue;
            }
            // System alerts go straight into the result, ahead of everything owned by the
            // activity.
            if (params.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                shown.add(all.get(i));
            } else if (params.token == app || params.token == decor.getWindowToken()) {
                own.add(all.get(i));
            }
        }
        // Final order: system alerts, then the activity's own popups and dialogs, then its decor.
        shown.addAll(own);
        shown.add(decor);
        return shown;
    }

    /** The view when it is a text view, else the text field showing inside it. */
    private TextView field(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        // A depth-first search through shown children, where a child's result counts only when it
        // is an EditText, so a label inside the layout is passed over; null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            TextView field = child.isShown() ? field(child) : null;
            if (field instanceof EditText) {
                return field;
            }
        }
        return null;
    }

    /**
     * A finger on the view's window: down at the first point (relative to the view), moving
     * through the others, up at the last, 20 ms apart. One point is a tap.
     */
    private void drag(View view, String[] points) {
        if (view == null) {
            System.out.println("!! no view to drag");
            return;
        }
        // The view's top-left corner in window coordinates; it is added to each point because the
        // events go to the window's root.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // One down time for every event of the gesture, as in a real touch sequence.
        long down = SystemClock.uptimeMillis();
        // Steps through the X,Y pairs and makes one extra round for the up. For "0,0,100,0"
        // (length 4): i=0 sends DOWN at 0,0; i=2 sends MOVE at 100,0; i=4 sends UP at the clamped
        // pair 100,0. One pair gives DOWN and then UP at the same spot.
        for (int i = 0; i <= points.length; i += 2) {
            // Clamps the final round to the last pair, so the up lands where the finger last was.
            int p = Math.min(i, points.length - 2);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + Float.parseFloat(points[p]), at[1] + Float.parseFloat(points[p + 1]), 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Sent to the root so that parents can intercept the touch on its way down, as
            // scrolling containers do on a device.
            view.getRootView().dispatchTouchEvent(event);
            // Hands the obtained event back to the pool once it is dispatched.
            event.recycle();
            // 20 ms of looper time between events, so timers and velocity tracking see the finger
            // move over time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A depth-first search for the first shown TextView, buttons included, whose whole text equals
     * the key exactly.
     */
    private View byText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets time pass, then starts and finishes the activities the app asked for. */
    private void settle() {
        // 15 rounds of 100 ms of looper time, 1.5 s in all, plus a 40 ms real pause each; an
        // activity started by one that was itself just started gets built in a later round.
        for (int round = 0; round < 15; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // An interrupt ends the settling early instead of failing the step.
                return;
            }
            Intent intent;
            // Takes the recorded starts in order, each only once, and builds each activity.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(intent);
            }
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(intent);
            }
            // Only the top is checked, so an activity that has finished but lies under a live one
            // stays on the stack until it comes to the top.
            while (!stack.isEmpty() && top().isFinishing()) {
                finishTop();
            }
        }
    }

    private void start(Intent intent) {
        // Resolved against the manifest; an intent that resolves to nothing or to another package
        // is logged and not run.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("-> outside the app: " + intent);
            return;
        }
        try {
            Class cls = Class.forName(info.activityInfo.name);
            for (int i = 0; i < stack.size(); i++) {
                // A singleTask activity already on the stack is brought back: everything above it
                // is finished, with results passed down, and the same instance gets the intent.
                // Any other launch mode always pushes a new instance.
                if (stack.get(i).get().getClass() == cls && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                    while (stack.size() > i + 1) {
                        finishTop();
                    }
                    // onNewIntent comes before onResume, as on a device.
                    stack.get(i).newIntent(intent).resume();
                    return;
                }
            }
            if (!stack.isEmpty()) {
                // The current top is paused before the new activity is created, in the order a
                // device uses.
                stack.get(stack.size() - 1).pause();
            }
            // setup takes the new activity through create, start and resume until it is visible.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            starters.add(intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs a service the app started: created once, then given each start. */
    private void startService(Intent intent) {
        try {
            // Needs an explicit component, because the class is read from it.
            Class cls = Class.forName(intent.getComponent().getClassName());
            ServiceController service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                services.put(cls, service);
            }
            // Every start goes through startCommand with flags 0 and the next id, whether or not
            // the service was just created.
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Closes the top activity and hands its result to the one below. */
    private void finishTop() {
        // The controller and its starting intent are popped together, so the two lists stay
        // aligned.
        ActivityController controller = stack.remove(stack.size() - 1);
        Intent starter = starters.remove(starters.size() - 1);
        Activity done = (Activity) controller.get();
        controller.pause().stop().destroy();
        if (!stack.isEmpty()) {
            try {
                // The starting intent lets the shadow find the matching request made by the
                // activity below; if there was none it throws, which is caught here.
                shadowOf(top()).receiveResult(starter, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without a request code
            }
            // The activity below receives the result before it resumes, the same order as
            // onActivityResult before onResume.
            stack.get(stack.size() - 1).resume();
        }
    }

    private void show(String step) throws Exception {
        Activity activity = top();
        // The step number is shot, which matches the name of the screenshot written below.
        System.out.println("== step " + shot + " (" + step + "): " + (activity == null ? "no activity" : activity.getClass().getSimpleName()));
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        List<View> windows = windows();
        for (View window : windows) {
            // Windows other than the activity's own get a "window:" heading before their texts.
            if (window != root) {
                System.out.println("   window:");
            }
            texts(window);
        }
        // The latest toast of the whole run, so a toast from an earlier step is printed again.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        // the windows drawn in place, the lowest first, without the views that a device's drawing
        // has taken away when their removal's animation ended (Robolectric's runner doesn't)
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // windows() lists the topmost first, so walking backwards draws the lowest window first
        // and lets the upper ones cover it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            int[] at = new int[2];
            windows.get(i).getLocationOnScreen(at);
            canvas.save();
            // Each window is moved to its place on screen, so a dialog lands over the middle of
            // the activity and not at its corner.
            canvas.translate(at[0], at[1]);
            removeGone(windows.get(i));
            windows.get(i).draw(canvas);
            canvas.restore();
        }
        // "%02d" gives 00.png, 01.png and so on; shot is raised after it is used.
        File file = new File("target/screens", String.format("%02d.png", shot++));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   screenshot: " + file.getPath());
    }

    /**
     * Walks the whole tree, dropping from each group the children it still keeps only for a
     * removal animation.
     */
    private void removeGone(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                removeGone(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Prints each shown, non-empty TextView in depth-first order; a hidden group is skipped
     * together with everything inside it.
     */
    private void texts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // ids set in code (the tab buttons) are no resources
            String id = view.getId() > 0xFFFFFF ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("   [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
