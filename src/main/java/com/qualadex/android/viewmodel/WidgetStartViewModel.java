/*
 * Chooses the flashcards the start widget shows. While fewer flashcard states exist in total than
 * there are configured start flashcards, it collects those start flashcards that have no state
 * yet. If none are collected, it marks the start set complete and loads flashcards by the config's
 * grouping and start category instead. setWidgetStartConfig must be called first; without a config
 * doWork returns an empty Data with a count of 0.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;

public class WidgetStartViewModel extends BaseViewModel<WidgetStartViewModel.Data>
{
    public static class Data
    {
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        public int statesCount;
        public boolean completedStartFlashcards;

        @NonNull
        @Override
        public String toString()
        {
            return "Data{" +
                    "flashcardAssets.size()=" + flashcardAssets.size() +
                    ", statesCount=" + statesCount +
                    ", completedStartFlashcards=" + completedStartFlashcards +
                    '}';
        }
    }

    private WidgetStartConfig mWidgetStartConfig;

    public void setWidgetStartConfig(@NonNull WidgetStartConfig widgetStartConfig)
    {
        mWidgetStartConfig = widgetStartConfig;
    }

    @Override
    Data doWork(@NonNull Context context)
    {
        Debug.v();

        Data data = new Data();

        if(mWidgetStartConfig != null)
        {
            int statesCount;
            // Counts all flashcard states, not just those of the start flashcards, and keeps the
            // count in the result.
            data.statesCount = statesCount = AssetHelper.countAllFlashcardStates(context);

            WidgetStartConfig.Flashcard[] startFlashcards = mWidgetStartConfig.start_flashcards;
            // Example: 5 start flashcards and 3 states runs the loop; 5 or more states skips it
            // and goes straight to the fallback.
            if(startFlashcards != null && startFlashcards.length != 0 && statesCount < startFlashcards.length)
            {
                for(WidgetStartConfig.Flashcard startFlashcard: startFlashcards)
                {
                    if(!AssetHelper.flashcardHasState(context, startFlashcard.flashcard_id, startFlashcard.category_id))
                    {
                        FlashcardAsset flashcardAsset = AssetHelper.loadFlashcard(context, null, startFlashcard.flashcard_id, startFlashcard.category_id, false, false);
                        if(flashcardAsset != null)
                        {
                            data.flashcardAssets.add(flashcardAsset);
                        }
                    }
                }
            }

            // Also true when every start flashcard already has a state or none of them could be
            // loaded.
            if(data.flashcardAssets.isEmpty())
            {
                data.completedStartFlashcards = true;
                data.flashcardAssets.addAll(AssetHelper.loadFlashcardsForStartWidget(context, mWidgetStartConfig.grouping_id, mWidgetStartConfig.start_category_id));
            }
        }

        Debug.v(data);

        return data;
    }
}
