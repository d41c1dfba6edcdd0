package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.activity.AssetDescriptionActivity;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.fragment.CatalogFragment;
import com.qualadex.android.fragment.CategoriesFragment;
import com.qualadex.android.fragment.ContentSourceFragment;
import com.qualadex.android.fragment.ForgotPasswordFragment;
import com.qualadex.android.fragment.MessageFragment;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.fragment.SignUpFragment;
import com.qualadex.android.fragment.UpgradeFragment;
import com.qualadex.android.fragment.WidgetStartExpandedFragment;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.fragment.AssetDescriptionListFragment;
import com.qualadex.android.fragment.PlayerFragment;
import com.qualadex.android.fragment.QuizReviewFragment;
import com.qualadex.android.fragment.ScenarioReviewFragment;
import com.qualadex.android.fragment.SocialProofDetailsFragment;
import com.qualadex.android.fragment.StudyGoalFragment;
import com.qualadex.android.fragment.TopicFragment;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes a navigation item to the screen its destination names: the activity that hosts it and,
 * for single screens, the fragment that ViewActivity shows.
 */
public final class FragmentFactory {

    /** Key of the assets handed to a screen with its navigation item. */
    public static final String KEY_ASSETS = "key_assets";

    private static final Set<String> CARD_SET_DESTINATIONS = new HashSet<>(Arrays.asList("flashcards", "quizzes", "scenarios",
            "terminology", "internal_user_quiz_item_quiz_style", "internal_user_quiz_item_questions_style", "internal_quiz_grouping",
            "internal_learning_module_asset", "internal_discussion_flashcard", "question_of_the_day", "internal_exhibit",
            "internal_rete_limit_questions"));

    private FragmentFactory() {
    }

    /**
     * The fragment for a single-screen destination, or null when the destination has no screen.
     */
    @Nullable
    public static Fragment getFragment(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        String destination = navigationItemAsset.getNavigationDestination();
        if (destination == null) {
            return null;
        }
        switch (destination) {
            case "catalog":
                return CatalogFragment.newInstance(navigationItemAsset);
            case "purchase_order":
            case "upgrade":
                return UpgradeFragment.newInstance(navigationItemAsset);
            case "internal_start_widget_expanded":
                return WidgetStartExpandedFragment.newInstance(navigationItemAsset);
            case "internal_message":
            case "messages":
                return MessageFragment.newInstance(navigationItemAsset);
            case "internal_quiz_review":
            case "internal_quiz_grouping_review":
            case "internal_custom_quiz_review":
                return QuizReviewFragment.newInstance(navigationItemAsset);
            case "internal_scenario_review":
                return ScenarioReviewFragment.newInstance(navigationItemAsset);
            case "internal_asset_description_list":
                return AssetDescriptionListFragment.newInstance(navigationItemAsset);
            case "audio":
            case "video":
                // An item that names its attachment only by id (a deep link) plays that attachment.
                if (!navigationItemAsset.getExtraBundle().containsKey("key_extra_bundle_asset")) {
                    navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset",
                            AssetHelper.loadAttachment(context, navigationItemAsset.getResourceId()));
                }
                return PlayerFragment.newInstance(navigationItemAsset);
            case "flashcard_categories":
            case "quiz_categories":
            case "scenario_categories":
            case "term_categories":
            case "attachment_categories":
            case "learning_module_categories":
            case "progress":
            case "progress_grouping":
                return CategoriesFragment.newInstance(navigationItemAsset);
            case "topic":
                return TopicFragment.newInstance(navigationItemAsset);
            case "internal_social_proof_details":
                return SocialProofDetailsFragment.newInstance(navigationItemAsset);
            case "internal_study_goal":
                return StudyGoalFragment.newInstance(navigationItemAsset);
            case "internal_content_source":
                return ContentSourceFragment.newInstance(navigationItemAsset);
            case UserAccountActivity.DESTINATION_USER_ACCOUNT:
                switch (navigationItemAsset.getExtraBundle().getInt(UserAccountActivity.KEY_USER_ACTION)) {
                    case UserAccountActivity.USER_ACTION_SIGN_UP:
                        return SignUpFragment.newInstance(navigationItemAsset);
                    case UserAccountActivity.USER_ACTION_RESET_PASSWORD:
                        return ForgotPasswordFragment.newInstance(navigationItemAsset);
                    default:
                        return SignInFragment.newInstance(navigationItemAsset);
                }
            default:
                return null;
        }
    }

    /**
     * The "key_intent_extra" bundle a screen is started with: its navigation item, and the assets
     * it shows when the caller already has them.
     */
    @NonNull
    public static Bundle buildIntentBundle(@NonNull NavigationItemAsset navigationItemAsset, @Nullable ArrayList<? extends Asset> assets) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        if (assets != null) {
            bundle.putParcelableArrayList(KEY_ASSETS, assets);
        }
        return bundle;
    }

    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        setFragment(activity, navigationItemAsset, null);
    }

    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset, @Nullable ArrayList<? extends Asset> assets) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        // The account screens switch among themselves inside their activity.
        if (activity instanceof UserAccountActivity && UserAccountActivity.DESTINATION_USER_ACCOUNT.equals(navigationItemAsset.getNavigationDestination())) {
            ((UserAccountActivity) activity).showUserAction(navigationItemAsset);
            return;
        }
        Class<? extends Activity> activityClass = getActivityClass(navigationItemAsset.getNavigationDestination());
        Bundle bundle = buildIntentBundle(navigationItemAsset, assets);
        // The home screen's widgets read the launch results from its bundle; here there are none.
        if (activityClass == HomeWidgetActivity.class) {
            bundle.putParcelable(SplashResults.ARGS_SPLASH_RESULTS, new SplashResults());
        }
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(BaseActivity.KEY_INTENT_EXTRA, bundle);
        activity.startActivity(intent);
    }

    /**
     * Opens the destination of a deep link or a pushed navigation item.
     */
    public static void startDeeplinkNavigationItem(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        // The home screen selects its own dashboards; starting it again for one would loop.
        if (activity instanceof HomeWidgetActivity && isHomeDestination(navigationItemAsset.getNavigationDestination())) {
            return;
        }
        setFragment(activity, navigationItemAsset);
    }

    /**
     * Opens the asset description host on a list of decks, topics and attachments, at the one at
     * the index: the player for audio and video, else the asset description list screen
     * ("internal_asset_description_list").
     */
    public static void startAssetDescriptionActivity(@NonNull Context context, @NonNull ArrayList<AssetDescription> assetDescriptions, int index) {
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("internal_asset_description_list");
        navigationItemAsset.getExtraBundle().putParcelableArrayList(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_LIST, assetDescriptions);
        navigationItemAsset.getExtraBundle().putInt(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_INDEX, index);

        Intent intent = new Intent(context, AssetDescriptionActivity.class);
        intent.putExtra(BaseActivity.KEY_INTENT_EXTRA, buildIntentBundle(navigationItemAsset, null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showUpgradeScreen(@NonNull Context context) {
        showUpgradeScreen(context, null, null, null, null);
    }

    public static void showUpgradeScreen(@NonNull Context context, @Nullable String source, @Nullable String sourceId) {
        showUpgradeScreen(context, null, source, sourceId, null);
    }

    /**
     * Opens the upgrade screen; a purchase order asset preselects that order. The source and its id
     * travel in the extras for the screen's analytics.
     */
    public static void showUpgradeScreen(@NonNull Context context, @Nullable BaseAsset asset, @Nullable String source, @Nullable String sourceId, @Nullable Bundle extras) {
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("purchase_order");
        if (asset instanceof PurchaseOrderAsset) {
            navigationItemAsset.setResourceId(asset.getId());
        }
        Bundle extraBundle = navigationItemAsset.getExtraBundle();
        if (extras != null) {
            extraBundle.putAll(extras);
        }
        extraBundle.putString(context.getString(R.string.property_source_type), source);
        extraBundle.putString(context.getString(R.string.property_source_id), sourceId);

        Intent intent = new Intent(context, getActivityClass(navigationItemAsset.getNavigationDestination()));
        intent.putExtra(BaseActivity.KEY_INTENT_EXTRA, buildIntentBundle(navigationItemAsset, null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Whether the destination is a set of cards paged through in ViewPagerActivity: practice
     * questions, quizzes, scenarios, terminology, user quizzes, quiz groupings, a learning
     * module's questions, a question's discussion, an exhibit and the rate-limit question set.
     */
    static boolean isCardSetDestination(@Nullable String destination) {
        return CARD_SET_DESTINATIONS.contains(destination);
    }

    /**
     * The activity that hosts a destination.
     */
    @NonNull
    private static Class<? extends Activity> getActivityClass(@Nullable String destination) {
        if (UserAccountActivity.DESTINATION_USER_ACCOUNT.equals(destination)) {
            return UserAccountActivity.class;
        }
        if (isHomeDestination(destination)) {
            return HomeWidgetActivity.class;
        }
        if (isCardSetDestination(destination)) {
            return ViewPagerActivity.class;
        }
        return ViewActivity.class;
    }

    /**
     * Destinations the home screen shows as its tabs.
     */
    private static boolean isHomeDestination(@Nullable String destination) {
        return "home".equals(destination) || "dashboard".equals(destination) || "dashboard_group".equals(destination);
    }
}
