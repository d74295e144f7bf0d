package smile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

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
            main.findViewById(indicator).performClick();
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

    /** The texts of the shown TextViews under a view. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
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
