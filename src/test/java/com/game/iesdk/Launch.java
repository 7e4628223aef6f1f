/*
 * The phone's part for the README's start command, with Robolectric as the phone: it launches the
 * manifest's launcher activity in the manifest's application, taps through the steps of -Dtaps
 * and prints the screen after each. Its name matches no test pattern, so the plain test run skips
 * it; the tests reuse its steps.
 */
package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.hms.ads.HmsCoreExSplashService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Launch's steps share state across launches and calls through these fields, and the counters
 * persist for the whole run. Only toasts and log entries after the last print are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Controller of the most recent launch. Relaunch replaces it, so tap and print always act on
     * the current activity.
     */
    static ActivityController<? extends Activity> controller;
    /**
     * Service object registered for the express-splash bind. It is recreated on every launch, so
     * its enableUserInfo starts at null until the service is called.
     */
    static HmsCoreExSplashService exSplash;
    private static int toastsShown;
    private static int logsShown;

    /** Starts the manifest's launch intent, as the phone's launcher does, with HMS Core's service bindable. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        exSplash = new HmsCoreExSplashService();
        // Registering a component and binder for an intent with this action and package lets
        // bindService to the HMS Core package succeed under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PrivacyPolicyActivity.EX_SPLASH_SERVICE_ACTION).setPackage(PrivacyPolicyActivity.HMS_CORE_PACKAGE),
                new ComponentName(PrivacyPolicyActivity.HMS_CORE_PACKAGE, "ExSplashService"), exSplash);
        // The launcher activity is read from the manifest rather than named. If the manifest has
        // no launcher activity this intent is null and the next line fails.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, as a real launch
        // would.
        controller = Robolectric.buildActivity(activity, intent).setup();
        // Runs tasks posted to the main looper, so a dialog shown through a post is visible before
        // the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as no dialog, so tap and print then see an empty
        // screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text views a person sees in the view tree, in order. */
    static List<TextView> texts(View view, List<TextView> found) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Text views with empty text are left out, so blank labels neither print nor match a step.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            found.add((TextView) view);
        }
        // The walk is depth-first in child order. For the consent dialog the tests expect title,
        // message, Cancel, Agree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static void tap(String step) throws Exception {
        Dialog dialog = dialog();
        // The views are collected before the step acts, so a button step matches the screen as it
        // was shown.
        List<TextView> views = dialog == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView(), new ArrayList<>());
        if (step.equals("nobrowser")) {
            // After this, startActivity throws ActivityNotFoundException for an intent no activity
            // resolves, as on a phone without a browser. The setting stays for later steps.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        } else if (step.equals("relaunch")) {
            controller.pause().stop().destroy();
            launch();
        } else if (step.equals("back") && dialog != null) {
            // Dialog handles back on key up only after a tracked key down, so both halves are
            // sent.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("back")) {
            controller.get().onBackPressed();
        } else if (step.equals("link")) {
            // Plain String texts are not Spanned and are skipped. For each spanned text, only its
            // first clickable span is clicked.
            for (TextView view : views) {
                if (view.getText() instanceof Spanned) {
                    Spanned text = (Spanned) view.getText();
                    text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
                }
            }
        } else {
            // Any other step is a button label matched exactly. For example, "同意" clicks the Agree
            // button, and an unknown label throws with its name.
            views.stream().filter(view -> view.getText().toString().equals(step)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no button " + step)).performClick();
        }
        // Idling after every step lets posted work from the click finish before print or the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(String step) {
        System.out.println("== " + step);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logsShown advances over every new entry, but only INFO and above are printed.
        for (; logsShown < logs.size(); logsShown++) {
            if (logs.get(logsShown).type >= Log.INFO) {
                System.out.println("  log " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            for (TextView view : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println("  " + view.getText());
            }
            int width = dialog.getWindow().getAttributes().width;
            float density = controller.get().getResources().getDisplayMetrics().density;
            // Width is the window's layout width in pixels. For example, 1040 px at xhdpi density
            // 2 prints 520 dp.
            System.out.println("  dialog width: " + width + "px, " + width / density + "dp");
        }
        for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // getNextStartedActivity consumes its queue, so each started intent prints once. An
        // implicit intent such as the policy page has no component, so its action is printed
        // instead.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  started: " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction())
                    + " data=" + started.getData() + " extras=" + started.getExtras());
        }
        System.out.println("  finishing: " + controller.get().isFinishing());
        System.out.println("  enableUserInfo=" + exSplash.enableUserInfo);
    }

    @Test
    public void run() throws Exception {
        // Qualifiers such as w800dp-h1200dp-xhdpi are applied before launch so the first activity
        // already gets that device setup.
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        launch();
        print("launch");
        // Steps are comma-separated and empty entries are skipped, so an unset -Dtaps only
        // launches and prints.
        for (String step : System.getProperty("taps", "").split(",")) {
            if (!step.isEmpty()) {
                tap(step);
                print(step);
            }
        }
    }
}
