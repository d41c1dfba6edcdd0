/*
 * Keeps only those of a flashcard's associated assets that match one context and display type, and
 * lays out one tappable text chip for each in a row that wraps. setAssociations rebuilds the row
 * from scratch on each call. A tap goes to open, which picks the screen by the asset's kind: media
 * for an attachment, the deck screen for a deck, and a topic navigation for anything else.
 */
package com.qualadex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * A wrapping row of chips, one for each asset associated with a flashcard in a context ("question"
 * or "rationale") and display type; a tap opens the asset. Hidden when there is none.
 */
public class AssetAssociationFlexboxLayout extends FlexboxLayout {

    public AssetAssociationFlexboxLayout(Context context) {
        this(context, null);
    }

    public AssetAssociationFlexboxLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Set after super has read the attributes, so this wrap setting replaces any wrap value
        // given in the layout XML.
        setFlexWrap(FlexWrap.WRAP);
    }

    /**
     * @param assetAssociables the flashcard's associated assets
     * @param context          the context to show ("question", "rationale")
     * @param assetId          the flashcard's id
     * @param displayType      the display type to show; null shows those without one
     */
    public void setAssociations(@NonNull ArrayList<AssetAssociable> assetAssociables, @NonNull String context, int assetId,
                                @Nullable String displayType) {
        Debug.v("assetId: %d, context: %s", assetId, context);
        // Clears the chips from an earlier call, so calling again replaces the row instead of
        // adding to it.
        removeAllViews();
        // Half the global padding is the chip's side padding, and half of that again is its top
        // and bottom padding and margins; for example, 16px global padding gives 8px sides and 4px
        // top and bottom.
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding) / 2;
        for (AssetAssociable assetAssociable : assetAssociables) {
            // An empty display type on an asset counts as null, so a null displayType argument
            // matches both null and "" while "inline" does not. The context is compared ignoring
            // case. Only AssetDescriptions become chips, since the chip needs a title and open
            // needs an id.
            if (!context.equalsIgnoreCase(assetAssociable.getAssetAssociationAssetAContext())
                    || !TextUtils.equals(displayType, TextUtils.isEmpty(assetAssociable.getAssetAssociationDisplayType()) ? null : assetAssociable.getAssetAssociationDisplayType())
                    || !(assetAssociable instanceof AssetDescription assetDescription)) {
                continue;
            }
            TextView chip = new TextView(getContext());
            chip.setText(assetDescription.getDisplayTitle());
            chip.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
            chip.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mastery_grey_xlight));
            chip.setPadding(padding, padding / 2, padding, padding / 2);
            chip.setOnClickListener(view -> open(assetDescription));
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // There is no left margin; the right margin is what spaces neighbouring chips apart.
            layoutParams.setMargins(0, padding / 2, padding, padding / 2);
            addView(chip, layoutParams);
        }
        // Decided after the loop, so a list where nothing matched, or an empty list, leaves the
        // layout GONE.
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }

    private void open(@NonNull AssetDescription assetDescription) {
        // Starting screens needs an Activity, so when the view's context is not an Activity itself
        // the tap does nothing.
        if (!(getContext() instanceof Activity activity)) {
            return;
        }
        if (assetDescription instanceof AttachmentAsset attachmentAsset) {
            MediaHelper.startMediaAttachments(activity, attachmentAsset, null);
            return;
        }
        // A deck opens on its deck screen, with its cards
        if (assetDescription instanceof DeckAsset) {
            ArrayList<AssetDescription> assetDescriptions = new ArrayList<>();
            assetDescriptions.add(assetDescription);
            FragmentFactory.startAssetDescriptionActivity(activity, assetDescriptions, 0);
            return;
        }
        // Any other asset is opened by building a navigation item in code with the "topic"
        // destination, the asset's id and title, and the asset itself in its extra bundle.
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setNavigationDestination("topic");
        navigationItemAsset.setResourceId(assetDescription.getId());
        navigationItemAsset.setName(assetDescription.getDisplayTitle());
        navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", assetDescription);
        FragmentFactory.setFragment(activity, navigationItemAsset);
    }
}
