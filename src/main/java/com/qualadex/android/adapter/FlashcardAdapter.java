/*
 * Renders one flashcard as a RecyclerView list: the question row at position 0, a footer at the
 * last position, and answer rows between them. The holder type and the number of answer rows
 * depend on the question type string of the current FlashcardAsset. updateFlashcard stores the
 * flashcard, works out whether several answers can be chosen, and rebinds everything.
 * onCreateViewHolder and onBindViewHolder both switch on that same question type. Subclasses
 * supply the question index, the answer offset and whether answers are selectable, and fill the
 * empty render hooks to draw answering or result state. The drag-and-drop, matrix-grid and bowtie
 * holders run their own inner adapters, which flip AnswerAsset selection in place and then call
 * updateSubmitButtonState.
 */
package com.qualadex.android.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.ui.AssetAssociationFlexboxLayout;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.ui.QuestionInfoView;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.ui.ScenarioBoxView;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;
import com.qualadex.android.viewmodel.DiscussionViewModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class FlashcardAdapter extends BaseRecyclerViewAdapter {
	// Views
	public static final int TYPE_QUESTION_STATS = 0;
	/**
	 * The getItemViewType in this class returns only TYPE_QUESTION, TYPE_ANSWER and TYPE_FOOTER;
	 * onCreateViewHolder gives any other type an empty View holder.
	 */
	public static final int TYPE_TOGGLE_QUESTION = 1;
	public static final int TYPE_QUESTION = 2;
	public static final int TYPE_ANSWER = 3;
	public static final int TYPE_RATIONALE = 4;
	public static final int TYPE_DISCUSSION_HEADER = 5;
	public static final int TYPE_DISCUSSION_ITEM = 6;
	public static final int TYPE_FOOTER = 7;

	// Data
	FlashcardAsset mFlashcardAsset = new FlashcardAsset();
	/**
	 * Starts as an empty asset and is replaced by updateCategory. It is handed to the scenario box
	 * and to the embedded topic fragment's extras.
	 */
	CategoryAsset mCategoryAsset = new CategoryAsset();
	/**
	 * May be null from the constructor and is replaced through updateFlashcardStats. It is passed
	 * to the question row's info view together with mIndex and mSize.
	 */
	FlashcardMetaDataAsset mFlashcardMetaDataAsset;

	// Shows that the user can select multiple answers
	boolean mIsSata;

	// Common
	Context mContext;
	LayoutInflater mLayoutInflater;
	/**
	 * The map passed to this adapter's constructor, which its holders and scroll listeners use.
	 */
	HashMap<String, String> mAnalyticsProperties;
	/**
	 * Both values are fixed at construction and only reach QuestionInfoView.setData, together with
	 * the metadata asset.
	 */
	private final int mIndex;
	private final int mSize;
	/**
	 * Holds eight drawables, one per letter A to H, looked up by the zero-based answer index.
	 * Answer index 0 gets the A icon and index 7 gets H.
	 */
	private final int[] mMultipleChoiceLetters = new int[] { // A-H
		R.drawable.ic_radio_a_answer_status, R.drawable.ic_radio_b_answer_status,
		R.drawable.ic_radio_c_answer_status, R.drawable.ic_radio_d_answer_status,
		R.drawable.ic_radio_e_answer_status, R.drawable.ic_radio_f_answer_status,
		R.drawable.ic_radio_g_answer_status, R.drawable.ic_radio_h_answer_status };
	/**
	 * Read once from a product variable in the constructor. When true, each multiple-choice row's
	 * status icon is replaced by its letter drawable.
	 */
	final boolean bUsesMultipleChoiceLetters;

	/**
	 * The context is kept for the adapter's lifetime. The embed and exhibit paths cast it to
	 * FragmentActivity, so those paths need an activity context.
	 */
	FlashcardAdapter(@NonNull Context context, @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
                     HashMap<String, String> analyticsProperties, int index, int size) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mFlashcardMetaDataAsset = flashcardMetaDataAsset;
		mAnalyticsProperties = analyticsProperties;
		mIndex = index;
		mSize = size;

		// The product variable name comes from a string resource. If the variable is absent, the
		// default false is used.
		bUsesMultipleChoiceLetters = AssetHelper.loadProductVar(mContext, context.getString(R.string.uses_answer_choice_letters), false);
	}

	@Override
	public int getItemViewType(int position) {
		// The question check comes first, so a one-item list still shows the question. With four
		// items, position 0 is the question, positions 1 and 2 are answers, and position 3 is the
		// footer.
		if (position == 0) {
			return TYPE_QUESTION;
		} else if (position == getItemCount() - 1) {
			return TYPE_FOOTER;
		} else {
			return TYPE_ANSWER;
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		switch (viewType) {
			case TYPE_QUESTION -> holder = new QuestionHolder(mLayoutInflater.inflate(R.layout.flashcard_question, parent, false));
			case TYPE_FOOTER -> holder = new FlashcardFooterHolder(mLayoutInflater.inflate(R.layout.flashcard_footer, parent, false));
			case TYPE_ANSWER -> holder = createAnswerViewHolder(parent);
			// Any view type the switch does not handle gets a blank View, so unknown types still
			// produce a holder.
			default -> holder = new RecyclerView.ViewHolder(new View(mContext)) {};
		}
		// Every created holder is recorded as a weak reference in the inherited list, so the
		// adapter can reach live holders without keeping recycled ones in memory.
		mWeakReferenceViewHolders.add(new WeakReference<>(holder));
		return holder;
	}

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
		// The embedded topic fragment is rebuilt each time the question row is attached, not when
		// it is bound. Each attach removes the fragment already in the container and adds a fresh
		// one while the container is in the window.
		if (holder instanceof QuestionHolder questionHolder) {
			renderEmbedBeforeQuestionContent(questionHolder.embedBeforeHolder);
		}
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
		if (holder instanceof QuestionHolder questionHolder) {
			// Saves the row's last height when it is recycled. setupQuestionHolder applies it as a
			// minimum height, so a rebound question row does not collapse while its content is
			// redrawn.
			questionHolder.holderHeight = holder.itemView.getHeight();
		}
    }

    @NonNull
	private RecyclerView.ViewHolder createAnswerViewHolder(ViewGroup parent) {
		// Picks the answer holder from the question type. The cases must match
		// setupAnswerViewHolder, whose casts expect these classes. Cloze and Highlight get a blank
		// view because getAnswersItemCount gives them no answer rows.
		switch (mFlashcardAsset.getQuestionType()) {
			case "Multiple Choice", "SATA", "Single Correct SATA", "Ordered Response" -> {
				return new MultipleChoiceAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_multiple_choice_answer_row, parent, false));
			}
			case "Cloze / Dropdown", "Highlight" -> {
				return new RecyclerView.ViewHolder(new View(mContext)) {};
			}
			case "Hotspot" -> {
				return new HotSpotHolder(mLayoutInflater.inflate(R.layout.flashcard_hotspot_answer, parent, false));
			}
			case "Drag and Drop" -> {
				return new DragAndDropAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_answer, parent, false));
			}
			case "Fractional Numeric Entry" -> {
				return new FractionNumericEntryAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_fraction_entry, parent, false));
			}
			case "Blank Text Completion" -> {
				// The column count is passed in so the holder inflates its answer cells once, in
				// the constructor, rather than on every bind.
				return new BlankTextCompletionAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_blank_text_completion_row, parent, false), mFlashcardAsset.getBlankTextColumns());
			}
			case "Numeric Entry" -> {
				return new NumericEntryAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_numeric_entry, parent, false));
			}
			case "Matrix Grid" -> {
				return new MatrixGridAnswerTableHolder(mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_table, parent, false));
			}
			case "Bowtie" -> {
				return new BowtieAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_answer, parent, false));
			}
			// Unknown question types fall back to the multiple-choice row, as in
			// getAnswersItemCount and setupAnswerViewHolder.
			default -> {
				return new MultipleChoiceAnswerHolder(mLayoutInflater.inflate(R.layout.flashcard_multiple_choice_answer_row, parent, false));
			}
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		Debug.v("position: %d", position);
		// Switches on the holder's view type rather than the position. Footer holders and blank
		// holders are not bound here.
		switch (holder.getItemViewType()) {
			case TYPE_QUESTION -> setupQuestionHolder((QuestionHolder) holder);
			case TYPE_ANSWER -> setupAnswerViewHolder(holder, position);
		}
	}

	/**
	 * Returns how many answer rows sit between the question and the footer.
	 */
	int getAnswersItemCount() {
		int count;
		switch (mFlashcardAsset.getQuestionType()) {
			case "Hotspot" -> {
				count = 1;
			}
			case "Drag and Drop", "Fractional Numeric Entry",
					"Numeric Entry", "Matrix Grid", "Bowtie" -> {
				// These types draw all their answers in one composite row, so they get one row
				// when answers exist and none when the list is empty.
				count = mFlashcardAsset.getAnswers().size() == 0 ? 0 : 1;
			}
			case "Highlight", "Cloze / Dropdown" -> {
				count = 0;
			}
			case "Multiple Choice", "SATA", "Single Correct SATA", "Ordered Response" -> {
				count = mFlashcardAsset.getAnswers().size();
			}
			case "Blank Text Completion" -> {
				// One row per group of getBlankTextColumns answers, so the column count must be
				// non-zero. Nine answers in three columns give three rows. Seven answers in three
				// columns give two rows, because integer division drops the partial row.
				count = mFlashcardAsset.getAnswers().size() / mFlashcardAsset.getBlankTextColumns();
			}
			default -> {
				count = mFlashcardAsset.getAnswers().size();
			}
		}
		return count;
	}

	/**
	 * Binds the question row in a fixed order: stats, question text, attachments, exhibit button,
	 * associations, then the adjustments for each question type.
	 */
	private void setupQuestionHolder(@NonNull QuestionHolder holder) {
		Debug.v();
		// holderHeight is 0 until the holder has been recycled once, so the first bind sets no
		// minimum height.
		holder.itemView.setMinimumHeight(holder.holderHeight);
		// The select-all label follows mIsSata, which updateFlashcard derives from the question
		// type.
		holder.selectAllThatApply.setVisibility(mIsSata ? View.VISIBLE : View.GONE);
		updateFlashcardStats(holder);
		renderQuestion(holder);
		renderAttachments(holder.attachmentHolder);
		renderExhibitButton(holder.exhibitButton);
		// The "question" context here matches the association filter in
		// renderEmbedBeforeQuestionContent.
		holder.associationsHolderView.setAssociations(mFlashcardAsset.getAssetAssociables(), "question", mFlashcardAsset.getId(), null);

		switch (mFlashcardAsset.getQuestionType()) {
			// Ordered Response rows get an extra bottom margin under the question. Other types
			// leave the layout params as they are.
			case "Ordered Response" -> {
                ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin_20);
            }
			case "Blank Text Completion" -> {
				// The description encodes the number of answer rows. Six answers in two columns
				// give "3::Blank Text Completion".
				holder.questionContainer.setContentDescription((mFlashcardAsset.getAnswers().size() / mFlashcardAsset.getBlankTextColumns()) + "::Blank Text Completion");
			}
		}
	}

	/**
	 * Each cast assumes the holder was made by createAnswerViewHolder for the same question type.
	 */
	private void setupAnswerViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (mFlashcardAsset.getQuestionType()) {
			case "Hotspot" -> setupHotSpotAnswer((HotSpotHolder) holder);
			case "Drag and Drop" -> setupDragAndDropAnswers((DragAndDropAnswerHolder) holder);
			case "Fractional Numeric Entry" -> setupFractionNumericEntryAnswer((FractionNumericEntryAnswerHolder) holder);
			// SATA types share the multiple-choice binding. The difference shows only through
			// mIsSata and the subclass hooks.
			case "Multiple Choice", "SATA", "Single Correct SATA" -> setupMultipleChoiceAnswers((MultipleChoiceAnswerHolder) holder, position);
			case "Ordered Response" -> setupOrderedResponseAnswers((MultipleChoiceAnswerHolder) holder, position);
			case "Blank Text Completion" -> setupBlankTextCompletionAnswers((BlankTextCompletionAnswerHolder) holder, position);
			case "Numeric Entry" -> setupNumericEntryAnswer((NumericEntryAnswerHolder) holder);
			// These types need nothing at bind time. Matrix Grid and Bowtie build their contents
			// in their holder constructors, and Highlight and Cloze have no answer rows.
			case "Matrix Grid", "Highlight", "Bowtie", "Cloze / Dropdown" -> {}
			default -> setupMultipleChoiceAnswers((MultipleChoiceAnswerHolder) holder, position);
		}
	}

	/**
	 * Maps the adapter position to an answer index by subtracting the offset of rows before the
	 * first answer. With an offset of 1, position 3 is answer 2, which shows letter C.
	 */
	private void setupMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, int position) {
		Debug.v("position: %d", position);
		if (!mFlashcardAsset.getAnswers().isEmpty()) {
			int offset = getAnswersItemOffset();
			Debug.v("offset: %d", offset);
			int answerIndex = position - offset;
			// The empty-list check above guards this lookup. There is no upper bound check, so the
			// position must lie within the answer rows.
			AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(answerIndex);
			Debug.v("Multiple choice answer: %s", answerAsset);

			holder.itemView.setContentDescription("Answer row: " + answerIndex);
			holder.answerHolder.setSelected(answerAsset.isSelected());
			// Only indexes 0 to 7 have a letter drawable in mMultipleChoiceLetters.
			if (bUsesMultipleChoiceLetters) {
				holder.answerStatusView.setImageResource(mMultipleChoiceLetters[answerIndex]);
			}
			// The subclass hook runs before the answer content is set, so it can style the row for
			// answering or results first.
			renderMultipleChoiceAnswers(holder, answerAsset, position, offset);
			holder.answerView.setContent(answerAsset, answerAsset.getRawContent());
		}
	}

	/**
	 * Binds one Ordered Response row using the same position-to-index mapping as the
	 * multiple-choice path, without an empty-list check.
	 */
	private void setupOrderedResponseAnswers(@NonNull MultipleChoiceAnswerHolder holder, int position) {
		int offset = getAnswersItemOffset();
		AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(position - offset);
		Debug.v("Ordered response answer: %s", answerAsset);

		// The hide control is always hidden for ordered answers.
		holder.answerHide.setVisibility(View.GONE);
		holder.answerView.setContent(answerAsset, answerAsset.getRawContent());
		holder.answerView.setContentDescription(answerAsset.getRawContent());
		// The hook receives only the status icon and the raw position and offset, so subclasses
		// can compute the rank themselves.
		renderOrderedResponseAnswers(holder.answerStatusView, position, offset);
	}

	/**
	 * Binds one row of the blank text grid. Each row holds getBlankTextColumns cells, and each
	 * cell is backed by one answer.
	 */
	private void setupBlankTextCompletionAnswers(@NonNull BlankTextCompletionAnswerHolder holder, int position) {
		Debug.v("Position %s; Selectable: %s", position, hasSelectableAnswers());
		// The row index is zero-based after the offset is removed.
		final int row = position - getAnswersItemOffset();
		final int columns = mFlashcardAsset.getBlankTextColumns();

		// Row label made of one "i" per row number
		StringBuilder rowLabel = new StringBuilder();
		// Builds a label of row + 1 letters "i". Row 0 gives "i" and row 2 gives "iii".
		for (int i = 0; i <= row; i++) {
			rowLabel.append("i");
		}
		holder.rowDescription.setText(mContext.getString(R.string.blank_text_completion_header, rowLabel.toString()));
		holder.answerChoiceHolder.setContentDescription("Answer Row: " + row);
		// The weight sum equals the number of cells the holder constructor added.
		holder.answerChoiceHolder.setWeightSum(columns);

		for (int column = 0; column < columns; column++) {
			// Answers are stored row by row. Row 1, column 2 with three columns maps to answer
			// index 5.
			int answerIndex = row * columns + column;
			AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(answerIndex);
			boolean selected = answerAsset.isSelected();
			// Each cell is a ViewGroup whose first child is the ContentSmartView. This relies on
			// the cell layout inflated in BlankTextCompletionAnswerHolder.
			ViewGroup answerChoice = (ViewGroup) holder.answerChoiceHolder.getChildAt(column);
			ContentSmartView answerContent = (ContentSmartView) answerChoice.getChildAt(0);

			// Background, selection and text style are reset on every bind because holders are
			// reused. The results branch below may then override the background.
			answerChoice.setBackgroundResource(R.drawable.btn_blank_text_completion);
			answerChoice.setSelected(selected);
			answerContent.setTextFontWeight(mContext.getResources().getInteger(selected ? R.integer.font_weight_bold : R.integer.font_weight_normal), selected);
			answerContent.setTextColor(ContextCompat.getColor(mContext, selected ? R.color.text_primary : R.color.text_tertiary));
			answerContent.setClickable(false);

			// In answering mode each cell becomes clickable. In results mode the cells are
			// disabled and coloured by correctness.
			if (hasSelectableAnswers()) {
				// The tag carries the answer index into the click listener, which reads it back
				// when the cell is tapped.
				answerChoice.setTag(answerIndex);
				answerChoice.setOnClickListener(v -> {
					// Only one answer per row can be selected
					int selectedIndex = (Integer) answerChoice.getTag();
					// Only one answer per row can be selected: every answer in the row is set to
					// whether it is the tapped one. With three columns, tapping index 4 in row 1
					// clears indexes 3 and 5 and selects 4.
					int start = row * columns;
					for (int i = start; i < start + columns; i++) {
						mFlashcardAsset.getAnswers().get(i).setSelected(selectedIndex == i);
					}
					// Passing a non-null payload lets the item animator update the same holder in
					// place instead of cross-fading it.
					notifyItemChanged(position, holder.itemView.getHeight());
					updateSubmitButtonState();
				});
			} else {
				answerChoice.setEnabled(false);
				// A correct answer gets the correct background even when it was not chosen. A
				// chosen wrong answer gets the incorrect background. Other cells keep the neutral
				// style.
				if (answerAsset.getCorrect()) {
					answerChoice.setBackgroundResource(R.drawable.btn_blank_text_completion_correct);
					answerContent.setTextColor(ContextCompat.getColor(mContext, R.color.text_primary));
				} else if (selected) {
					answerChoice.setBackgroundResource(R.drawable.btn_blank_text_completion_incorrect);
				}
			}

			// Content is set last, after all styling of the cell.
			answerContent.setContent(answerAsset, answerAsset.getRawContent());
		}
	}

	/**
	 * Works out the drag-and-drop grid height by inflating a header and an answer row off-screen
	 * and measuring them with each text. The row heights are saved for the inner GridAdapter.
	 */
	private void setupDragAndDropAnswers(@NonNull DragAndDropAnswerHolder holder) {
		// Measure the column header and answer rows to size the grid
		View columnHeaderView = mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_column_header, holder.gridRecyclerView, false);
		// These views are never attached; they exist only to be measured.
		View answerRowView = mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_answer_row, holder.gridRecyclerView, false);
		TextView columnHeader = columnHeaderView.findViewById(R.id.column_header);
		TextView answerView = answerRowView.findViewById(R.id.answer_view);

		// The same exact-width spec, taken from the answer row's layout width, is used for the
		// header and for every row, so text wraps as it will in the grid.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(answerRowView.getLayoutParams().width, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// The status icon is shown only in results mode. Toggling it before measuring makes the
		// measured heights include it when it will appear.
		answerRowView.findViewById(R.id.answer_status_view).setVisibility(hasSelectableAnswers() ? View.GONE : View.VISIBLE);

		// Grid padding and the header margins are added to the header height so the total covers
		// the whole grid column.
		int gridPadding = holder.gridRecyclerView.getPaddingTop() + holder.gridRecyclerView.getPaddingBottom();
		int headerTopMargin = ((ViewGroup.MarginLayoutParams) columnHeaderView.getLayoutParams()).topMargin;
		int headerBottomMargin = ((ViewGroup.MarginLayoutParams) columnHeaderView.getLayoutParams()).bottomMargin;

		// Measure with the longest column header
		columnHeader.setText(Collections.max(mFlashcardAsset.getColumnHeaders(), Comparator.comparing(String::length)));
		// The header with the most characters is measured as the tallest one. Collections.max
		// needs at least one column header.
		columnHeaderView.measure(widthMeasureSpec, heightMeasureSpec);
		// Key -1 stores the header height. ColumnHeaderHolder reads that key, and answer heights
		// are stored under their answer ids.
		holder.rowHolderHeights.put(-1, columnHeaderView.getMeasuredHeight());
		int headerHeight = gridPadding + (columnHeaderView.getMeasuredHeight() + headerTopMargin + headerBottomMargin);

		int rowTopMargin = ((ViewGroup.MarginLayoutParams) answerRowView.getLayoutParams()).topMargin;
		int rowBottomMargin = ((ViewGroup.MarginLayoutParams) answerRowView.getLayoutParams()).bottomMargin;
		int notSelectedAnswersHeight = 0;
		int selectedAnswersHeight = 0;

		for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
			setAnswerViewText(answerView, answerAsset);
			answerRowView.measure(widthMeasureSpec, heightMeasureSpec);
			// The stored heights leave out margins. The running totals below add the top and
			// bottom margins on top.
			holder.rowHolderHeights.put(answerAsset.getId(), answerRowView.getMeasuredHeight());
			int rowHeight = answerRowView.getMeasuredHeight() + rowTopMargin + rowBottomMargin;
			if (answerAsset.isSelected()) {
				selectedAnswersHeight += rowHeight;
			} else {
				notSelectedAnswersHeight += rowHeight;
			}
		}

		// In answering mode the unselected column must fit every answer, because GridAdapter puts
		// one empty slot there for each selected answer.
		if (hasSelectableAnswers()) {
			notSelectedAnswersHeight += selectedAnswersHeight;
		} else {
			for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
				// In results mode, selected rows' heights are added until the unselected total
				// reaches the selected total, mirroring the loop in GridAdapter.updateData. With
				// unselected 100 and two selected rows of 80, one row is added, giving 180.
				if (notSelectedAnswersHeight < selectedAnswersHeight && answerAsset.isSelected()) {
					notSelectedAnswersHeight += holder.rowHolderHeights.get(answerAsset.getId()) + rowTopMargin + rowBottomMargin;
				}
			}
		}

		// The grid holder's height is fixed to the header plus the taller column, so the grid does
		// not resize as answers move between columns.
		holder.gridHolder.getLayoutParams().height = headerHeight + notSelectedAnswersHeight;
		// Must run after the heights are stored, because GridAdapter.updateData and its holders
		// read rowHolderHeights.
		holder.updateData();
	}

	/**
	 * Restores a saved fraction into the two input fields, then lets the subclass hook draw the
	 * result state.
	 */
	private void setupFractionNumericEntryAnswer(@NonNull FractionNumericEntryAnswerHolder holder) {
		Debug.v();
		// When the holder's watcher is attached, each setText below runs afterTextChanged, which
		// rewrites the raw answer data from both fields and refreshes the submit button.
		if (mFlashcardAsset.getFlashcardState() != null) {
			AnswerNumericEntry userEntry = mFlashcardAsset.getFlashcardState().getRawAnswerDataAsNumericEntry();
			holder.userAnswerNumerator.setText(userEntry.getNumerator());
			holder.userAnswerDenominator.setText(userEntry.getDenominator());
		}
		renderFractionNumericEntryAnswer(holder);
	}

	/**
	 * Restores a saved numeric answer and shows the unit of the first answer.
	 */
	private void setupNumericEntryAnswer(@NonNull NumericEntryAnswerHolder holder) {
		Debug.v();
		if (mFlashcardAsset.getFlashcardState() != null) {
			AnswerNumericEntry userEntry = mFlashcardAsset.getFlashcardState().getRawAnswerDataAsNumericEntry();
			holder.userAnswer.setText(userEntry.getNumeric());
		}
		// The first answer holds the expected numeric entry and its unit. getAnswersItemCount
		// gives this row only when answers exist.
		AnswerNumericEntry answerAsNumericEntry = mFlashcardAsset.getAnswers().get(0).getAnswerAsNumericEntry();
		holder.userAnswerUnit.setText(answerAsNumericEntry.getUnit());
		renderNumericEntryAnswer(holder, answerAsNumericEntry);
	}

	private void setupHotSpotAnswer(@NonNull HotSpotHolder hotSpotHolder) {
		// The hotspot is looked up by the flashcard id. When none is found, the image is left as
		// it was.
		HotspotAsset hotspotAsset = AssetHelper.loadHotspot(mContext.getContentResolver(), mFlashcardAsset.getId());
		Debug.v("Hotspot: %s", hotspotAsset);
		if (hotspotAsset != null) {
			AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, hotspotAsset.getAttachmentId());
			Debug.v("attachmentAsset: %s", attachmentAsset);

			// The old request is cancelled and the drawable cleared first, so a reused holder does
			// not show the previous card's image or receive its late result.
			Picasso.get().cancelRequest(hotSpotHolder.hotspotImage);
			hotSpotHolder.hotspotImage.setImageDrawable(null);

			// Nothing loads when the attachment or its large image URL is missing, leaving the
			// image cleared.
			if (attachmentAsset != null && !TextUtils.isEmpty(attachmentAsset.getLargeContentUrl())) {
				String imagePath = Utils.getImagePathWithUrlAsDefault(mContext, attachmentAsset.getLargeContentUrl());
				Debug.v("Image path: %s", imagePath);

				// Screen width minus the horizontal padding
				int imageWidth = mContext.getResources().getDisplayMetrics().widthPixels
						- mContext.getResources().getDimensionPixelSize(R.dimen.global_padding) * 2;
				// The width is the screen width minus padding on both sides. A 1080 px screen with
				// 24 px padding gives 1032 px.
				Debug.v("Image width: %s", imageWidth);

				// A resize height of 0 lets the image library keep the aspect ratio while scaling
				// to imageWidth.
				Picasso.get().load(imagePath).resize(imageWidth, 0).into(hotSpotHolder.hotspotImage, new Callback() {
					@Override
					public void onSuccess() {
						Debug.v();
						// The callback can fire after the bind, so the context is checked before
						// the holder is touched.
						if (mContext != null) {
							hotSpotHolder.hotspotImage.setContentDescription("Attachment id: " + hotspotAsset.getAttachmentId());
							// The hook runs only after a successful load, so it can rely on the
							// drawable being in place and scaled to imageWidth.
							setupHotspotImageView(hotSpotHolder, hotspotAsset, imageWidth);
						}
					}

					@Override
					public void onError(Exception e) {
						Debug.v();
					}
				});
			}
		}
	}

	/**
	 * Adapter position of the question row. updateFlashcardStats uses it to find the holder.
	 */
	public abstract int getQuestionIndex();
	/**
	 * Number of adapter rows before the first answer row. Every answer index is computed as
	 * position minus this value.
	 */
	abstract int getAnswersItemOffset();

	/**
	 * No refresh is sent; the new category shows on the next bind of the question row or embed.
	 */
	public void updateCategory(@NonNull CategoryAsset categoryAsset) {
		mCategoryAsset = categoryAsset;
	}

	/**
	 * Overrides must call this so the scenario box is still set for the current flashcard and
	 * category.
	 */
	@CallSuper
	void renderQuestion(@NonNull QuestionHolder holder) {
		Debug.v();
		holder.scenarioBoxView.setScenarioBox(mFlashcardAsset.getScenarioBox(), mCategoryAsset, mFlashcardAsset);
	}

	/**
	 * True while the user can answer, false when results are shown. Holder constructors call it as
	 * well, so it must already be valid when holders are created.
	 */
	abstract boolean hasSelectableAnswers();
	/**
	 * Called after every change to the user's answer so a subclass can enable or disable its
	 * submit control.
	 */
	void updateSubmitButtonState() {}

	/**
	 * Empty hooks for subclasses: the base class does the shared binding and these draw the state
	 * for answering or results.
	 */
	void renderMultipleChoiceAnswers(@NonNull MultipleChoiceAnswerHolder holder, @NonNull AnswerAsset answerAsset, int position, int offset) {}

	void setupHotspotImageView(@NonNull HotSpotHolder hotSpotHolder, @NonNull HotspotAsset hotspotAsset, int width) {}

	void renderFractionNumericEntryAnswer(@NonNull FractionNumericEntryAnswerHolder holder) {}

	void renderNumericEntryAnswer(@NonNull NumericEntryAnswerHolder holder, AnswerNumericEntry answerAsNumericEntry) {}

	void renderOrderedResponseAnswers(@NonNull ImageView answerStatusView, int position, int offset) {}

	/**
	 * The bucket listener moves the answer between the grid columns. Rows respond to taps only if
	 * the override attaches it.
	 */
	void renderDragAndDropAnswerRow(@NonNull View answerHolder, @NonNull ImageView answerStatusView, @NonNull AnswerAsset answerAsset, @NonNull View.OnClickListener bucketClickListener) {}

	/**
	 * answerAsset is null for an empty bowtie slot. bDisplayUsersAnswer tells whether the user's
	 * answer or the correct answer is shown.
	 */
	void renderBowtieAnswerRow(@NonNull View answerHolder, @NonNull ImageView answerStatusView, @Nullable AnswerAsset answerAsset, @NonNull View.OnClickListener bucketClickListener, boolean bDisplayUsersAnswer) {}

	/**
	 * index is the option index within the answer's matrix selections, which setupCheckboxHolder
	 * computes.
	 */
	void renderMatrixGridTableOption(@NonNull MatrixGridAnswerTableHolder.MatrixGridAnswerTableAdapter.CheckboxHolder holder, AnswerAsset answerAsset, int index) {}

	/**
	 * Must refill choices (the column data) from answerAssets. ColumnAdapter treats the first
	 * requiredSelectedAnswers entries as slots, with null meaning empty, then the header, then the
	 * options.
	 */
	void updateBowtieColumnData(@NonNull ArrayList<AnswerAsset> choices, @NonNull ArrayList<AnswerAsset> answerAssets,
                                int requiredSelectedAnswers, boolean bDisplayUsersAnswer) {}

	/**
	 * Only audio and video attachments get a row. Other content types are skipped.
	 */
	private void renderAttachments(@NonNull ViewGroup attachmentHolder) {
		Debug.v();
		// The container is cleared and hidden first, because reused holders still hold the
		// previous card's rows.
		attachmentHolder.setVisibility(View.GONE);
		attachmentHolder.removeAllViews();

		// A product variable can turn off all attachment rows. Its default is false.
		boolean disableAttachments = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.flashcards_disable_attachment_ids), false);
		Debug.v("disableAttachments: %s", disableAttachments);

		if (!disableAttachments) {
			final ArrayList<AttachmentAsset> attachments = mFlashcardAsset.getAttachments();
			for (final AttachmentAsset attachmentAsset : attachments) {
				String mediaType = attachmentAsset.getContentContentType();
				// Zero means the type is neither audio nor video, and the check below skips such
				// attachments.
				int playIcon = 0;
				int description = 0;

				if (MediaHelper.isMediaTypeAudio(mediaType)) {
					playIcon = R.drawable.icon_play;
					description = R.string.listen_to_audio_clip;
				} else if (MediaHelper.isMediaTypeVideo(mediaType)) {
					playIcon = R.drawable.icon_play_video;
					description = R.string.watch_video_clip;
				}

				if (playIcon != 0) {
					View attachmentView = mLayoutInflater.inflate(R.layout.attachment, attachmentHolder, false);
					attachmentHolder.addView(attachmentView);

					// On attachment item clicked listener.
					attachmentView.findViewById(R.id.attachment_clickable).setOnClickListener(view -> {
                        // Playback starts only for attachments with a URL. Tapping one without a
                        // URL does nothing.
                        if (attachmentAsset.getUrl() != null) {
                            MediaHelper.startMediaAttachments(mContext, attachmentAsset, null);
                        }
                    });

					// Each thumbnail view is newly inflated, but cancelling and clearing it keeps
					// the image library's request tracking consistent for this view.
					ImageView attachmentThumb = attachmentView.findViewById(R.id.attachment_thumb);

					// Cancel the request before setting the drawable to null
					Picasso.get().cancelRequest(attachmentThumb);
					// Clear the drawable
					attachmentThumb.setImageDrawable(null);

					// Download thumbnail for audio/video file
					String attachmentThumbPath = Utils.getImagePreviewUrl(mContext, attachmentAsset, 1);
					// An empty preview path leaves the cleared thumbnail in place.
					if (!TextUtils.isEmpty(attachmentThumbPath)) {
						Picasso.get().load(attachmentThumbPath).into(attachmentThumb);
					}

					ImageView attachmentPlay = attachmentView.findViewById(R.id.attachment_play);
					TextView attachmentDescription = attachmentView.findViewById(R.id.attachment_description);
					attachmentPlay.setImageResource(playIcon);
					attachmentDescription.setText(mContext.getString(description));
				}
			}
		}

		// Shown only when at least one audio or video row was added.
		if (attachmentHolder.getChildCount() > 0) {
            attachmentHolder.setVisibility(View.VISIBLE);
        }
	}

    /**
     * The context must be a FragmentActivity. Each question row's holder has an id of its own, so
     * that the topic goes into this row and the question rows of the other pages keep theirs.
     */
    private void renderEmbedBeforeQuestionContent(@NonNull ViewGroup embedBeforeHolder) {
		// Replaces any fragment in this holder's container with a topic fragment for the first
		// matching association, or leaves the container hidden.
		Debug.v();

		// Clear former embedded question fragments
		FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
		// The container carries the id generated in QuestionHolder, so this finds only the
		// fragment that belongs to this row.
		Fragment fragment = fragmentManager.findFragmentById(embedBeforeHolder.getId());
		if (fragment != null) {
			// commitNow removes the fragment right away, so the add below does not run into a
			// pending removal.
			fragmentManager.beginTransaction().remove(fragment).commitNow();
		}

		embedBeforeHolder.setVisibility(View.GONE);
		embedBeforeHolder.removeAllViews();

		// Look for topic content
		ArrayList<AssetAssociable> assetAssociables = mFlashcardAsset.getAssetAssociables();
		// An association matches when its context is "question" and its display type is
		// "embed_before", ignoring case, and it is a TopicAsset. Only the first match is used.
		for (AssetAssociable assetAssociable : assetAssociables) {
			if ("question".equalsIgnoreCase(assetAssociable.getAssetAssociationAssetAContext())) {
				if ("embed_before".equalsIgnoreCase(assetAssociable.getAssetAssociationDisplayType())) {
					if (assetAssociable instanceof TopicAsset topicAsset) {
						NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
						navigationItemAsset.setNavigationDestination("topic");
						// The topic is passed in the bundle under the key the topic fragment
						// reads, along with the flags set below.
						navigationItemAsset.getExtraBundle().putParcelable("key_extra_bundle_asset", topicAsset);

						Bundle extras = navigationItemAsset.getExtraBundle();
						extras.putBoolean("key_embedded", true);
						extras.putParcelable("key_source_asset", mFlashcardAsset);
						extras.putParcelable("key_source_category", mCategoryAsset);

						// Create topic content fragment and add to holder
						fragment = FragmentFactory.getFragment(mContext, navigationItemAsset);
						// The factory may return null, in which case the container stays hidden.
						if (fragment != null) {
							fragmentManager.beginTransaction().add(embedBeforeHolder.getId(), fragment).commitNow();
							embedBeforeHolder.setVisibility(View.VISIBLE);
						}

						// The loop stops after the first matching topic, whether or not a fragment
						// was created.
						break;
					}
				}
			}
		}
	}

	/**
	 * Shows the exhibit button when the flashcard has exhibit topics. The method only ever makes
	 * it visible, so its hidden state comes from the layout.
	 */
	private void renderExhibitButton(@NonNull Button button) {
		Debug.v();
		ArrayList<TopicAsset> exhibits = mFlashcardAsset.getExhibitTopics();
		Debug.v("exhibits: %s", exhibits);

		// The text is set even when the button stays hidden.
		button.setText(mFlashcardAsset.getExhibitButtonText());
		if (exhibits != null && exhibits.size() > 0) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(view -> showExhibit(exhibits));
		}
	}

    /**
     * Opens the exhibit through FragmentFactory, passing the flashcard id as the resource id and
     * the topic list. This requires an activity context.
     */
    private void showExhibit(ArrayList<TopicAsset> exhibits) {
        Debug.v();

        NavigationItemAsset exhibitItem = new NavigationItemAsset();
        exhibitItem.setNavigationDestination("internal_exhibit");
        exhibitItem.setResourceId(mFlashcardAsset.getId());

        FragmentFactory.setFragment((FragmentActivity) mContext, exhibitItem, exhibits);
    }

	/**
	 * Converts the answer HTML to styled text using legacy mode. The raw string is trimmed before
	 * parsing and the result is trimmed again, because HTML block tags can leave line breaks
	 * around the text.
	 */
	private void setAnswerViewText(@NonNull TextView answerView, @NonNull AnswerAsset answerAsset) {
		Spanned spanned = Html.fromHtml(answerAsset.getRawContent().trim(), Html.FROM_HTML_MODE_LEGACY);
		answerView.setText(Utils.trim(spanned));
	}

	/**
	 * Replaces the flashcard and decides whether several answers can be chosen, based on the
	 * question type. The question row shows the select-all label from this flag.
	 */
	public void updateFlashcard(@NonNull FlashcardAsset flashcardAsset) {
		mFlashcardAsset = flashcardAsset;
		Debug.v("answers: %d", mFlashcardAsset.getAnswers().size());

		switch (mFlashcardAsset.getQuestionType()) {
			// Mutable choices
			case "SATA", "Single Correct SATA" -> {
                mIsSata = true;
            }
			// Multiple Choice allows several selections only when the flashcard has more than one
			// correct answer.
			case "Multiple Choice" -> {
				// Multiple choice content may have multiple correct answers, in which case
				// SATA should be used.
				mIsSata = Utils.hasMultipleCorrectAnswers(mFlashcardAsset);
			}
			// One time choice
			case "Ordered Response", "Drag and Drop", "Bowtie" -> {
                // These types need exactly one arrangement, so multi-selection is off.
                mIsSata = false;
            }
			// Custom choice logic
			case "Hotspot", "Cloze / Dropdown", "Highlight", "Fractional Numeric Entry", "Matrix Grid",
					"Blank Text Completion", "Numeric Entry" -> {
                // These types handle their own input, so the select-all label is hidden.
                mIsSata = false;
            }
			// Unknown types use the same rule as Multiple Choice.
			default -> {
				// Check for multiple correct answers for unknown question types
				mIsSata = Utils.hasMultipleCorrectAnswers(mFlashcardAsset);
			}
		}

		// A full refresh is needed because a new question type can change the item count and the
		// holder classes.
		notifyDataSetChanged();
	}

	/**
	 * Stores new stats and updates the question row in place if it is on screen. If it is not, the
	 * stored metadata is used when the row is next bound.
	 */
	public void updateFlashcardStats(@NonNull RecyclerView recyclerView, @NonNull FlashcardMetaDataAsset flashcardMetaDataAsset) {
		Debug.v();
		mFlashcardMetaDataAsset = flashcardMetaDataAsset;
		// Returns null when the question row is not laid out. The overload below then does
		// nothing.
		RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(getQuestionIndex());
		updateFlashcardStats(holder);
	}

	/**
	 * Any holder other than a QuestionHolder, including null, is ignored.
	 */
	private void updateFlashcardStats(RecyclerView.ViewHolder holder) {
		Debug.v();
		if (holder instanceof QuestionHolder questionHolder) {
			questionHolder.questionInfoView.setData(mFlashcardMetaDataAsset, mIndex, mSize);
		}
	}

	static class QuestionHolder extends RecyclerView.ViewHolder {
		/**
		 * Height the row had when last recycled. It stays 0 until then.
		 */
		int holderHeight;
		QuestionInfoView questionInfoView;
		View questionContainer;
		ViewGroup attachmentHolder;
		ViewGroup embedBeforeHolder;
		ContentSmartView question;
		Button exhibitButton;
		View selectAllThatApply;
		AssetAssociationFlexboxLayout associationsHolderView;
		ScenarioBoxView scenarioBoxView;
		TextView highlight_answer_legend;

		QuestionHolder(View itemView) {
			super(itemView);
			questionInfoView = itemView.findViewById(R.id.question_info_view);
			questionContainer = itemView.findViewById(R.id.question_container);
			attachmentHolder = itemView.findViewById(R.id.attachments_holder);
			embedBeforeHolder = itemView.findViewById(R.id.embed_before_holder);
			// generateViewId replaces the layout id, so the container must be reached through this
			// field, not through R.id.embed_before_holder.
			embedBeforeHolder.setId(View.generateViewId());
			question = itemView.findViewById(R.id.question);
			exhibitButton = itemView.findViewById(R.id.btn_exhibit);
			selectAllThatApply = itemView.findViewById(R.id.select_all_that_apply);
			associationsHolderView = itemView.findViewById(R.id.associations_holder);
			scenarioBoxView = itemView.findViewById(R.id.scenario_box);
			highlight_answer_legend = itemView.findViewById(R.id.highlight_answer_legend);
		}
	}

	/**
	 * Inner class, so it reads the adapter's current flashcard and calls its hooks. The same
	 * watcher listens to both fraction fields.
	 */
	class FractionNumericEntryAnswerHolder extends RecyclerView.ViewHolder implements TextWatcher {
		View userAnswerHolder;
		TextView userAnswerLabel;
		ImageView userAnswerStatus;
		EditText userAnswerNumerator;
		EditText userAnswerDenominator;
		View correctAnswerHolder;
		TextView correctAnswerLabel;
		ImageView correctAnswerStatus;
		EditText correctAnswerNumerator;
		EditText correctAnswerDenominator;

		FractionNumericEntryAnswerHolder(View itemView) {
			super(itemView);
			correctAnswerHolder = itemView.findViewById(R.id.correct_answer);
			correctAnswerLabel = correctAnswerHolder.findViewById(R.id.answer_label);
			correctAnswerStatus = correctAnswerHolder.findViewById(R.id.icon_status);
			correctAnswerNumerator = correctAnswerHolder.findViewById(R.id.numerator);
			// The correct-answer fields are display only and are never edited.
			correctAnswerNumerator.setEnabled(false);
			correctAnswerDenominator = correctAnswerHolder.findViewById(R.id.denominator);
			correctAnswerDenominator.setEnabled(false);

			userAnswerHolder = itemView.findViewById(R.id.user_answer);
			userAnswerLabel = userAnswerHolder.findViewById(R.id.answer_label);
			userAnswerStatus = userAnswerHolder.findViewById(R.id.icon_status);
			userAnswerNumerator = userAnswerHolder.findViewById(R.id.numerator);
			userAnswerDenominator = userAnswerHolder.findViewById(R.id.denominator);

			// Add listeners when answers can be entered
			if (hasSelectableAnswers()) {
				// Watchers are added only in answering mode, so in results mode restoring text
				// does not rewrite the answer.
				userAnswerNumerator.addTextChangedListener(this);
				userAnswerDenominator.addTextChangedListener(this);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) /* Not needed, but required */ {
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) /* Not needed, but required */ {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Rebuilds the raw answer from both fields whenever either one changes.
			Debug.v(editable);
			String rawAnswer = "";
			// The empty check covers only the field that changed. The other field's value is still
			// read and checked by hasValidFractionalEntryData.
			if (!TextUtils.isEmpty(editable.toString())) {
				AnswerNumericEntry answerAsNumericEntry = new AnswerNumericEntry();
				String numerator = userAnswerNumerator.getText().toString();
				String denominator = userAnswerDenominator.getText().toString();
				answerAsNumericEntry.setNumerator(numerator);
				answerAsNumericEntry.setDenominator(denominator);

				// Only set raw answer data when something has been entered
				if (answerAsNumericEntry.hasValidFractionalEntryData()) {
					// An invalid or partial fraction leaves rawAnswer empty, which clears any
					// earlier answer.
					rawAnswer = answerAsNumericEntry.toString();
				}
			}

			Debug.v("Raw answer: %s", rawAnswer);
			// Without a flashcard state the typed value is not saved, but the submit button is
			// still updated.
			if (mFlashcardAsset.getFlashcardState() != null) {
				mFlashcardAsset.getFlashcardState().setRawAnswerData(rawAnswer);
			}

			// Update state as numerator and denominator have changed
			updateSubmitButtonState();
		}
	}

	private class BlankTextCompletionAnswerHolder extends RecyclerView.ViewHolder {
		TextView rowDescription;
		LinearLayout answerChoiceHolder;

		/**
		 * The holder is built for a fixed column count and keeps that many cells for as long as it
		 * lives.
		 */
		BlankTextCompletionAnswerHolder(View itemView, int columns) {
			super(itemView);
			rowDescription = itemView.findViewById(R.id.row_description);
			answerChoiceHolder = itemView.findViewById(R.id.answer_choice_holder);

			// Inflate custom layout views and place them in the holder. We don't want to do this
			// everytime the row is rebound so we'll do this here and just toggle views for each
			// column.
			for (int i = 0; i < columns; i++) {
				// Cells are inflated once here. setupBlankTextCompletionAnswers then reaches them
				// by child index, one per column.
				answerChoiceHolder.addView(mLayoutInflater.inflate(R.layout.flashcard_blank_text_completion_answer, answerChoiceHolder, false));
			}
		}
	}

	class FlashcardFooterHolder extends RecyclerView.ViewHolder {
		final Button viewAllComments;

		FlashcardFooterHolder(@NonNull View itemView) {
			super(itemView);
			viewAllComments = itemView.findViewById(R.id.view_all_comments);
		}

		/**
		 * Shows a button to expand the discussion to all comments, when the discussion is expanded
		 * but only some comments are visible.
		 */
		void bind(DiscussionViewModel.DiscussionData data) {
			// A null discussion leaves the footer as it is.
			if (data == null) {
				return;
			}

			final int totalComments = data.discussionAssets.size();

			// The button is hidden while the discussion is collapsed or once every comment is
			// visible.
			if (!data.isExpanded || data.numVisibleComments >= totalComments) {
				viewAllComments.setVisibility(View.GONE);
				return;
			}

			// The text shows the total count, for example "View all 10 comments".
			viewAllComments.setText(mContext.getString(R.string.view_all_x_comments, totalComments));
			viewAllComments.setVisibility(View.VISIBLE);
			viewAllComments.setOnClickListener(v -> {
				// With 10 comments and 3 visible, 7 rows are reported as inserted at the footer's
				// position, which pushes the footer down to its old position plus 7.
				int itemCountDiff = totalComments - data.numVisibleComments;
				// The visible count is updated before notifying, so the adapter's item count
				// already includes the new rows.
				data.numVisibleComments = totalComments;
				final int adapterPosition = getBindingAdapterPosition();
				notifyItemRangeInserted(adapterPosition, itemCountDiff);

				// Notify the footer because it's interaction affects its layout
				notifyItemChanged(adapterPosition + itemCountDiff);

				// The event carries the flashcard's properties.
				Analytics.getInstance().trackEvent(R.string.event_viewed_all_comments, Utils.getFlashcardEventProperties(mContext, mFlashcardAsset));
			});
		}
	}

	/**
	 * Tracks which page is snapped in a paged horizontal list. It logs swipe direction and keeps
	 * bowtie tabs in step.
	 */
	class AnswerHorizontalScrollListener extends RecyclerView.OnScrollListener {
		private final PagerSnapHelper mPagerSnapHelper;
		private final TabLayout mTabLayout;
		/**
		 * Last snapped position. It starts at 0, so the first snap to page 1 counts as a left
		 * swipe.
		 */
		private int mSnapPosition = 0;

		// tabLayout will only be used by bowties
		AnswerHorizontalScrollListener(@NonNull PagerSnapHelper pagerSnapHelper, @Nullable TabLayout tabLayout) {
			mPagerSnapHelper = pagerSnapHelper;
			mTabLayout = tabLayout;
		}

		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager == null) {
				return;
			}

			// Returns null while nothing is settled under the snap helper, so no event fires then.
			View snapView = mPagerSnapHelper.findSnapView(layoutManager);
			if (snapView == null) {
				return;
			}

			int position = recyclerView.getLayoutManager().getPosition(snapView);

			if (mTabLayout != null) {
				// Update tabs
				TabLayout.Tab tab = mTabLayout.getTabAt(position);
				// The tab is selected only when the snapped page changes, so repeated scroll
				// callbacks do not re-select it.
				if (tab != null && position != mSnapPosition) {
					tab.select();
				}
			}

			// Compare with the previous snap position to figure out the swipe direction
			if (position > mSnapPosition) {
				// A higher position means the content moved left. Each change of snapped page logs
				// one event, because mSnapPosition is updated right after.
				Analytics.getInstance().trackEvent(R.string.event_swiped_left, mAnalyticsProperties);
			} else if (position < mSnapPosition) {
				Analytics.getInstance().trackEvent(R.string.event_swiped_right, mAnalyticsProperties);
			}
			mSnapPosition = position;
		}
	}

	static class HotSpotHolder extends RecyclerView.ViewHolder {
		ImageView hotspotImage;
		ImageView hotspotTarget;
		ImageView hotspotTargetCorrect;

		HotSpotHolder(View itemView) {
			super(itemView);
			hotspotImage = itemView.findViewById(R.id.hotspot_image);
			hotspotTarget = itemView.findViewById(R.id.hotspot_target);
			hotspotTargetCorrect = itemView.findViewById(R.id.hotspot_target_correct);
		}
	}

	/**
	 * Hosts a two-column, paged drag-and-drop grid. Tapping an answer moves it between the
	 * unselected and selected columns.
	 */
	class DragAndDropAnswerHolder extends RecyclerView.ViewHolder {
		RecyclerView gridRecyclerView;
		private final View gridHolder;
		private final GridAdapter gridAdapter;
		/**
		 * Filled by setupDragAndDropAnswers: key -1 holds the header height, and each answer id
		 * holds its row height without margins.
		 */
		private final SparseIntArray rowHolderHeights = new SparseIntArray();

		DragAndDropAnswerHolder(View itemView) {
			super(itemView);
			gridHolder = itemView.findViewById(R.id.grid_holder);
			gridRecyclerView = itemView.findViewById(R.id.grid_recycler_view);
			// The grid adapter and its scroll listener are created once for the holder's life.
			// Each bind only rebuilds the adapter's data.
			gridAdapter = new GridAdapter();
			gridRecyclerView.setAdapter(gridAdapter);
			// Snaps one column into view at a time. The scroll listener gets no tab layout, so it
			// only logs swipe events.
			PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
			pagerSnapHelper.attachToRecyclerView(gridRecyclerView);
			gridRecyclerView.addOnScrollListener(new AnswerHorizontalScrollListener(pagerSnapHelper, null));
		}

		private void updateData() {
			gridAdapter.updateData();
		}

		/**
		 * Flattens both columns into one list: a String is a column header, an AnswerAsset is an
		 * answer row, and null is an empty spacer.
		 */
		class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
			private static final int VIEW_TYPE_COLUMN_HEADER = 0;
			private static final int VIEW_TYPE_ANSWER = 1;
			private static final int VIEW_TYPE_EMPTY = 2;
			/**
			 * Rebuilt by updateData. Positions in this list are the grid's adapter positions.
			 */
			private final ArrayList<Object> allData = new ArrayList<>();
			/**
			 * Number of null spacers after the unselected answers. The click listener and
			 * EmptyHolder use it to map positions.
			 */
			private int numEmptySpaces;

			/**
			 * Returns null for headers and spacers, so a click on a moved row finds no answer.
			 */
			private AnswerAsset getAnswerAtPosition(int position) {
				Object item = allData.get(position);
				return item instanceof AnswerAsset ? (AnswerAsset) item : null;
			}

			/**
			 * Uses equals to find the answer's current position after updateData.
			 */
			private int getAnswerPosition(@NonNull AnswerAsset answerAsset) {
				return allData.indexOf(answerAsset);
			}

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				RecyclerView.ViewHolder holder;

				switch (viewType) {
					case VIEW_TYPE_COLUMN_HEADER -> holder = new ColumnHeaderHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_column_header, parent, false));
					case VIEW_TYPE_ANSWER -> holder = new AnswerRowHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_answer_row, parent, false));
					default -> holder = new EmptyHolder(mLayoutInflater.inflate(R.layout.flashcard_drag_and_drop_empty_row, parent, false));
				}

				return holder;
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				((ViewHolderBinder) holder).bind();
			}

			@Override
			public int getItemCount() {
				return allData.size();
			}

			/**
			 * The view type comes from the item's runtime class, so null spacers get the empty
			 * type.
			 */
			@Override
			public int getItemViewType(int position) {
				Object item = allData.get(position);
				if (item instanceof AnswerAsset) {
					return VIEW_TYPE_ANSWER;
				} else if (item instanceof String) {
					return VIEW_TYPE_COLUMN_HEADER;
				} else {
					return VIEW_TYPE_EMPTY;
				}
			}

			/**
			 * Builds header 0, the unselected answers, the spacers, header 1, then the selected
			 * answers. With A and C selected and B not, answering mode gives h0, B, null, null,
			 * h1, A, C.
			 */
			private void updateData() {
				ArrayList<AnswerAsset> notSelectedAnswers = new ArrayList<>();
				ArrayList<AnswerAsset> selectedAnswers = new ArrayList<>();
				int notSelectedAnswersHeight = 0;
				int selectedAnswersHeight = 0;
				// Reset on each rebuild. The click listener saves the old value before calling
				// this.
				numEmptySpaces = 0;

				allData.clear();

				for (AnswerAsset answerAsset : mFlashcardAsset.getAnswers()) {
					if (answerAsset.isSelected()) {
						selectedAnswers.add(answerAsset);
						selectedAnswersHeight += rowHolderHeights.get(answerAsset.getId());
					} else {
						notSelectedAnswers.add(answerAsset);
						notSelectedAnswersHeight += rowHolderHeights.get(answerAsset.getId());
					}
				}

				// In results mode spacers are added until the unselected column is at least as
				// tall as the selected one. With B 50 and A and C 40 each, one spacer is added,
				// giving 90 against 80.
				if (!hasSelectableAnswers()) {
					// Match results/not results heights
					while (notSelectedAnswersHeight < selectedAnswersHeight) {
						// Spacer i takes the height of selected answer i, as EmptyHolder.bind does
						// when it is drawn.
						int height = rowHolderHeights.get(selectedAnswers.get(numEmptySpaces).getId());
						numEmptySpaces++;
						notSelectedAnswersHeight += height;
					}
				} else {
					// In answering mode there is one spacer per selected answer, so the first
					// column keeps room for every answer.
					numEmptySpaces = selectedAnswers.size();
				}

				// The first column header. There must be at least two column headers.
				allData.add(mFlashcardAsset.getColumnHeaders().get(0));
				allData.addAll(notSelectedAnswers);
				allData.addAll(Arrays.asList(new Object[numEmptySpaces])); // Empty spaces to get same height
				allData.add(mFlashcardAsset.getColumnHeaders().get(1));
				allData.addAll(selectedAnswers);

				// To account for height of divider
				if (hasSelectableAnswers() && numEmptySpaces == 0) {
					// With no spacers in answering mode, a trailing null is added. EmptyHolder
					// draws it as the divider filler because it is the last item.
					allData.add(null);
				}
			}

			private class ColumnHeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
				TextView columnHeader;

				ColumnHeaderHolder(View itemView) {
					super(itemView);
					columnHeader = itemView.findViewById(R.id.column_header);
				}

				@Override
				public void bind() {
					// The header text comes straight from the list item at this position.
					String text = (String) allData.get(getBindingAdapterPosition());
					columnHeader.setText(text);
					// Uses the measured header height under key -1 and keeps the current height if
					// none was stored.
					itemView.getLayoutParams().height = rowHolderHeights.get(-1, itemView.getLayoutParams().height);
				}
			}

			class AnswerRowHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
				ImageView answerStatusView;
				TextView answerView;

				AnswerRowHolder(View itemView) {
					super(itemView);
					answerStatusView = itemView.findViewById(R.id.answer_status_view);
					answerView = itemView.findViewById(R.id.answer_view);
				}

				@Override
				public void bind() {
					// The item at this position is always an AnswerAsset, because getItemViewType
					// gives this holder only to answers.
					AnswerAsset answerAsset = (AnswerAsset) allData.get(getBindingAdapterPosition());
					setAnswerViewText(answerView, answerAsset);
					itemView.setSelected(answerAsset.isSelected());

					// The listener toggles the answer's column, rebuilds the list, and describes
					// the move to the grid with remove and insert calls so rows animate.
					renderDragAndDropAnswerRow(itemView, answerStatusView, answerAsset, v -> {
						// The position and spacer count are saved before updateData changes them.
						final int startPosition = getBindingAdapterPosition();
						final int startNumEmptySpaces = numEmptySpaces;
						AnswerAsset clickedAnswer = getAnswerAtPosition(startPosition);

						if (clickedAnswer != null) {
							// A copy of the shared analytics map gets the answer id, so the
							// adapter-wide map is left unchanged.
							HashMap<String, String> analyticsProperties = new HashMap<>(mAnalyticsProperties);
							analyticsProperties.put(mContext.getString(R.string.property_answer_id), String.valueOf(clickedAnswer.getId()));

							// The selection flips in place on the shared AnswerAsset, then the
							// list is rebuilt from all answers.
							clickedAnswer.setSelected(!clickedAnswer.isSelected());
							updateData();
							updateSubmitButtonState();

							// The on-screen start point is read before any notify call moves the
							// row.
							int[] startPoint = new int[2];
							itemView.getLocationOnScreen(startPoint);
							int endPosition = getAnswerPosition(clickedAnswer);
							// The tapped row leaves its old position in both cases.
							notifyItemRemoved(startPosition);

							if (clickedAnswer.isSelected()) {
								// Selecting adds one spacer in the first column. For h0, B, C, h1,
								// selecting B gives end position 4 and one spacer, so a spacer is
								// inserted at 2 and B at 4.
								notifyItemInserted(endPosition - numEmptySpaces - 1); // Subtract empty spaces and 1 for column header
								Analytics.getInstance().trackEvent(R.string.event_selected_answer, analyticsProperties);
							} else {
								// Subtract the number of empty spaces from before the list was
								// updated. Subtract by one to account for the column header.
								notifyItemRemoved(startPosition - startNumEmptySpaces - 1);
								// Deselecting removes one spacer. For h0, C, null, h1, B with B
								// tapped at 4, position 4 is removed, then the spacer at 2, then B
								// is inserted at 1.
								Analytics.getInstance().trackEvent(R.string.event_deselected_answer, analyticsProperties);
							}

							// The moved answer appears at its new position in the rebuilt list.
							notifyItemInserted(endPosition);

							// Move to new location
							itemView.post(() -> {
								// Posted so the lookup runs after the grid lays out the new
								// position. If the row is off screen, no animation runs.
								RecyclerView.ViewHolder endHolder = gridRecyclerView.findViewHolderForAdapterPosition(endPosition);
								if (endHolder == null) {
									return;
								}
								int[] endPoint = new int[2];
								endHolder.itemView.getLocationOnScreen(endPoint);

								// The new row starts at the old row's screen spot, offset by the
								// difference between the two points, and slides back to zero
								// translation.
								endHolder.itemView.setTranslationX(startPoint[0] - endPoint[0]);
								endHolder.itemView.setTranslationY(startPoint[1] - endPoint[1]);
								endHolder.itemView.setAlpha(1f);

								// Animate to translation of 0 to show animation
								endHolder.itemView.animate()
										.setDuration(mContext.getResources().getInteger(R.integer.animation_duration))
										.translationX(0)
										.translationY(0)
										.start();
							});
						}
					});
				}
			}

			private class EmptyHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
				EmptyHolder(View itemView) {
					super(itemView);
				}

				@Override
				public void bind() {
					// A spacer either takes the height of a selected answer or, when it is the
					// last item, acts as the divider filler.
					int position = getBindingAdapterPosition();

					// The last position is the divider filler
					if (position == allData.size() - 1) {
						// The last item is a null only when the trailing filler was added, so only
						// that case gets the filler background.
						itemView.setBackgroundResource(R.drawable.bg_drag_and_drop_empty);
						return;
					}

					// Need to add one as we're setting height of next answer position
					position = position + numEmptySpaces + 1;

					// Spacer i is at index 1 + unselected + i, and adding spacers + 1 gives
					// selected answer i. With one unselected answer and two spacers, index 2 maps
					// to index 5.
					BaseAsset asset = getAnswerAtPosition(position);
					if (asset != null) {
						// Keeps the current height when no answer sits at the mapped position or
						// no height was stored for it.
						itemView.getLayoutParams().height = rowHolderHeights.get(asset.getId(), itemView.getLayoutParams().height);
					}

					// Empty spaces other than the last one have no background
					itemView.setBackgroundResource(0);
				}
			}
		}
	}

	/**
	 * Single-field version of the fraction holder: one number plus a unit label, and its watcher
	 * saves the typed value into the flashcard state.
	 */
	class NumericEntryAnswerHolder extends RecyclerView.ViewHolder implements TextWatcher {
		View userAnswerHolder;
		TextView userAnswerLabel;
		ImageView userAnswerStatus;
		EditText userAnswer;
		TextView userAnswerUnit;
		View correctAnswerHolder;
		TextView correctAnswerLabel;
		ImageView correctAnswerStatus;
		EditText correctAnswer;
		TextView correctAnswerUnit;

		NumericEntryAnswerHolder(View itemView) {
			super(itemView);
			correctAnswerHolder = itemView.findViewById(R.id.correct_answer);
			correctAnswerLabel = correctAnswerHolder.findViewById(R.id.answer_label);
			correctAnswerStatus = correctAnswerHolder.findViewById(R.id.icon_status);
			correctAnswer = correctAnswerHolder.findViewById(R.id.numeric);
			// The correct-answer field is display only.
			correctAnswer.setEnabled(false);
			correctAnswerUnit = correctAnswerHolder.findViewById(R.id.unit);

			userAnswerHolder = itemView.findViewById(R.id.user_answer);
			userAnswerLabel = userAnswerHolder.findViewById(R.id.answer_label);
			userAnswerStatus = userAnswerHolder.findViewById(R.id.icon_status);
			userAnswer = userAnswerHolder.findViewById(R.id.numeric);
			userAnswerUnit = userAnswerHolder.findViewById(R.id.unit);

			// Add listeners when answers can be entered
			if (hasSelectableAnswers()) {
                // The watcher is added only when answers can be entered, so results mode never
                // writes answer data.
                userAnswer.addTextChangedListener(this);
            }
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) /* Not needed, but required */ {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) /* Not needed, but required */ {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			Debug.v(editable);
			String rawAnswer = "";
			// Only this holder's one field is watched, so the edited text is the whole answer.
			String numeric = editable.toString();
			if (!TextUtils.isEmpty(numeric)) {
				AnswerNumericEntry answerAsNumericEntry = new AnswerNumericEntry();
				answerAsNumericEntry.setNumeric(numeric);

				// Only set raw answer data when something has been entered
				if (answerAsNumericEntry.hasValidNumericEntryData()) {
					// An invalid number leaves rawAnswer empty, which clears a saved answer.
					rawAnswer = answerAsNumericEntry.toString();
				}
			}

			Debug.v("Raw answer: %s", rawAnswer);
			// Without a flashcard state nothing is saved, but the submit button still updates.
			if (mFlashcardAsset.getFlashcardState() != null) {
				mFlashcardAsset.getFlashcardState().setRawAnswerData(rawAnswer);
			}

			// Update state as answer has changed
			updateSubmitButtonState();
		}
	}

	/**
	 * Shows a matrix of answers against options as a horizontal grid. A pinned copy of the first
	 * strip is drawn over it, and arrow buttons scroll one strip at a time.
	 */
	class MatrixGridAnswerTableHolder extends RecyclerView.ViewHolder {
		RecyclerView recyclerView;
		private final GridLayoutManager gridLayoutManager;
		private final int answersColumnWidth;
		private final int optionsColumnWidth;

		/**
		 * Everything is built from the flashcard that is current when the holder is created: the
		 * span count, the adapter and the decorations.
		 */
		MatrixGridAnswerTableHolder(View itemView) {
			super(itemView);
			View scrollLeft = itemView.findViewById(R.id.scroll_left);
			View scrollRight = itemView.findViewById(R.id.scroll_right);
			recyclerView = itemView.findViewById(R.id.matrix_grid_table);

			// Column widths need to match answers (recycler view) widths
			answersColumnWidth = mContext.getResources().getDimensionPixelSize(R.dimen.answer_matrix_grid_column_width);
			// The first strip uses answersColumnWidth. Each option strip uses optionsColumnWidth,
			// or is stretched when the table would be narrower than the list.
			optionsColumnWidth = mContext.getResources().getDimensionPixelSize(R.dimen.answer_matrix_grid_option_column_width);

			// The holder is never reused, because its span count and decorations belong to one
			// flashcard's answer count.
			setIsRecyclable(false);

			// One column header plus one column for each answer
			gridLayoutManager = new GridLayoutManager(mContext, mFlashcardAsset.getAnswers().size() + 1, GridLayoutManager.HORIZONTAL, false);
			final MatrixGridAnswerTableAdapter adapter = new MatrixGridAnswerTableAdapter();

			// Each arrow scrolls by one answers-column width.
			scrollLeft.setOnClickListener(v -> recyclerView.smoothScrollBy(-answersColumnWidth, 0));
			scrollRight.setOnClickListener(v -> recyclerView.smoothScrollBy(answersColumnWidth, 0));

			// Listen to user interaction to update scroll arrow icon states
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				// Arrows are dimmed rather than hidden when there is no more content in their
				// direction.
				final float enabledAlpha = 1.0f;
				final float disabledAlpha = 0.3f;

				@Override
				public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
					// Scroll left
					int firstCompletePosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
					// The left arrow dims while position 0, the top of the first strip, is fully
					// visible.
					float alpha = firstCompletePosition == 0 ? disabledAlpha : enabledAlpha;
					scrollLeft.setAlpha(alpha);

					// Scroll right
					int lastCompletePosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
					// The right arrow dims while the last item, the bottom of the last strip, is
					// fully visible.
					alpha = lastCompletePosition == gridLayoutManager.getItemCount() - 1 ? disabledAlpha : enabledAlpha;
					scrollRight.setAlpha(alpha);
				}
			});

			// The same tint is used for the pinned strip's divider and the row and column dividers
			// below.
			final int dividerTint = ContextCompat.getColor(mContext, R.color.mastery_grey_xlight);

			// Draw a copy of the column header column over the table with a divider
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				// Built once, on the first draw, and then drawn over the table on every frame, so
				// the first strip stays in place while the table scrolls.
				private LinearLayout itemDecorationLayout;
				private ShapeDrawable divider;

				@Override
				public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
					super.onDrawOver(canvas, parent, state);

					// Create a layout to hold the copied column headers
					if (itemDecorationLayout == null) {
						// Created lazily because holder heights are known only after the first
						// layout.
						itemDecorationLayout = new LinearLayout(mContext);
						itemDecorationLayout.setOrientation(LinearLayout.VERTICAL);
						itemDecorationLayout.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.MATCH_PARENT
						));

						// Duplicate the column headers into this layout
						for (int spanIndex = 0; spanIndex < gridLayoutManager.getSpanCount(); spanIndex++) {
							// Use the holder height (not the text view height) so the copied
							// headers match the table rows
							RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(spanIndex);
							// Falls back to MATCH_PARENT for any cell without a laid-out holder.
							int holderHeight = ViewGroup.LayoutParams.MATCH_PARENT;
							if (holder != null) {
								holderHeight = holder.itemView.getHeight();
							}

							// The copies use the adapter's own text holder and binding, so they
							// match the real first strip.
							MatrixGridAnswerTableAdapter.TextHolder headerHolder = adapter.instantiateTextHolder(itemDecorationLayout);
							headerHolder.itemView.getLayoutParams().height = holderHeight;
							// Positions below the span count are the first strip, so each copy
							// gets the answers-column width and the header or answer styling.
							adapter.setupTextHolder(headerHolder, spanIndex, adapter.getItemViewType(spanIndex));
							itemDecorationLayout.addView(headerHolder.itemView);
						}

						// Measure and layout the children so we get a measured height. This code only
						// runs once
						int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
						// The height is exact to the list, while the width is left unbounded so
						// the strip takes its natural width.
						int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
						itemDecorationLayout.measure(widthMeasureSpec, heightMeasureSpec);
						itemDecorationLayout.layout(0, 0, itemDecorationLayout.getMeasuredWidth(), itemDecorationLayout.getMeasuredHeight());
					}

					// Create the divider
					if (divider == null) {
						// The divider is a one-dimension-wide line on the right edge of the pinned
						// strip, with its bounds fixed when it is created.
						int width = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_1);
						divider = new ShapeDrawable();
						divider.setTintList(ColorStateList.valueOf(dividerTint));
						divider.setBounds(
								itemDecorationLayout.getRight() - width,
								itemDecorationLayout.getTop(),
								itemDecorationLayout.getRight(),
								itemDecorationLayout.getBottom()
						);
					}

					// The strip is drawn first and the divider on top of it, both over the table's
					// cells.
					itemDecorationLayout.draw(canvas);
					divider.draw(canvas);
				}
			});

			// Add dividers to our row/columns
			RecyclerViewListDivider dividerItemDecoration = new RecyclerViewListDivider(mContext);
			// Adds a divider above the first cell as well as between cells.
			dividerItemDecoration.setFirstChildHasTopDivider(true);
			dividerItemDecoration.setDividerTint(dividerTint);
			recyclerView.addItemDecoration(dividerItemDecoration);

			recyclerView.setLayoutManager(gridLayoutManager);
			recyclerView.setAdapter(adapter);

			// Show the explanation tip when answers can't be selected
			if (!hasSelectableAnswers()) {
				// In results mode a tip is shown, with an info icon drawn in place of its first
				// character.
				TextView tip = itemView.findViewById(R.id.explantion_tip);
				tip.setVisibility(View.VISIBLE);

				// Make string from resource
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mContext.getString(R.string.explore_explanation));

				// Setup compound drawable as character span
				Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_question_info_i);
				// Without the drawable, the tip shows as plain text.
				if (drawable != null) {
					// mutate gives this drawable its own state, so tinting it does not change
					// other users of the same resource.
					drawable.mutate();
					drawable.setTint(tip.getCurrentTextColor());
					int textSize = (int) tip.getTextSize();
					drawable.setBounds(0, 0, textSize, textSize);

					// ALIGN_CENTER is available from Android 10 (API 29); older versions align the
					// icon to the baseline.
					int verticalAlignment = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? DynamicDrawableSpan.ALIGN_CENTER : DynamicDrawableSpan.ALIGN_BASELINE;
					ImageSpan imageSpan = new ImageSpan(drawable, verticalAlignment);
					// The span covers character 0 only, so the icon replaces the first character
					// of the resource string.
					spannableStringBuilder.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}

				// Hand off to text view
				tip.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
			}
		}

		/**
		 * The matrix cells: header text, answer text, and one checkbox for each answer and option
		 * pair.
		 */
		class MatrixGridAnswerTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
			private static final int VIEW_TYPE_COLUMN_HEADER = 0;
			private static final int VIEW_TYPE_ANSWER = 1;
			private static final int VIEW_TYPE_CHECKBOX = 2;

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				RecyclerView.ViewHolder holder;
				switch (viewType) {
					// Header and answer cells share the text holder and differ only in how
					// setupTextHolder styles them.
					case VIEW_TYPE_COLUMN_HEADER, VIEW_TYPE_ANSWER ->
							holder = instantiateTextHolder(parent);
					default -> holder = instantiateCheckboxHolder(parent);
				}

				return holder;
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				int viewType = holder.getItemViewType();
				switch (viewType) {
					case VIEW_TYPE_COLUMN_HEADER, VIEW_TYPE_ANSWER ->
							setupTextHolder((TextHolder) holder, position, holder.getItemViewType());
					default -> setupCheckboxHolder((CheckboxHolder) holder, position);
				}
			}

			@Override
			public int getItemCount() {
				// One vertical strip per column header, each spanCount cells tall. Three answers
				// and three headers give 4 × 3 = 12 cells.
				return gridLayoutManager.getSpanCount() * mFlashcardAsset.getColumnHeaders().size();
			}

			@Override
			public int getItemViewType(int position) {
				int viewType;
				int columnCount = gridLayoutManager.getSpanCount();
				// This is the cell's index within its vertical strip. Index 0 is the strip's top
				// cell, which gets the header type.
				int column = position % columnCount;

				// The first strip below its header holds the answer texts. Every later strip holds
				// checkboxes below its header.
				if (column == 0) {
					viewType = VIEW_TYPE_COLUMN_HEADER;
				} else if (position < columnCount) {
					viewType = VIEW_TYPE_ANSWER;
				} else {
					viewType = VIEW_TYPE_CHECKBOX;
				}

				return viewType;
			}

			private void setupTextHolder(@NonNull TextHolder holder, int position, int viewType) {
				int columnCount = gridLayoutManager.getSpanCount();

				View itemView = holder.itemView;
				// Cells in the first strip get the answers-column width.
				if (position < columnCount) {
					// First row
					itemView.getLayoutParams().width = answersColumnWidth;
				} else {
					// Other rows
					int totalWidth = answersColumnWidth + ((mFlashcardAsset.getColumnHeaders().size() - 1) * optionsColumnWidth);
					// Before the list is measured this reads 0, so the fixed option width is used.
					int recyclerViewWidth = recyclerView.getMeasuredWidth();

					// Option strips keep their fixed width when the table overflows. Otherwise
					// they split the remaining space. With answers 300, options 200, three headers
					// and a 900 list, each option strip is 300 wide. This needs at least two
					// headers.
					if (totalWidth >= recyclerViewWidth) {
						itemView.getLayoutParams().width = optionsColumnWidth;
					} else {
						itemView.getLayoutParams().width = (recyclerViewWidth - answersColumnWidth) / (mFlashcardAsset.getColumnHeaders().size() - 1);
					}
				}

				if (viewType == VIEW_TYPE_COLUMN_HEADER) {
					// Common
					TextView textView = holder.textView;
					textView.setGravity(Gravity.CENTER);
					textView.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(R.integer.font_weight_semi_bold), Typeface.BOLD));

					// Column header text mapped by column number
					String text = mFlashcardAsset.getColumnHeaders().get(position / gridLayoutManager.getSpanCount());
					// The header for the strip at position p is column header p / spanCount.
					// Position 0 shows header 0 and position 4 with span 4 shows header 1.
					holder.textView.setText(text);
				} else {
					TextView textView = holder.textView;
					textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					textView.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(R.integer.font_weight_normal), Typeface.NORMAL));
					// In the first strip, position p holds answer p - 1, because position 0 is the
					// header.
					setAnswerViewText(holder.textView, mFlashcardAsset.getAnswers().get(position - 1));
				}
			}

			private void setupCheckboxHolder(@NonNull CheckboxHolder holder, int position) {
				int columns = gridLayoutManager.getSpanCount();

				// A checkbox's index within its strip, minus the header cell, gives the answer
				// index. With span 4, position 6 is answer 1.
				int answerIndex = (position % columns) - 1;
				AnswerAsset answerAsset = mFlashcardAsset.getAnswers().get(answerIndex);

				ArrayList<Boolean> optionSelections = answerAsset.getMatrixGridSelected();
				// Answers without matrix selections leave the checkbox unbound.
				if (optionSelections != null) {
					// The strip number minus one gives the option index. With span 4, position 6
					// is in strip 1, which is option 0.
					int rowNumber = (position / columns) - 1;
					boolean isOptionSelected = optionSelections.get(rowNumber);

					View checkbox = holder.checkbox;
					checkbox.setSelected(isOptionSelected);
					checkbox.setContentDescription(isOptionSelected ? "Selected" : "Unselected");

					renderMatrixGridTableOption(holder, answerAsset, rowNumber);
				}
			}

			/**
			 * Also used by the pinned-strip decoration to build its copies.
			 */
			@NonNull
			private TextHolder instantiateTextHolder(@NonNull ViewGroup parent) {
				return new TextHolder(mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_text_cell, parent, false));
			}

			@NonNull
			private CheckboxHolder instantiateCheckboxHolder(@NonNull ViewGroup parent) {
				return new CheckboxHolder(mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_checkbox_cell, parent, false));
			}

			/**
			 * Not private so the renderMatrixGridTableOption hook can take it as a parameter.
			 */
			class CheckboxHolder extends RecyclerView.ViewHolder {
				ImageView checkbox;

				CheckboxHolder(View itemView) {
					super(itemView);
					checkbox = itemView.findViewById(R.id.checkbox);
				}
			}

			private class TextHolder extends RecyclerView.ViewHolder {
				TextView textView;

				TextHolder(View itemView) {
					super(itemView);
					textView = itemView.findViewById(R.id.text);
				}
			}
		}
	}

	/**
	 * Shows three bowtie columns in a paged list with matching tabs. In results mode it also
	 * offers a toggle between the user's answer and the correct answer.
	 */
	class BowtieAnswerHolder extends RecyclerView.ViewHolder {
		TabLayout tabsHolder;
		Group toggleGroup;
		Button yourAnswer;
		Button correctAnswer;
		RecyclerView bowtieRecyclerView;
		BowtieAdapter bowtieAdapter;
		/**
		 * Answers grouped by column number as the strings "1", "2" and "3". The grouping is done
		 * once in the constructor.
		 */
		final HashMap<String, ArrayList<AnswerAsset>> answerMap;

		BowtieAnswerHolder(View itemView) {
			super(itemView);
			tabsHolder = itemView.findViewById(R.id.tabs_holder);
			toggleGroup = itemView.findViewById(R.id.toggle_group);
			yourAnswer = itemView.findViewById(R.id.your_answer);
			correctAnswer = itemView.findViewById(R.id.correct_answer);
			bowtieRecyclerView = itemView.findViewById(R.id.bowtie_recycler_view);
			// This must come before the adapter and tabs are set up, because both read the map.
			answerMap = Utils.getAnswerMapForBowtie(mFlashcardAsset.getAnswers());

			bowtieAdapter = new BowtieAdapter();

			setupTabs();
			setupToggleButtons();

			PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
			pagerSnapHelper.attachToRecyclerView(bowtieRecyclerView);
			bowtieRecyclerView.setAdapter(bowtieAdapter);
			bowtieRecyclerView.addOnScrollListener(new AnswerHorizontalScrollListener(pagerSnapHelper, tabsHolder));

			// Starts on position 1, the middle of the three columns.
			bowtieRecyclerView.smoothScrollToPosition(1);
		}

		private void setupTabs() {
			// One tab per column, numbered from 1 to match the keys of answerMap.
			for (int i = 1; i <= bowtieAdapter.getItemCount(); i++) {
				TabLayout.Tab tab = tabsHolder.newTab();

				// Inflate tab views with the tab view as the parent
				View tabView = LayoutInflater.from(mContext).inflate(R.layout.flashcard_bowtie_tab, tab.view, false);
				// Tapping a tab scrolls the list to that tab's position. The scroll listener then
				// keeps the selected tab in step while swiping.
				tabView.setOnClickListener(v -> bowtieRecyclerView.smoothScrollToPosition(tab.getPosition()));

				TextView tabText = tabView.findViewById(R.id.tab_text);
				tabText.setText(Utils.getBowtieTabStringRes(i));

				// When answers can't be selected, tabs show a column status icon.
				// Correct = didn't miss anything. Incorrect = missed something.
				if (!hasSelectableAnswers()) {
					ImageView tabIcon = tabView.findViewById(R.id.tab_icon);
					tabIcon.setVisibility(View.VISIBLE);

					int stringId = R.string.correct;
					int drawableResId = R.drawable.ic_radio_correct;

					// A column is marked correct only if every answer's correct flag equals its
					// selection. A missing column counts as correct.
					ArrayList<AnswerAsset> answerAssets = answerMap.get(String.valueOf(i));
					if (answerAssets != null) {
						for (AnswerAsset asset : answerAssets) {
							// missed something
							if (asset.getCorrect() != asset.isSelected()) {
								stringId = R.string.incorrect;
								drawableResId = R.drawable.ic_radio_incorrect;
								break;
							}
						}
					}

					tabIcon.setImageResource(drawableResId);
					tabIcon.setContentDescription(mContext.getString(stringId));
				}

				tab.setCustomView(tabView);
				tabsHolder.addTab(tab);
			}

			// Update tab text color on selection
			tabsHolder.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				// Selected tabs use the darker grey and unselected tabs the lighter one.
				private void setTabTextColor(TabLayout.Tab tab) {
					View customView = tab.getCustomView();
					if (customView != null) {
						TextView textView = customView.findViewById(R.id.tab_text);
						int color = ContextCompat.getColor(mContext, tab.isSelected() ? R.color.mastery_grey_xxdark : R.color.mastery_grey);
						textView.setTextColor(color);
					}
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					setTabTextColor(tab);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					setTabTextColor(tab);
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) /* Not needed, but required */ {
				}
			});
		}

		private void setupToggleButtons() {
			// The toggle is shown only in results mode. It starts on the user's answer.
			toggleGroup.setVisibility(hasSelectableAnswers() ? View.GONE : View.VISIBLE);
			yourAnswer.setSelected(true);
			// The tapped button's id decides which view is active, and every column is redrawn
			// through the adapter.
			View.OnClickListener toggleClickListener = v -> {
				boolean bUsersAnswerSelected = v.getId() == R.id.your_answer;
				yourAnswer.setSelected(bUsersAnswerSelected);
				correctAnswer.setSelected(!bUsersAnswerSelected);
				bowtieAdapter.toggleUsersAnswer(bUsersAnswerSelected);
			};
			yourAnswer.setOnClickListener(toggleClickListener);
			correctAnswer.setOnClickListener(toggleClickListener);
		}

		class BowtieAdapter extends RecyclerView.Adapter<BowtieAdapter.ColumnHolder> {
			/**
			 * Shared by every column. toggleUsersAnswer changes it and rebinds all three.
			 */
			private boolean bDisplayUsersAnswer = true;

			void toggleUsersAnswer(boolean bDisplayUsersAnswer) {
				this.bDisplayUsersAnswer = bDisplayUsersAnswer;
				notifyDataSetChanged();
			}

			@NonNull
			@Override
			public ColumnHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new ColumnHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_column, parent, false));
			}

			@Override
			public void onBindViewHolder(@NonNull ColumnHolder holder, int position) {
				holder.bind();
			}

			@Override
			public int getItemCount() {
				// A bowtie always has three columns.
				return 3;
			}

			class ColumnHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
				RecyclerView bowtieColumn;
				private final ColumnAdapter columnAdapter;

				private ColumnHolder(View itemView) {
					super(itemView);
					bowtieColumn = itemView.findViewById(R.id.bowtie_column);
					columnAdapter = new ColumnAdapter();
					bowtieColumn.setAdapter(columnAdapter);
				}

				@Override
				public void bind() {
					// Adapter positions 0 to 2 become the column numbers 1 to 3 used by answerMap
					// and Utils.
					int column = getBindingAdapterPosition() + 1; // Account for 1 based index
					bowtieColumn.setContentDescription(mContext.getString(R.string.column_number_x, column));
					columnAdapter.updateData(answerMap.get(String.valueOf(column)), column);
				}

				class ColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
					private static final int VIEW_TYPE_HEADER = 0;
					private static final int VIEW_TYPE_ANSWER = 1;
					/**
					 * Filled by the updateBowtieColumnData hook: the slots first, with null for
					 * empty ones, then the header position, then the option rows.
					 */
					private final ArrayList<AnswerAsset> columnData = new ArrayList<>(); // Data can be adjusted when answers are select
					private ArrayList<AnswerAsset> columnAnswers = new ArrayList<>();
					private int columnNumber;
					private int requiredSelectedAnswers;

					/**
					 * Null marks an empty slot.
					 */
					@Nullable
					private AnswerAsset getAnswerAtPosition(int position) {
						return columnData.get(position);
					}

					private int getAnswerPosition(AnswerAsset answerAsset) {
						return columnData.indexOf(answerAsset);
					}

					@NonNull
					@Override
					public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
						RecyclerView.ViewHolder holder;
						switch (viewType) {
							case VIEW_TYPE_HEADER -> holder = new HeaderHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_column_header, parent, false));
							default -> holder = new AnswerRowHolder(mLayoutInflater.inflate(R.layout.flashcard_bowtie_answer_row, parent, false));
						}
						return holder;
					}

					@Override
					public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
						((ViewHolderBinder) holder).bind();
					}

					@Override
					public int getItemCount() {
						return columnData.size();
					}

					@Override
					public int getItemViewType(int position) {
						// The header sits right after the slots. With two required answers,
						// positions 0 and 1 are slots, 2 is the header and 3 onward are options.
						return position == requiredSelectedAnswers ? VIEW_TYPE_HEADER : VIEW_TYPE_ANSWER;
					}

					void updateData(ArrayList<AnswerAsset> columnAnswers, int columnNumber) {
						this.columnAnswers = columnAnswers;
						this.columnNumber = columnNumber;

						// The number of slots depends only on the column number.
						int requiredSelectedAnswers = Utils.getNumRequiredAnswersForBowtieColumn(columnNumber);
						this.requiredSelectedAnswers = requiredSelectedAnswers;

						// Update data with the new answers if the user has selected any
						updateBowtieColumnData(columnData, columnAnswers, requiredSelectedAnswers, bDisplayUsersAnswer);

						// A full refresh, because the slots and options can shift when the display
						// mode changes.
						notifyDataSetChanged();
					}

					class AnswerRowHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
						View answerHolder;
						ImageView answerStatusView;
						TextView answerView;

						AnswerRowHolder(View itemView) {
							super(itemView);
							answerHolder = itemView.findViewById(R.id.answer_holder);
							answerStatusView = itemView.findViewById(R.id.answer_status_view);
							answerView = itemView.findViewById(R.id.answer_view);

							// The background depends on columnNumber, which updateData sets before
							// rows are created.
							answerHolder.setBackgroundResource(getAnswerBackgroundResId());
						}

						@DrawableRes
						private int getAnswerBackgroundResId() {
							if (columnNumber == 1) {
								return R.drawable.bg_bowtie_column_one;
							} else if (columnNumber == 2) {
								return R.drawable.bg_bowtie_column_two;
							} else {
								return R.drawable.bg_bowtie_column_three;
							}
						}

						private void setupAsAnswerOption() {
							itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						}

						/**
						 * A single slot is double height and centred. With two slots, position 0
						 * sits at the bottom and position 1 at the top, so the pair meet in the
						 * middle.
						 */
						private void setupAsBowtieAnswer() {
							// Size selected answer slots: one slot takes a double height and is
							// centered, otherwise slots alternate bottom/top gravity.
							int maxHeightPerColumn = mContext.getResources().getDimensionPixelSize(R.dimen.bowtie_selected_answer_holder_height);
							if (requiredSelectedAnswers == 1) {
								itemView.getLayoutParams().height = maxHeightPerColumn * 2;
								((FrameLayout.LayoutParams) answerHolder.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
							} else {
								itemView.getLayoutParams().height = maxHeightPerColumn;
								((FrameLayout.LayoutParams) answerHolder.getLayoutParams()).gravity = getBindingAdapterPosition() % 3 == 0 ? Gravity.BOTTOM : Gravity.TOP;
							}
						}

						@Override
						public void bind() {
							// Tapping moves an answer between an option row and a slot, then
							// animates the box from its old screen spot to its new one.
							View.OnClickListener itemClickListener = v -> {
								int startPosition = getBindingAdapterPosition();
								AnswerAsset clickedAnswer = getAnswerAtPosition(startPosition);

								if (clickedAnswer != null) {
									boolean bClickedAnswerSelected = clickedAnswer.isSelected();
									boolean bCanSelectAnswer = false;

									// Only allow an item to be selected if there's a space available
									if (!bClickedAnswerSelected) {
										// Selection is allowed only if some slot position is still
										// null. A selected answer can always be deselected.
										for (int i = 0; i < requiredSelectedAnswers; i++) {
											if (getAnswerAtPosition(i) == null) {
												bCanSelectAnswer = true;
												break;
											}
										}
									}

									if (bClickedAnswerSelected || bCanSelectAnswer) {
										HashMap<String, String> analyticsProperties = new HashMap<>(mAnalyticsProperties);
										analyticsProperties.put(mContext.getString(R.string.property_answer_id), String.valueOf(clickedAnswer.getId()));

										clickedAnswer.setSelected(!bClickedAnswerSelected);
										// The selection flips on the shared AnswerAsset first,
										// then the column data is rebuilt from it.
										updateBowtieColumnData(columnData, columnAnswers, requiredSelectedAnswers, bDisplayUsersAnswer);
										updateSubmitButtonState();

										int[] startPoint = new int[2];
										answerHolder.getLocationOnScreen(startPoint);
										int endPosition = getAnswerPosition(clickedAnswer);

										if (clickedAnswer.isSelected()) {
											// Hide the row while it moves to the bowtie slot
											itemView.setAlpha(0f);
											// When selecting, the option row leaves and the empty
											// slot at the end position is updated in place, so the
											// slot count stays the same.
											notifyItemRemoved(startPosition);
											notifyItemChanged(endPosition);
											Analytics.getInstance().trackEvent(R.string.event_selected_answer, analyticsProperties);
										} else {
											// Immediately update the answer selection state
											notifyItemChanged(startPosition);
											// When deselecting, the slot turns empty in place and
											// the answer reappears as an option at its new
											// position.
											notifyItemInserted(endPosition);
											Analytics.getInstance().trackEvent(R.string.event_deselected_answer, analyticsProperties);
										}

										// Move to new location
										itemView.post(() -> {
											// Runs after layout so the holder at the end position
											// exists. If it is off screen, nothing animates.
											AnswerRowHolder endHolder = (AnswerRowHolder) bowtieColumn.findViewHolderForAdapterPosition(endPosition);

											if (endHolder != null) {
												// Reset alpha after blanking above
												endHolder.itemView.setAlpha(1f);

												// Elevate the view so it is drawn above other rows while animating
												endHolder.itemView.setElevation(mContext.getResources().getDimensionPixelSize(R.dimen.elevation_xsmall));

												// Animate the inner answer box only
												int[] endPoint = new int[2];
												// Only the inner box moves, and only vertically,
												// because the column is a vertical list.
												endHolder.answerHolder.getLocationOnScreen(endPoint);
												endHolder.answerHolder.setTranslationY(startPoint[1] - endPoint[1]);

												// Animate to translation of 0 to show animation
												endHolder.answerHolder.animate()
														.setDuration(mContext.getResources().getInteger(R.integer.animation_duration))
														.translationY(0)
														.setListener(new AnimatorListenerAdapter() {
															@Override
															public void onAnimationEnd(Animator animation) {
																// Remove view elevation on cleanup
																endHolder.itemView.setElevation(0);
															}
														})
														.start();
											}
										});
									}
								}
							};

							// The row's answer, or null for an empty slot, decides its size, font
							// and shape below.
							final int adapterPosition = getBindingAdapterPosition();
							AnswerAsset answerAsset = getAnswerAtPosition(adapterPosition);

							// Empty slots are disabled.
							answerHolder.setEnabled(answerAsset != null);
							// In results mode every row looks selected. While answering, only
							// selected answers do.
							answerHolder.setSelected(!hasSelectableAnswers() || answerAsset != null && answerAsset.isSelected());

							// Answers use the larger normal text. Empty slots use smaller
							// semi-bold placeholder text.
							answerView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									mContext.getResources().getDimensionPixelSize(answerAsset != null ? R.dimen.text_size_18 : R.dimen.text_size_14));
							answerView.setTypeface(Utils.createTypeface(null, mContext.getResources().getInteger(answerAsset != null ? R.integer.font_weight_normal : R.integer.font_weight_semi_bold), answerAsset != null ? Typeface.NORMAL : Typeface.BOLD));

							// A selected answer takes the slot shape, and an unselected option
							// keeps its natural height.
							if (answerAsset != null) {
								if (answerHolder.isSelected()) {
									setupAsBowtieAnswer();
								} else {
									setupAsAnswerOption();
								}
								setAnswerViewText(answerView, answerAsset);
							} else {
								setupAsBowtieAnswer();
								// An empty slot shows the placeholder text for its column.
								answerView.setText(Utils.getBowtieColumnPlaceHolderStringRes(columnNumber));
							}

							// Needed for interaction
							renderBowtieAnswerRow(answerHolder, answerStatusView, answerAsset, itemClickListener, bDisplayUsersAnswer);
						}
					}

					private class HeaderHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
						TextView columnHeader;

						HeaderHolder(View itemView) {
							super(itemView);
							columnHeader = itemView.findViewById(R.id.column_header);
						}

						@Override
						public void bind() {
							// Each column gets its own header text, looked up from its number.
							columnHeader.setText(Utils.getBowtieColumnHeaderStringRes(columnNumber));
						}
					}
				}
			}
		}
	}
}
