/*
 * Lists a finished quiz's flashcards, which updateFlashcards copies into the adapter's own list,
 * one numbered row each. Tapping a row starts ViewPagerActivity with a bundle holding the review's
 * navigation item, all the flashcards and a progress meter set to the tapped index. The row's
 * position is read again when it is tapped, not when it is bound.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.ui.ContentSmartView;

import java.util.ArrayList;

/**
 * The questions of a finished quiz or scenario on its review screen: each row its number, whether
 * it was answered correctly and the question. A tap pages through the reviewed questions from that
 * one, each showing its back.
 */
public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// ------------------------------------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------------------------------------

	private final Context mContext;
	private final NavigationItemAsset mNavigationItemAsset;
	private final ArrayList<FlashcardAsset> mFlashcards = new ArrayList<>();

	public ReviewAdapter(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
		mContext = context;
		mNavigationItemAsset = navigationItemAsset;
	}

	/**
	 * The flashcards are copied, so later changes to the caller's list do not affect the rows
	 * until the next update.
	 */
	public void updateFlashcards(@NonNull ArrayList<FlashcardAsset> flashcards) {
		Debug.v("flashcards: %d", flashcards.size());
		mFlashcards.clear();
		mFlashcards.addAll(flashcards);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return mFlashcards.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ReviewHolder(LayoutInflater.from(mContext).inflate(R.layout.review_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		ReviewHolder reviewHolder = (ReviewHolder) holder;
		FlashcardAsset flashcardAsset = mFlashcards.get(position);

		// Unanswered questions count as incorrect, as on the results
		boolean correct = Boolean.TRUE.equals(flashcardAsset.getCorrect());
		reviewHolder.statusIcon.setImageResource(correct ? R.drawable.ic_radio_correct : R.drawable.ic_radio_incorrect);
		reviewHolder.statusIcon.setContentDescription(mContext.getString(correct ? R.string.correct : R.string.incorrect));
		// Numbers are 1-based positions in the list, so the first row is question 1.
		reviewHolder.questionNumber.setText(mContext.getString(R.string.review_question_number, position + 1));
		reviewHolder.question.setContent(flashcardAsset, flashcardAsset.getQuestion());
		// The position is read when the row is tapped, so the activity opens at the row's current
		// place even if rows moved after binding.
		reviewHolder.itemView.setOnClickListener(v -> openQuestions(holder.getBindingAdapterPosition()));
	}

	/**
	 * Pages through the reviewed questions from the one at the position: the card pager with the
	 * review's own navigation item, so each page shows the question's back.
	 */
	private void openQuestions(int position) {
		Debug.v("position: %d", position);
		// NO_POSITION means the holder is no longer in the adapter, so a tap at that moment does
		// nothing.
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		// The meter's total is the number of reviewed cards, and setIndex makes the pager start at
		// the tapped card. For example, tapping the third row gives index 2 of the list's size.
		ProgressMeterData progressMeterData = new ProgressMeterData(mContext, mFlashcards.size(), 0, 0, 0, false,
				FlashcardStatus.getInstance(mContext).unanswered);
		progressMeterData.setIndex(position);
		// The pager gets the full list and the review's navigation item. The progress meter goes
		// under the first extras key.
		Bundle bundle = FragmentFactory.buildIntentBundle(mNavigationItemAsset, mFlashcards);
		bundle.putParcelable("key_extras0", progressMeterData);
		Intent intent = new Intent(mContext, ViewPagerActivity.class);
		intent.putExtra(BaseActivity.KEY_INTENT_EXTRA, bundle);
		mContext.startActivity(intent);
	}

	static class ReviewHolder extends RecyclerView.ViewHolder {
		final ImageView statusIcon;
		final TextView questionNumber;
		final ContentSmartView question;

		ReviewHolder(@NonNull View itemView) {
			super(itemView);
			statusIcon = itemView.findViewById(R.id.status_icon);
			questionNumber = itemView.findViewById(R.id.question_number);
			question = itemView.findViewById(R.id.question);
		}
	}
}
