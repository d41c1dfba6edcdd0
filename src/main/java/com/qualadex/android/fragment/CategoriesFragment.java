/*
 * Lists the categories of a navigation item and opens the chosen one. CategoriesViewModel gets the
 * item in onViewCreated and is loaded on each onResume. Its posted CategoryInfoHolder replaces
 * mCategoryInfos in updateCategories, and the inner Adapter reads that same list for row count and
 * binding. Tapping a row goes to open, which picks the next screen from the category's
 * subcategories and the item's destination.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import java.util.ArrayList;

/**
 * The categories of a category-list destination (flashcard, quiz, scenario, term, attachment and
 * learning-module categories, progress) as CategoriesViewModel loads them for the navigation item:
 * each row the category's name, with the lock when it is not purchased, its description and the
 * counts the view model computed for it. A category with subcategories opens this list of them
 * (extra "extra_categories_category_id"); another opens its own set: its flashcards, quizzes,
 * scenarios or terms in the pager, its attachments in the player. Learning-module categories have
 * no screen of their own and only list.
 */
public class CategoriesFragment extends BaseFragment {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private final ArrayList<CategoryInfo> mCategoryInfos = new ArrayList<>();
    /**
     * Created in onViewCreated, so onResume, which runs later, can call loadData on it.
     */
    private CategoriesViewModel mCategoriesViewModel;
    private RecyclerView mRecyclerView;

    public static CategoriesFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        Bundle arguments = new Bundle();
        arguments.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        CategoriesFragment fragment = new CategoriesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    // ------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is kept in mView because updateCategories makes it visible once data arrives.
        return mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter reads mCategoryInfos directly, so it starts empty and fills when the view
        // model posts.
        mRecyclerView.setAdapter(new Adapter());

        mCategoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        mCategoriesViewModel.setArguments(mNavigationItemAsset, false);
        // Bound to the view lifecycle, so the observer stops with the destroyed view and is added
        // again for the next one; no update reaches a stale mRecyclerView.
        mCategoriesViewModel.getData().observe(getViewLifecycleOwner(), this::updateCategories);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The item name is the toolbar title; for a subcategory list, open has set it to the
        // category's name.
        setToolbarTitle(mNavigationItemAsset.getName());
        // Again on each return, so the counts take in what was answered in the set
        mCategoriesViewModel.loadData(mContext);
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    private void updateCategories(@NonNull CategoryInfoHolder categoryInfoHolder) {
        Debug.v("categories: %d", categoryInfoHolder.categoryInfoList.size());
        // The final list is changed in place, because the adapter reads this same list object.
        mCategoryInfos.clear();
        mCategoryInfos.addAll(categoryInfoHolder.categoryInfoList);
        // The whole list may differ from the previous one, so every row is rebound.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * The counts of a row: items for attachment and learning-module categories, quizzes and
     * answered questions for quiz and scenario categories, else answered questions by status.
     */
    @NonNull
    private String getCountsText(@NonNull CategoryInfo categoryInfo) {
        String destination = mNavigationItemAsset.getNavigationDestination();
        // For example red 2, yellow 1, green 3 and unansweredTotal 4 give answered 6 and total 10.
        int answered = categoryInfo.red + categoryInfo.yellow + categoryInfo.green;
        int total = answered + categoryInfo.unansweredTotal;
        if (NavigationDestination.isAttachment(destination) || NavigationDestination.isLearningModule(destination)) {
            // For these destinations, unansweredTotal both picks the plural form and is the number
            // shown.
            return getResources().getQuantityString(R.plurals.categories_x_items, categoryInfo.unansweredTotal, categoryInfo.unansweredTotal);
        } else if (NavigationDestination.isQuiz(destination) || NavigationDestination.isScenario(destination)) {
            String quizzes = getResources().getQuantityString(R.plurals.categories_x_quizzes, categoryInfo.quizTotal, categoryInfo.quizTotal);
            // The format gets the quiz phrase, answered, total and correct, in that order.
            return getString(R.string.categories_quizzes_answered_x_of_x, quizzes, answered, total, categoryInfo.correct);
        }
        // Any other destination gets answered, total, the three status counts and saved, in that
        // order.
        return getString(R.string.categories_answered_x_of_x, answered, total, categoryInfo.red, categoryInfo.yellow, categoryInfo.green,
                categoryInfo.saved);
    }

    /**
     * The card set destination a category of this list opens in the pager; null for learning
     * modules.
     */
    @Nullable
    private static String getSetDestination(@Nullable String destination) {
        // The first matching check decides. Attachment and learning-module destinations match none
        // and get null.
        if (NavigationDestination.isQuiz(destination)) {
            return "quizzes";
        } else if (NavigationDestination.isScenario(destination)) {
            return "scenarios";
        } else if (NavigationDestination.isTerminology(destination)) {
            return "terminology";
        } else if (NavigationDestination.isFlashcard(destination)) {
            return "flashcards";
        }
        return null;
    }

    private void open(@NonNull CategoryInfo categoryInfo) {
        String destination = mNavigationItemAsset.getNavigationDestination();
        Debug.v("destination: %s, category: %s, subcategories: %d", destination, categoryInfo, categoryInfo.subcategoryInfos.size());
        // Subcategories come first, whatever the destination, so a category with children never
        // opens its set directly.
        if (!categoryInfo.subcategoryInfos.isEmpty()) {
            // Built from the current item, so the new screen is the same kind of list, one level
            // down, titled with the category's name.
            NavigationItemAsset subcategoriesItemAsset = new NavigationItemAsset(mNavigationItemAsset);
            subcategoriesItemAsset.setName(categoryInfo.getName());
            subcategoriesItemAsset.getExtraBundle().putInt(CategoriesViewModel.EXTRA_CATEGORIES_CATEGORY_ID, categoryInfo.getId());
            setFragment(subcategoriesItemAsset);
        } else if (NavigationDestination.isAttachment(destination)) {
            ArrayList<AttachmentAsset> attachmentAssets = AssetHelper.loadCategoryAttachments(mContext, categoryInfo.getId());
            // A category with no attachments does nothing; otherwise the player starts at the
            // first one and gets the whole list.
            if (!attachmentAssets.isEmpty()) {
                MediaHelper.startMediaAttachments(mContext, attachmentAssets.get(0), attachmentAssets);
            }
        } else {
            String setDestination = getSetDestination(destination);
            // Null only for destinations without a set, such as learning modules, where a tap does
            // nothing.
            if (setDestination != null) {
                NavigationItemAsset setItemAsset = new NavigationItemAsset();
                setItemAsset.setName(categoryInfo.getName());
                setItemAsset.setNavigationDestination(setDestination);
                // The category id goes in as the resource id of the set's item.
                setItemAsset.setResourceId(categoryInfo.getId());
                setFragment(setItemAsset);
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; views are
            // found again at each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_category, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // position indexes the same list whose size getItemCount reports.
            CategoryInfo categoryInfo = mCategoryInfos.get(position);
            TextView titleView = holder.itemView.findViewById(R.id.title);
            UiHelper.addTitleAndDescription(categoryInfo.getName(), categoryInfo.getDescription(), titleView,
                    holder.itemView.findViewById(R.id.description));
            // Locked as UiHelper marks a category card that is not purchased
            titleView.setCompoundDrawablesWithIntrinsicBounds(categoryInfo.isPurchased() ? 0 : R.drawable.ic_lock_card, 0, 0, 0);
            ((TextView) holder.itemView.findViewById(R.id.counts)).setText(getCountsText(categoryInfo));
            // Set again on every bind, so a recycled row opens the category now bound to it, not
            // an earlier one.
            holder.itemView.setOnClickListener(v -> open(categoryInfo));
        }

        @Override
        public int getItemCount() {
            return mCategoryInfos.size();
        }
    }
}
