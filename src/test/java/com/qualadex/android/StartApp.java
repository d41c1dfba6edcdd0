package com.qualadex.android;

import static com.qualadex.android.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.backend.BackendServer;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start command (./start, see README): starts the app as a new user does, under Robolectric,
 * against the backend stand-in (started here, unless -Dqualadex.api.base_url names one running),
 * signs in with the seed account when the launcher asks, and prints what the home screen shows;
 * the text and a PNG of the screen are also written to target/start/. Not a test: its name keeps
 * it out of "mvn test".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    private static final String EMAIL = "student@example.com";
    private static final String PASSWORD = "studying123";

    @Test
    public void start() throws Exception {
        BackendServer server = null;
        if (System.getProperty(ApiConfig.BASE_URL_PROPERTY) == null) {
            server = BackendServer.startInProcess();
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.getBaseUrl());
        }
        StringBuilder out = new StringBuilder("Backend: " + ApiConfig.getBaseUrl() + "\n");
        try {
            TestHost.start();
            Context context = ApplicationProvider.getApplicationContext();

            // The launcher, as the system starts it.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            Intent next = nextStarted(splash);

            if (next.getComponent().getClassName().equals(UserAccountActivity.class.getName())) {
                out.append("The launcher asks for a sign-in: signing in as ").append(EMAIL).append('\n');
                UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, next).setup().get();
                // Started for a result, as the launcher's request does on a device.
                shadowOf(account).setCallingActivity(splash.getComponentName());
                ((EditText) account.findViewById(R.id.email)).setText(EMAIL);
                ((EditText) account.findViewById(R.id.password)).setText(PASSWORD);
                account.findViewById(R.id.log_in).performClick();
                waitFor(account::isFinishing);
                shadowOf(splash).receiveResult(next, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
                next = nextStarted(splash);
            }

            HomeWidgetActivity home = Robolectric.buildActivity(HomeWidgetActivity.class, next).setup().get();
            waitForStillScreen(home);
            BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
            out.append("Home screen (tab ").append(bar.getMenu().findItem(bar.getSelectedItemId()).getTitle()).append("):\n");
            dump(home.getWindow().getDecorView(), "  ", out);
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    Dialog dialog = ((DialogFragment) fragment).getDialog();
                    out.append("Dialog on top:\n");
                    dump(dialog.getWindow().getDecorView(), "  ", out);
                }
            }

            File folder = new File("target/start");
            folder.mkdirs();
            File png = new File(folder, "home.png");
            View root = home.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            out.append("Screenshot: ").append(png.getAbsolutePath()).append('\n');
            Files.write(new File(folder, "home.txt").toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            System.out.println("\n==== start ====\n" + out + "==== end ====\n");
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * The next activity the given one started; the launcher starts the home screen after a sync
     * on a worker thread.
     */
    private static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Waits until the screen's texts have stopped changing (its view models and loaders are done).
     */
    private static void waitForStillScreen(Activity activity) {
        String[] last = {""};
        int[] still = {0};
        waitFor(() -> {
            StringBuilder now = new StringBuilder();
            dump(activity.getWindow().getDecorView(), "", now);
            still[0] = now.toString().equals(last[0]) ? still[0] + 1 : 0;
            last[0] = now.toString();
            return still[0] == 25;
        });
    }

    /**
     * The app's containers that head their part of the dump.
     */
    private static final int[] SECTIONS = {R.id.trial_banner, R.id.container, R.id.tabs, R.id.widgets, R.id.progress_card,
            R.id.rate_limit_card, R.id.bottom_navigation};

    /**
     * The texts on screen (visible and not scrolled or clipped away), each with its view's id,
     * under the app's containers they are in.
     */
    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        String childIndent = indent;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText().toString().replace('\n', ' '))
                    .append(id != null ? "  [" + id + "]" : "").append('\n');
        } else if (ArrayUtils.contains(SECTIONS, view.getId())) {
            out.append(indent).append('[').append(id).append("]\n");
            childIndent = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), childIndent, out);
            }
        }
    }
}
