package com.garmetra.edilife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.push.PushServer;
import stubs.sdk.ShadowLifeManager;

/**
 * Starts the program under Robolectric, its host here, on the stand-ins in stubs/: MainActivity
 * through its lifecycle, the splash and the network check, then the steps given in -Dsteps,
 * printing the screen (each visible view: class, id name, text) at the start and after each step.
 * Steps are separated by ';': click:ID, tap:TEXT (the clickable view showing TEXT), type:ID=TEXT,
 * back, wait:SECONDS. Activities the program
 * starts are built and shown the way the system would, and their results handed back.
 *   mvn -B -ntp test -Dtest=Launcher -Dsteps="click:m_btn_add;back"
 * The name doesn't match surefire's default includes, so plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        PushServer.start();
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            screens.push(main);
            // the host's part: the welcome page has loaded
            WebView welcome = main.get().findViewById(R.id.m_wellcome_web_view);
            shadowOf(welcome).getWebViewClient().onPageFinished(welcome, null);
            settle(4);
            print("start");
            String steps = System.getProperty("steps", "");
            for (String step : steps.split(";")) {
                if (step.trim().isEmpty()) continue;
                perform(step.trim());
                settle(1);
                print(step.trim());
            }
        } finally {
            PushServer.start().stop();
        }
    }

    private void perform(String step) throws InterruptedException {
        Activity top = screens.peek().get();
        String[] p = step.split(":", 2);
        switch (p[0]) {
            case "click": find(top, p[1]).performClick(); break;
            case "tap": {
                View v = withText(top.getWindow().getDecorView(), p[1]);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (v == null && dialog != null && dialog.isShowing()) v = withText(dialog.getWindow().getDecorView(), p[1]);
                while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v == null) throw new IllegalArgumentException("nothing shows " + p[1]);
                v.performClick();
                break;
            }
            case "type": {
                String[] kv = p[1].split("=", 2);
                ((EditText) find(top, kv[0])).setText(kv[1]);
                break;
            }
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.cancel();
                else top.onBackPressed();
                break;
            }
            case "wait": settle(Integer.parseInt(p[1])); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A view by id name, in the showing dialog first, then on the top screen. */
    private static View find(Activity top, String name) {
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? shown(dialog.getWindow().getDecorView(), id) : null;
        if (v == null) v = shown(top.getWindow().getDecorView(), id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        return v;
    }

    /** The first shown view with that id: hidden pages share ids with the page on top. */
    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the stand-in's thread and the main looper run, and follows activities started or finished. */
    private void settle(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // the main thread runs what is due first, then the stand-in's answers arrive, and the
            // main looper's clock moves on with the time that passes
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLifeManager.awaitIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity top = screens.peek().get();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())) {
                screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
            } else if (top.isFinishing() && screens.size() > 1) {
                ActivityController<? extends Activity> done = screens.pop();
                shadowOf(screens.peek().get()).receiveResult(done.getIntent(),
                        shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                done.pause().stop().destroy();
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print(String after) {
        Activity top = screens.peek().get();
        System.out.println("=== " + top.getClass().getSimpleName() + " after " + after + " ===");
        View root = top.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        dump(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            dump(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
