package smile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * The main screen's tabs for the screen tests: one sign-in per JVM, a fresh MainActivity per test,
 * and helpers to wait for what the screen shows.
 */
public final class TabsTestSupport {
    /**
     * Signs the user in (each test's application has its own connector), marks the install as
     * done the way the sign-in screen does after a sign-in, launches the main screen and waits
     * until its tab bar answers.
     */
    public static MainActivity launch(String user) throws Exception {
        AppTestSupport.server();
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            AppTestSupport.signIn(user);
        }
        ClientSettings.setLocalParameter("newInstall", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the pager's page callback is registered a second after launch
        AppTestSupport.idle();
        Thread.sleep(1000);
        AppTestSupport.idle();
        return main;
    }

    /**
     * Clicks a tab of the bar until the main screen has it current (the pager answers clicks once
     * its page callback is registered).
     */
    public static void tab(MainActivity main, int indicator, int tab) throws InterruptedException {
        for (int i = 0; i < 60 && main.getCurrentTab() != tab; i++) {
            press(main.findViewById(indicator));
            AppTestSupport.idle();
        }
        assertTrue("tab " + tab, main.getCurrentTab() == tab);
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        waitUntil(() -> what, condition);
    }

    /** Runs the main looper until the condition holds; the failure tells what the screen had. */
    public static void waitUntil(Supplier<String> what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppTestSupport.idle();
        }
        assertTrue(what.get(), condition.getAsBoolean());
    }

    /** The intent of the activity of the class the screen last started for a result. */
    public static Intent started(Activity activity, Class<?> started) {
        Intent found = null;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(started.getName())) {
                found = next.intent;
            }
        }
        assertTrue("no " + started.getSimpleName() + " started", found != null);
        return found;
    }

    /**
     * Whether the user sees the view: shown (it and every parent visible, in a window), with a
     * size, and standing at least in part within the screen (a pager's page beside the current
     * one does not).
     */
    public static boolean seen(View view) {
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        return at[0] < screen.widthPixels && at[1] < screen.heightPixels
                && at[0] + view.getWidth() > 0 && at[1] + view.getHeight() > 0;
    }

    /** Lets the app's clock run on so that the layout passes the screen has asked for happen. */
    public static void layout() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AppTestSupport.idle();
    }

    /** The activity's window as drawn, once the layout passes it asked for are done. */
    public static Bitmap drawn(Activity activity) throws InterruptedException {
        layout();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Taps a view as a user does: scrolled to as a user scrolls to it, and only if the user sees
     * it (see {@link #seen}).
     */
    public static void press(View view) throws InterruptedException {
        assertTrue("no view to press", view != null);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        layout();
        assertTrue("not on the screen: " + view.getResources().getResourceEntryName(view.getId() == View.NO_ID ? android.R.id.empty : view.getId())
                + " " + view.getWidth() + "x" + view.getHeight(), seen(view));
        view.performClick();
    }

    /** The texts of the TextViews under a view that the user sees (none if the view is not seen). */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (seen(view)) {
            collect(view, result);
        }
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
