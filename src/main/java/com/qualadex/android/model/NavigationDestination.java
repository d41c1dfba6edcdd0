/*
 * Classifies navigation_destination strings into overlapping families, one fixed string set per
 * check method, each check being a single contains call. A string can belong to several families.
 * For example, internal_quiz_grouping_review passes isQuiz, isQuizGrouping and isQuizReview, so a
 * caller that tests isQuiz before isQuizReview takes the quiz branch for a review.
 */
package com.qualadex.android.model;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The kinds of navigation_destination values and the screen families they belong to. A null
 * destination belongs to none.
 */
public final class NavigationDestination {

    private static final Set<String> HOME = set("home");
    private static final Set<String> DASHBOARD = set("dashboard");
    /**
     * Both user-quiz styles are also in FLASHCARD, so isFlashcard is true for them as well.
     */
    private static final Set<String> USER_QUIZ = set("internal_user_quiz_item_quiz_style", "internal_user_quiz_item_questions_style");
    /**
     * internal_learning_module_asset is also in FLASHCARD; the other two values belong to the
     * learning-module family only.
     */
    private static final Set<String> LEARNING_MODULE = set("internal_learning_module_asset", "learning_modules", "learning_module_categories");
    private static final Set<String> QUESTION_OF_THE_DAY = set("question_of_the_day");
    // Flashcard screens include the user quizzes, learning-module flashcards and the question of
    // the day, which callers tell apart with the narrower checks.
    private static final Set<String> FLASHCARD = set("flashcards", "flashcard_categories", "internal_discussion_flashcard",
            "internal_user_quiz_item_quiz_style", "internal_user_quiz_item_questions_style", "internal_learning_module_asset",
            "question_of_the_day", "progress", "progress_grouping", "internal_rete_limit_questions");
    /**
     * term_categories also counts as a practice question category.
     */
    private static final Set<String> TERMINOLOGY = set("terminology", "term_categories");
    /**
     * internal_quiz_grouping_review appears in this set, in QUIZ_REVIEW and in QUIZ alike.
     */
    private static final Set<String> QUIZ_GROUPING = set("internal_quiz_grouping", "internal_quiz_grouping_review");
    /**
     * internal_custom_quiz_review is a quiz review but is not in QUIZ, so isQuiz returns false for
     * it.
     */
    private static final Set<String> QUIZ_REVIEW = set("internal_quiz_review", "internal_quiz_grouping_review", "internal_custom_quiz_review");
    private static final Set<String> QUIZ = set("quizzes", "quiz_categories", "internal_quiz_grouping", "internal_quiz_review",
            "internal_quiz_grouping_review");
    private static final Set<String> SCENARIO_REVIEW = set("internal_scenario_review");
    /**
     * internal_scenario_review counts both as a scenario and as a scenario review.
     */
    private static final Set<String> SCENARIO = set("scenarios", "scenario_categories", "internal_scenario_review");
    /**
     * Category lists of flashcards, quizzes, scenarios and terms; each one also belongs to its own
     * family set.
     */
    private static final Set<String> PRACTICE_QUESTION_CATEGORY = set("flashcard_categories", "quiz_categories", "scenario_categories",
            "term_categories");
    private static final Set<String> ATTACHMENT = set("attachments", "attachment_categories", "audio", "video");
    private static final Set<String> UPGRADE = set("upgrade", "purchase_order");
    /**
     * Destinations that can open inside a tab; no other check recognises dashboard_group or
     * catalog.
     */
    private static final Set<String> INSIDE_TAB = set("home", "dashboard", "dashboard_group", "catalog");

    /**
     * Private, so the class is used only through its static checks.
     */
    private NavigationDestination() {
    }

    /**
     * Builds a HashSet that the private fields hold and never change. Lookups are exact and
     * case-sensitive, so "Home" matches nothing, and contains(null) is false because no literal is
     * null.
     */
    private static Set<String> set(String... destinations) {
        return new HashSet<>(Arrays.asList(destinations));
    }

    public static boolean isAttachment(@Nullable String destination) {
        return ATTACHMENT.contains(destination);
    }

    public static boolean isDashboard(@Nullable String destination) {
        return DASHBOARD.contains(destination);
    }

    public static boolean isFlashcard(@Nullable String destination) {
        return FLASHCARD.contains(destination);
    }

    public static boolean isHome(@Nullable String destination) {
        return HOME.contains(destination);
    }

    public static boolean isLearningModule(@Nullable String destination) {
        return LEARNING_MODULE.contains(destination);
    }

    public static boolean isNavigationItemSupportedInsideTab(@Nullable String destination) {
        return INSIDE_TAB.contains(destination);
    }

    public static boolean isPracticeQuestionCategory(@Nullable String destination) {
        return PRACTICE_QUESTION_CATEGORY.contains(destination);
    }

    public static boolean isQuestionOfTheDay(@Nullable String destination) {
        return QUESTION_OF_THE_DAY.contains(destination);
    }

    public static boolean isQuiz(@Nullable String destination) {
        return QUIZ.contains(destination);
    }

    public static boolean isQuizGrouping(@Nullable String destination) {
        return QUIZ_GROUPING.contains(destination);
    }

    public static boolean isQuizReview(@Nullable String destination) {
        return QUIZ_REVIEW.contains(destination);
    }

    public static boolean isScenario(@Nullable String destination) {
        return SCENARIO.contains(destination);
    }

    public static boolean isScenarioReview(@Nullable String destination) {
        return SCENARIO_REVIEW.contains(destination);
    }

    public static boolean isTerminology(@Nullable String destination) {
        return TERMINOLOGY.contains(destination);
    }

    public static boolean isUpgradeDestination(@Nullable String destination) {
        return UPGRADE.contains(destination);
    }

    public static boolean isUserQuiz(@Nullable String destination) {
        return USER_QUIZ.contains(destination);
    }
}
