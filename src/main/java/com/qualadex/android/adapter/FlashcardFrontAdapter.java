/*
 * Drives the answering side of a flashcard in a RecyclerView: position 0 is the question, the
 * answer rows start at position 1, and the last position is the footer. Selections are kept by
 * changing the AnswerAsset objects of mFlashcardAsset in place, covering taps, cloze menus,
 * highlight links, matrix cells, bowtie slots, hotspot marks and ordered response drags. After a
 * change the affected rows are refreshed and updateSubmitButtonState runs the listener, so the
 * submit button follows the current answers. Cloze and highlight selections are drawn inside the
 * question text, so their changes refresh the question row.
 */
package com.qualadex.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.HotspotEntry;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The answering side of a flashcard: the question, one row per answer (or the type's answer
 * widget), and the footer. Taps select answers by the question type's rules; every change is
 * reported to the listener, which keeps the submit button's state.
 */
public class FlashcardFrontAdapter extends FlashcardAdapter {

	/**
	 * updateSubmitButtonState runs this after selection changes, so the owner can recompute
	 * whether the card can be submitted.
	 */
	private final Runnable mOnAnswerChangedListener;

	public FlashcardFrontAdapter(@NonNull Context context, @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
								 HashMap<String, String> analyticsProperties, int index, int size, @NonNull Runnable onAnswerChangedListener) {
		super(context, flashcardMetaDataAsset, analyticsProperties, index, size);
		mOnAnswerChangedListener = onAnswerChangedListener;
	}

	/**
	 * For example, with four answer rows the count is 6: position 0 is the question, positions 1
	 * to 4 are the answers and position 5 is the footer.
	 */
	@Override
	public int getItemCount() {
		// The question, the answer rows and the footer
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
		return true;
	}

	@Override
	void updateSubmitButtonState() {
		mOnAnswerChangedListener.run();
	}

	// ------------------------------------------------------------------------------------------------------
	// Question
	// ------------------------------------------------------------------------------------------------------

	@Override
	void renderQuestion(@NonNull QuestionHolder holder) {
		// Cloze and highlight questions first get their text from the Utils builders, then have
		// their links turned into in-app taps. Any other type shows the raw question.
		super.renderQuestion(holder);
		switch (mFlashcardAsset.getQuestionType()) {
			case "Cloze / Dropdown" -> {
				holder.question.setContent(mFlashcardAsset, Utils.createClozeDropdownAnswers(mContext, mFlashcardAsset, true));
				linkQuestion(holder);
			}
			case "Highlight" -> {
				holder.question.setContent(mFlashcardAsset, Utils.createHighlightQuestion(mFlashcardAsset, true));
				linkQuestion(holder);
			}
			default -> holder.question.setContent(mFlashcardAsset, mFlashcardAsset.getQuestion());
		}
	}

	/**
	 * Turns the question's "cloze:n" and "highlight:id" links into taps that choose a blank's
	 * answer or toggle a highlighted answer.
	 */
	private void linkQuestion(@NonNull QuestionHolder holder) {
		// The text is copied into a SpannableStringBuilder so its spans can be replaced. Each
		// URLSpan is swapped for a ClickableSpan over the same range that keeps the URL, so a tap
		// goes to onQuestionLinkClicked instead of opening the link.
		SpannableStringBuilder text = new SpannableStringBuilder(holder.question.getText());
		for (URLSpan urlSpan : text.getSpans(0, text.length(), URLSpan.class)) {
			String url = urlSpan.getURL();
			int start = text.getSpanStart(urlSpan);
			int end = text.getSpanEnd(urlSpan);
			text.removeSpan(urlSpan);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					onQuestionLinkClicked(widget, url);
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The text is set as SPANNABLE and LinkMovementMethod is used because a ClickableSpan gets
		// taps only with a movement method like this.
		holder.question.setText(text, android.widget.TextView.BufferType.SPANNABLE);
		holder.question.setMovementMethod(LinkMovementMethod.getInstance());
	}

	void onQuestionLinkClicked(@NonNull View anchor, @NonNull String url) {
		Debug.v("url: %s", url);
		// The id is the number after the first colon, so "cloze:3" gives 3. A URL with no number
		// there throws NumberFormatException.
		int id = Integer.parseInt(url.substring(url.indexOf(':') + 1));
		// Every answer whose id matches is toggled and tracked. The question row is then redrawn
		// so the highlight shows the new state.
		if (url.startsWith("highlight:")) {
			for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
				if (answerAsset.getId() == id) {
					answerAsset.setSelected(!answerAsset.isSelected());
					trackSelection(answerAsset);
				}
			}
			onAnswerChanged();
		} else if (url.startsWith("cloze:")) {
			// The choices for blank n are the answers whose correct order is n. Each menu item's
			// id is its index in choices, so a click maps back to its answer. For example, if A
			// and C have order 2, item 0 is A and item 1 is C. The item title is the answer's
			// HTML, stripped and trimmed.
			ArrayList<AnswerAsset> choices = new ArrayList<>();
			PopupMenu popupMenu = new PopupMenu(mContext, anchor);
			for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
				if (answerAsset.getCorrectOrder() == id) {
					popupMenu.getMenu().add(Menu.NONE, choices.size(), choices.size(), Utils.trim(android.text.Html.fromHtml(answerAsset.getRawContent(), android.text.Html.FROM_HTML_MODE_LEGACY)));
					choices.add(answerAsset);
				}
			}
			popupMenu.setOnMenuItemClickListener(item -> {
				selectClozeChoice(choices, item.getItemId());
				return true;
			});
			popupMenu.show();
		}
	}

	/**
	 * Chooses one answer of a cloze blank; the blank's other answers are cleared.
	 */
	void selectClozeChoice(@NonNull ArrayList<AnswerAsset> choices, int index) {
		// Only the chosen index stays selected. With three choices and index 1, the flags become
		// false, true, false.
		for (int i = 0; i < choices.size(); i++) {
			choices.get(i).setSelected(i == index);
		}
		trackSelection(choices.get(index));
		onAnswerChanged();
	}

	private void onAnswerChanged() {
		// Refreshing the question row is what redraws cloze and highlight choices.
		notifyItemChanged(getQuestionIndex());
		updateSubmitButtonState();
	}

	private void trackSelection(@NonNull AnswerAsset answerAsset) {
		// The analytics properties are copied so adding the answer id does not change the shared
		// map. The event name follows the answer's new selected state.
		HashMap<String, String> properties = new HashMap<>(mAnalyticsProperties);
		properties.put(mContext.getString(R.string.property_answer_id), String.valueOf(answerAsset.getId()));
		Analytics.getInstance().trackEvent(answerAsset.isSelected() ? R.string.event_selected_answer : R.string.event_deselected_answer, properties);
	}

	// ------------------------------------------------------------------------------------------------------
	// Answers
	// ------------------------------------------------------------------------------------------------------

	/**
	 * A tap selects the answer: SATA answers toggle, a multiple choice answer replaces the
	 * selection. The cross marks an answer as ruled out (dimmed and not selected).
	 */
	@Override
	void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answerAsset, int position, int offset) {
		// Ruled-out state lives only in the view's alpha, so every bind starts undimmed.
		holder.answerView.setAlpha(1f);
		holder.answerHolder.setOnClickListener(v -> {
			// SATA answers toggle. In other types every answer is cleared and the tapped one is
			// set to true, so tapping a selected answer keeps it selected.
			boolean selected = !answerAsset.isSelected();
			if (!mIsSata) {
				for (AnswerAsset other : mFlashcardAsset.getAnswers()) {
					other.setSelected(false);
				}
				selected = true;
			}
			answerAsset.setSelected(selected);
			trackSelection(answerAsset);
			// All answer rows are refreshed because a single-choice tap can clear other rows.
			notifyItemRangeChanged(offset, getAnswersItemCount());
			updateSubmitButtonState();
		});
		holder.answerHide.setOnClickListener(v -> {
			// Full alpha means the answer is not ruled out, and the cross flips between 1 and 0.4.
			// Ruling out a selected answer deselects it, but restoring an answer does not select
			// it again.
			boolean ruledOut = holder.answerView.getAlpha() == 1f;
			holder.answerView.setAlpha(ruledOut ? 0.4f : 1f);
			if (ruledOut && answerAsset.isSelected()) {
				answerAsset.setSelected(false);
				holder.answerHolder.setSelected(false);
				updateSubmitButtonState();
			}
		});
	}

	@Override
	void renderOrderedResponseAnswers(@NonNull ImageView answerStatusView, int position, int offset) {
		// The label is the 1-based answer number. For example, position 3 with offset 1 gives "3".
		answerStatusView.setContentDescription(String.valueOf(position - offset + 1));
	}

	/**
	 * Moves an ordered response's answer from one row to another (rows count from the first
	 * answer row).
	 */
	public void moveOrderedResponseAnswer(int fromPosition, int toPosition) {
		int offset = getAnswersItemOffset();
		ArrayList<AnswerAsset> answers = mFlashcardAsset.getAnswers();
		// Positions are adapter positions. Positions before the first answer row, or past the last
		// answer (such as the footer), are ignored.
		if (fromPosition < offset || toPosition < offset || fromPosition - offset >= answers.size() || toPosition - offset >= answers.size()) {
			return;
		}
		// This moves within the list. For example, from 1 to 3 with offset 1 removes index 0 and
		// inserts it at index 2, so the answers in between shift up by one.
		answers.add(toPosition - offset, answers.remove(fromPosition - offset));
		notifyItemMoved(fromPosition, toPosition);
		updateSubmitButtonState();
	}

	/**
	 * The long press that picks up an ordered response's answer and drags it to its place.
	 */
	@NonNull
	public ItemTouchHelper createOrderedResponseTouchHelper() {
		// getMovementFlags narrows the constructor's drag directions to answer holders on Ordered
		// Response cards. Swipe directions are 0, so onSwiped never has work to do.
		return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
				return viewHolder instanceof MultipleChoiceAnswerHolder && "Ordered Response".equals(mFlashcardAsset.getQuestionType())
						? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) : 0;
			}

			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
				// Dropping over the question or the footer is refused, so only answer rows change
				// places.
				if (!(target instanceof MultipleChoiceAnswerHolder)) {
					return false;
				}
				// Binding adapter positions are relative to this adapter, which is the form
				// moveOrderedResponseAnswer expects.
				moveOrderedResponseAnswer(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}
		});
	}

	/**
	 * A tap on the image marks the spot: it is kept in source image pixels (the image is shown
	 * width pixels wide) as the state's raw answer data.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	void setupHotspotImageView(@NonNull HotSpotHolder hotSpotHolder, @NonNull HotspotAsset hotspotAsset, int width) {
		// The scale is the source width divided by the shown width. For example, a 1200-pixel
		// source shown 600 wide gives 2, so a tap at x 100 is stored as 200. A source width of
		// zero or less keeps a scale of 1.
		float scale = hotspotAsset.getWidth() > 0 ? (float) hotspotAsset.getWidth() / width : 1f;
		// The listener returns true for every event, so the image consumes all touches. It acts
		// only on ACTION_UP, and performClick keeps click handling for accessibility.
		hotSpotHolder.hotspotImage.setOnTouchListener((view, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				markHotspot(hotSpotHolder, event.getX(), event.getY(), scale);
				view.performClick();
			}
			return true;
		});
	}

	void markHotspot(@NonNull HotSpotHolder hotSpotHolder, float x, float y, float scale) {
		// The scaled point is stored as the entry's string form. Without a flashcard state nothing
		// is stored, but the marker is still drawn.
		HotspotEntry hotspotEntry = new HotspotEntry(x * scale, y * scale);
		Debug.v("hotspot entry: %s", hotspotEntry);
		if (mFlashcardAsset.getFlashcardState() != null) {
			mFlashcardAsset.getFlashcardState().setRawAnswerData(hotspotEntry.toString());
		}
		// The marker uses the unscaled view coordinates and is centered by subtracting half the
		// target size. For example, a 48-pixel target is shifted 24 pixels left and up.
		int halfTarget = mContext.getResources().getDimensionPixelSize(R.dimen.target_size) / 2;
		hotSpotHolder.hotspotTarget.setX(hotSpotHolder.hotspotImage.getX() + x - halfTarget);
		hotSpotHolder.hotspotTarget.setY(hotSpotHolder.hotspotImage.getY() + y - halfTarget);
		hotSpotHolder.hotspotTarget.setVisibility(View.VISIBLE);
		updateSubmitButtonState();
	}

	@Override
	void renderDragAndDropAnswerRow(@NonNull View answerHolder, @NonNull ImageView answerStatusView, @NonNull AnswerAsset answerAsset,
									@NonNull View.OnClickListener bucketClickListener) {
		// Each row forwards its tap to the bucket listener it is given, and its status icon is
		// left as it is.
		answerHolder.setOnClickListener(bucketClickListener);
	}

	@Override
	void renderBowtieAnswerRow(@NonNull View answerHolder, @NonNull ImageView answerStatusView, @Nullable AnswerAsset answerAsset,
							   @NonNull View.OnClickListener bucketClickListener, boolean bDisplayUsersAnswer) {
		// The status icon is hidden on this side, and a tap goes to the bucket listener.
		answerStatusView.setVisibility(View.GONE);
		answerHolder.setOnClickListener(bucketClickListener);
	}

	/**
	 * A tap on a cell of a matrix row selects that column: a row with one correct column takes
	 * one choice, a row with several toggles each.
	 */
	@Override
	void renderMatrixGridTableOption(@NonNull MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder holder, AnswerAsset answerAsset, int index) {
		// The whole table adapter is refreshed because a single-choice row clears the row's other
		// cells.
		holder.checkbox.setOnClickListener(v -> {
			selectMatrixGridOption(answerAsset, index);
			RecyclerView.Adapter<? extends RecyclerView.ViewHolder> tableAdapter = holder.getBindingAdapter();
			if (tableAdapter != null) {
				tableAdapter.notifyDataSetChanged();
			}
		});
	}

	void selectMatrixGridOption(@NonNull AnswerAsset answerAsset, int index) {
		// A row with at most one correct column acts like a radio group. For example, with correct
		// [F, T, F], tapping column 2 gives [F, F, T]. Otherwise the tapped column toggles.
		ArrayList<Boolean> selections = answerAsset.getMatrixGridSelected();
		boolean selected = !selections.get(index);
		if (Collections.frequency(answerAsset.getMatrixGridCorrect(), true) <= 1) {
			Collections.fill(selections, false);
			selected = true;
		}
		selections.set(index, selected);
		updateSubmitButtonState();
	}

	/**
	 * A bowtie column's rows: its answer slots (an answer stays in the slot it was put in, a new
	 * one takes the first empty slot, null marks an empty slot), the header, then the answers not
	 * chosen.
	 */
	@Override
	void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> choices, @NonNull ArrayList<AnswerAsset> answerAssets,
								int requiredSelectedAnswers, boolean bDisplayUsersAnswer) {
		// Slot i keeps the answer that was at choices[i] if that answer is still selected and in
		// answerAssets. The remaining selected answers then fill empty slots in order. For
		// example, with two slots, previous choices [A, null, …] and A and C selected, the slots
		// become [A, C].
		ArrayList<AnswerAsset> slots = new ArrayList<>();
		for (int i = 0; i < requiredSelectedAnswers; i++) {
			AnswerAsset slot = i < choices.size() ? choices.get(i) : null;
			slots.add(slot != null && slot.isSelected() && answerAssets.contains(slot) ? slot : null);
		}
		for (AnswerAsset answerAsset : answerAssets) {
			if (answerAsset.isSelected() && !slots.contains(answerAsset) && slots.contains(null)) {
				slots.set(slots.indexOf(null), answerAsset);
			}
		}
		// The header row is also held as null, at index requiredSelectedAnswers. Selected answers
		// that found no free slot fall into the list of unchosen answers that follows it, as in
		// [A, C, null, B, D].
		choices.clear();
		choices.addAll(slots);
		choices.add(null);
		for (AnswerAsset answerAsset : answerAssets) {
			if (!slots.contains(answerAsset)) {
				choices.add(answerAsset);
			}
		}
	}
}
