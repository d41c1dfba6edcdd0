package com.qualadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.localytics.androidx.Localytics;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProductVarAsset;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app before its screens run, which Robolectric leaves out: starting
 * the content providers that libraries declare (Picasso's, which Picasso.get() needs); the
 * helpers that open and read the home screen; and analytics started again for a test, with the
 * events it tracked read back from the Localytics stand-in.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void start() {
        Application application = ApplicationProvider.getApplicationContext();
        application.getContentResolver().acquireContentProviderClient(application.getPackageName() + ".com.squareup.picasso").close();
    }

    /**
     * Analytics is a process-wide singleton that ignores later initialize calls, while each test
     * gets a new App: forget it, as a new process would, before starting it again.
     */
    public static void forgetAnalytics() throws Exception {
        Field instance = Analytics.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits for the analytics tasks queued so far: they run one after another. */
    public static void drain(Analytics analytics) throws Exception {
        analytics.mExecutorService.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Starts analytics again with a Localytics key from the store, so that the events tracked
     * from here on reach the Localytics stand-in.
     */
    public static void restartAnalytics() throws Exception {
        TestStore.put(ProductVarAsset.class, "[{'id':1,'name':'localytics_key','value':'ll-key'}]");
        forgetAnalytics();
        Analytics.initialize(ApplicationProvider.getApplicationContext());
    }

    /**
     * The latest event of this name, once the analytics tasks queued so far have run; null when
     * there is none.
     */
    public static Localytics.Event trackedEvent(String name) throws Exception {
        drain(Analytics.getInstance());
        List<Localytics.Event> events = Localytics.getTaggedEvents();
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).name.equals(name)) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds (view models and loaders load on background
     * threads); fails after 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Counted rather than timed: Robolectric's clock stands still while the test waits.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 500) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens the home screen as the launcher does (the home item and the launch results) and waits
     * for its tabs.
     */
    public static ActivityController<HomeWidgetActivity> launchHome() {
        return launchHome(new SplashResults());
    }

    public static ActivityController<HomeWidgetActivity> launchHome(SplashResults splashResults) {
        NavigationItemAsset home = new NavigationItemAsset();
        home.setNavigationDestination("home");
        Bundle bundle = FragmentFactory.buildIntentBundle(home, null);
        bundle.putParcelable(SplashResults.ARGS_SPLASH_RESULTS, splashResults);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), HomeWidgetActivity.class)
                .putExtra(BaseActivity.KEY_INTENT_EXTRA, bundle);
        ActivityController<HomeWidgetActivity> controller = Robolectric.buildActivity(HomeWidgetActivity.class, intent).setup();
        BottomNavigationView bar = controller.get().findViewById(R.id.bottom_navigation);
        waitFor(() -> bar.getMenu().size() > 0);
        return controller;
    }

    /**
     * The texts of the visible text views, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
