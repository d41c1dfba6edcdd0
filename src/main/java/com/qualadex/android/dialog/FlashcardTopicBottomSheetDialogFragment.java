/*
 * The NavigationItemAsset given to newInstance is stored as a Parcelable argument and read back
 * when the dialog is built. Its resource id loads the TopicAsset through AssetHelper. A
 * BottomSheetDialog wraps an inflated layout whose title and content views are filled from the
 * topic. When no topic loads, the sheet still opens, with the layout's views left as inflated.
 */
package com.qualadex.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.ContentSmartView;

/**
 * A topic read from the back of a flashcard, in a sheet over it: the topic (the item's resource id)
 * with its title and content.
 */
public class FlashcardTopicBottomSheetDialogFragment extends BaseDialogFragment {

    public static FlashcardTopicBottomSheetDialogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle arguments = new Bundle();
        // This key must match the literal read back in onCreateDialog.
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        FlashcardTopicBottomSheetDialogFragment fragment = new FlashcardTopicBottomSheetDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        NavigationItemAsset navigationItemAsset = requireArguments().getParcelable("key_navigation_item_asset");
        TopicAsset topicAsset = AssetHelper.loadTopicAsset(mContext, navigationItemAsset.getResourceId());
        Debug.v("topic: %s", topicAsset);

        BottomSheetDialog dialog = new BottomSheetDialog(mContext);
        // There is no parent, because the dialog takes the view through setContentView.
        View view = View.inflate(mContext, R.layout.dialog_flashcard_topic, null);
        // A topic that failed to load leaves an empty sheet instead of a crash.
        if (topicAsset != null) {
            ((TextView) view.findViewById(R.id.title)).setText(topicAsset.getTitle());
            ((ContentSmartView) view.findViewById(R.id.content)).setContent(topicAsset, topicAsset.getContent());
        }
        dialog.setContentView(view);
        return dialog;
    }
}
