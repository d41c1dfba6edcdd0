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
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.model.NavigationItemAsset;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app before its screens run, which Robolectric leaves out: starting
 * the content providers that libraries declare (Picasso's, which Picasso.get() needs); and the
 * helpers that open and read the home screen.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void start() {
        Application application = ApplicationProvider.getApplicationContext();
        application.getContentResolver().acquireContentProviderClient(application.getPackageName() + ".com.squareup.picasso").close();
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
        NavigationItemAsset home = new NavigationItemAsset();
        home.setNavigationDestination("home");
        Bundle bundle = FragmentFactory.buildIntentBundle(home, null);
        bundle.putParcelable(SplashResults.ARGS_SPLASH_RESULTS, new SplashResults());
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
