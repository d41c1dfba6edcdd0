package com.qualadex.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AnswerNumericEntry;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.OrderedResponseEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Texts describing a quiz's progress, and the rules that grade an answer to a question of each
 * type.
 */
public final class QuizUtils {

    private QuizUtils() {
    }

    /**
     * "Not started", "In progress", or once completed the score and time, e.g. "Completed: 8 of 10
     * correct in 5 min" (whole minutes, at least 1).
     */
    @NonNull
    public static String getQuizStatusText(@NonNull Context context, int categoryStateStatusId, int categoryStateNumber, int questionCount,
                                           int correctCount, int totalTimeSeconds) {
        CategoryStatus categoryStatus = CategoryStatus.getInstance(context);
        if (categoryStatus.completed != 0 && categoryStateStatusId == categoryStatus.completed) {
            return context.getString(R.string.quiz_status_completed, correctCount, questionCount, Math.max(1, totalTimeSeconds / 60));
        }
        if (categoryStateStatusId != 0 || categoryStateNumber > 0) {
            return context.getString(R.string.quiz_status_in_progress);
        }
        return context.getString(R.string.quiz_status_not_started);
    }

    /**
     * Whether the user has given a whole answer that can be submitted: a choice (one per blank
     * or row where the type has several), every bowtie slot filled, a valid number, a tap on the
     * hotspot, a choice on every matrix row. An ordered response can always be submitted.
     */
    public static boolean hasAnswer(@NonNull FlashcardAsset flashcardAsset) {
        FlashcardState flashcardState = flashcardAsset.getFlashcardState();
        String rawAnswerData = flashcardState != null ? flashcardState.getRawAnswerData() : null;
        ArrayList<AnswerAsset> answers = flashcardAsset.getAnswers();
        switch (flashcardAsset.getQuestionType()) {
            case "Ordered Response":
                return true;
            case "Numeric Entry":
                return flashcardState != null && flashcardState.getRawAnswerDataAsNumericEntry().hasValidNumericEntryData();
            case "Fractional Numeric Entry":
                return flashcardState != null && flashcardState.getRawAnswerDataAsNumericEntry().hasValidFractionalEntryData();
            case "Hotspot":
                return !TextUtils.isEmpty(rawAnswerData);
            case "Bowtie": {
                int selected = 0;
                for (AnswerAsset answerAsset : answers) {
                    selected += answerAsset.isSelected() ? 1 : 0;
                }
                int required = 0;
                for (int column = 1; column <= 3; column++) {
                    required += Utils.getNumRequiredAnswersForBowtieColumn(column);
                }
                return selected == required;
            }
            case "Matrix Grid":
                for (AnswerAsset answerAsset : answers) {
                    if (answerAsset.getMatrixGridSelected() == null || !answerAsset.getMatrixGridSelected().contains(true)) {
                        return false;
                    }
                }
                return !answers.isEmpty();
            case "Cloze / Dropdown": {
                HashMap<Integer, Boolean> blanks = new HashMap<>();
                for (AnswerAsset answerAsset : answers) {
                    blanks.put(answerAsset.getCorrectOrder(), Boolean.TRUE.equals(blanks.get(answerAsset.getCorrectOrder())) || answerAsset.isSelected());
                }
                return !blanks.isEmpty() && !blanks.containsValue(false);
            }
            case "Blank Text Completion": {
                int columns = flashcardAsset.getBlankTextColumns();
                for (int row = 0; columns > 0 && row < answers.size() / columns; row++) {
                    boolean rowSelected = false;
                    for (int column = 0; column < columns; column++) {
                        rowSelected |= answers.get(row * columns + column).isSelected();
                    }
                    if (!rowSelected) {
                        return false;
                    }
                }
                return columns > 0 && !answers.isEmpty();
            }
            default:
                for (AnswerAsset answerAsset : answers) {
                    if (answerAsset.isSelected()) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Grades the user's answer as the flashcard holds it (selections, order, state's raw data):
     * <ul>
     * <li>choice types (multiple choice, SATA, cloze, highlight, blank text, drag and drop,
     * bowtie): every answer is selected exactly when it is correct;</li>
     * <li>ordered response: each answer sits at its correct_order (1 for the first);</li>
     * <li>numeric entry: the number equals the answer's; fractional entry: the fraction has the
     * answer's value;</li>
     * <li>hotspot: the tap lies inside the hotspot's rectangle;</li>
     * <li>matrix grid: each row's selected columns are its correct ones.</li>
     * </ul>
     */
    public static boolean isAnsweredCorrectly(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset) {
        ArrayList<AnswerAsset> answers = flashcardAsset.getAnswers();
        FlashcardState flashcardState = flashcardAsset.getFlashcardState();
        switch (flashcardAsset.getQuestionType()) {
            case "Ordered Response":
                for (int index = 0; index < answers.size(); index++) {
                    if (answers.get(index).getCorrectOrder() != index + 1) {
                        return false;
                    }
                }
                return true;
            case "Numeric Entry": {
                if (flashcardState == null || answers.isEmpty()) {
                    return false;
                }
                Double entered = parse(flashcardState.getRawAnswerDataAsNumericEntry().getNumeric());
                Double correct = parse(answers.get(0).getAnswerAsNumericEntry().getNumeric());
                return entered != null && correct != null && Math.abs(entered - correct) < 1e-9;
            }
            case "Fractional Numeric Entry": {
                if (flashcardState == null || answers.isEmpty()) {
                    return false;
                }
                Double entered = fraction(flashcardState.getRawAnswerDataAsNumericEntry());
                Double correct = fraction(answers.get(0).getAnswerAsNumericEntry());
                return entered != null && correct != null && Math.abs(entered - correct) < 1e-9;
            }
            case "Hotspot": {
                HotspotAsset hotspotAsset = AssetHelper.loadHotspot(context.getContentResolver(), flashcardAsset.getId());
                return flashcardState != null && !TextUtils.isEmpty(flashcardState.getRawAnswerData())
                        && flashcardState.getRawAnswerDataAsHotspotEntry().isAnsweredCorrectly(hotspotAsset);
            }
            case "Matrix Grid":
                for (AnswerAsset answerAsset : answers) {
                    if (!answerAsset.getMatrixGridCorrect().equals(answerAsset.getMatrixGridSelected())) {
                        return false;
                    }
                }
                return !answers.isEmpty();
            default:
                for (AnswerAsset answerAsset : answers) {
                    if (answerAsset.getCorrect() != answerAsset.isSelected()) {
                        return false;
                    }
                }
                return !answers.isEmpty();
        }
    }

    /**
     * The answer as it is kept in the state's raw answer data: the selected answer ids (a JSON
     * array) for the choice types, the order for an ordered response, each row's selected columns
     * for a matrix grid, and what was typed or tapped (already in the state) for the others.
     */
    @Nullable
    public static String getRawAnswerData(@NonNull FlashcardAsset flashcardAsset) {
        ArrayList<AnswerAsset> answers = flashcardAsset.getAnswers();
        switch (flashcardAsset.getQuestionType()) {
            case "Numeric Entry":
            case "Fractional Numeric Entry":
            case "Hotspot":
                return flashcardAsset.getFlashcardState() != null ? flashcardAsset.getFlashcardState().getRawAnswerData() : null;
            case "Ordered Response": {
                int[] ids = new int[answers.size()];
                for (int index = 0; index < ids.length; index++) {
                    ids[index] = answers.get(index).getId();
                }
                return new OrderedResponseEntry(ids).toString();
            }
            case "Matrix Grid": {
                HashMap<Integer, ArrayList<Boolean>> selections = new HashMap<>();
                for (AnswerAsset answerAsset : answers) {
                    selections.put(answerAsset.getId(), answerAsset.getMatrixGridSelected());
                }
                return new Gson().toJson(selections);
            }
            default: {
                ArrayList<Integer> ids = new ArrayList<>();
                for (AnswerAsset answerAsset : answers) {
                    if (answerAsset.isSelected()) {
                        ids.add(answerAsset.getId());
                    }
                }
                return new Gson().toJson(ids);
            }
        }
    }

    @Nullable
    private static Double parse(@Nullable String number) {
        try {
            return number != null ? Double.parseDouble(number.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    private static Double fraction(@NonNull AnswerNumericEntry entry) {
        Double numerator = parse(entry.getNumerator());
        Double denominator = parse(entry.getDenominator());
        return numerator != null && denominator != null && denominator != 0 ? numerator / denominator : null;
    }
}
