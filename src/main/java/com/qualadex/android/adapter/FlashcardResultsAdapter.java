package com.qualadex.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The answered side of a flashcard, read only: the question (with the blanks or highlights as
 * answered), each answer marked correct or incorrect against the user's choice, and the footer.
 */
public class FlashcardResultsAdapter extends FlashcardAdapter {

	public FlashcardResultsAdapter(@NonNull Context context, @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
								   HashMap<String, String> analyticsProperties, int index, int size) {
		super(context, flashcardMetaDataAsset, analyticsProperties, index, size);
	}

	@Override
	public int getItemCount() {
		return getAnswersItemCount() + 2;
	}

	@Override
	public int getQuestionIndex() {
		return 0;
	}

	@Override
	int getAnswersItemOffset() {
		return 1;
	}

	@Override
	boolean hasSelectableAnswers() {
		return false;
	}

	@Override
	void renderQuestion(@NonNull QuestionHolder holder) {
		super.renderQuestion(holder);
		switch (mFlashcardAsset.getQuestionType()) {
			case "Cloze / Dropdown" -> holder.question.setContent(mFlashcardAsset, Utils.createClozeDropdownAnswers(mContext, mFlashcardAsset, false));
			case "Highlight" -> holder.question.setContent(mFlashcardAsset, Utils.createHighlightQuestion(mFlashcardAsset, false));
			default -> holder.question.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());
		}
	}

	@Override
	void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answerAsset, int position, int offset) {
		holder.answerHide.setVisibility(View.GONE);
		setStatus(holder.answerStatusView, answerAsset.isSelected(), answerAsset.getCorrect());
	}

	@Override
	void renderOrderedResponseAnswers(@NonNull ImageView answerStatusView, int position, int offset) {
		setStatus(answerStatusView, true, mFlashcardAsset.getAnswers().get(position - offset).getCorrectOrder() == position - offset + 1);
	}

	@Override
	void renderDragAndDropAnswerRow(@NonNull View answerHolder, @NonNull ImageView answerStatusView, @NonNull AnswerAsset answerAsset,
									@NonNull View.OnClickListener bucketClickListener) {
		answerHolder.setClickable(false);
		setStatus(answerStatusView, true, answerAsset.isSelected() == answerAsset.getCorrect());
	}

	@Override
	void renderBowtieAnswerRow(@NonNull View answerHolder, @NonNull ImageView answerStatusView, @Nullable AnswerAsset answerAsset,
							   @NonNull View.OnClickListener bucketClickListener, boolean bDisplayUsersAnswer) {
		answerHolder.setClickable(false);
		answerStatusView.setVisibility(answerAsset != null && bDisplayUsersAnswer ? View.VISIBLE : View.GONE);
		if (answerAsset != null) {
			setStatus(answerStatusView, true, answerAsset.getCorrect());
		}
	}

	@Override
	void renderMatrixGridTableOption(@NonNull MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder holder, AnswerAsset answerAsset, int index) {
		holder.checkbox.setActivated(answerAsset.getMatrixGridCorrect().get(index));
	}

	@Override
	void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> choices, @NonNull ArrayList<AnswerAsset> answerAssets,
								int requiredSelectedAnswers, boolean bDisplayUsersAnswer) {
		choices.clear();
		for (AnswerAsset answerAsset : answerAssets) {
			if (choices.size() < requiredSelectedAnswers && (bDisplayUsersAnswer ? answerAsset.isSelected() : answerAsset.getCorrect())) {
				choices.add(answerAsset);
			}
		}
		while (choices.size() < requiredSelectedAnswers) {
			choices.add(null);
		}
	}

	/**
	 * Marks a status icon: selected when the user chose it, correct or not.
	 */
	private void setStatus(@NonNull ImageView statusView, boolean selected, boolean correct) {
		statusView.setSelected(selected);
		statusView.setActivated(correct);
		if (correct) {
			statusView.setImageState(new int[]{R.attr.state_correct}, true);
		}
		statusView.setContentDescription(mContext.getString(!selected ? R.string.unselected : correct ? R.string.correct : R.string.incorrect));
	}
}
