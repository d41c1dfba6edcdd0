/*
 * Checks each question type's answering rules on a card built the way the app stores it. The
 * flashcard helper parses the question JSON, inserts and reloads the answer rows, adds a fresh
 * state and hands the card to the shared adapter. Each test then changes that card through the
 * adapter or its answers. It then asks QuizUtils whether the card has an answer, whether it is
 * right and what raw data it yields.
 */
package com.qualadex.android.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;

import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The answering rules of the question types with their own: what a tap does on the front, and
 * how the answer is graded.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerRulesTest {

    /** This test's application: Robolectric makes one for each test. */
    private static Application APP;

    /**
     * The flashcard helper repoints it at each new card, so its methods act on that card.
     */
    private FlashcardFrontAdapter mAdapter;

    @Before
    public void setUp() throws Exception {
        APP = ApplicationProvider.getApplicationContext();
        Analytics.initialize(APP);
        mAdapter = new FlashcardFrontAdapter(APP, null, new HashMap<>(), 0, 1, () -> { });
    }

    /** A flashcard of the type with its answers (JSON rows as the backend serves them, stored and loaded back) and an empty state. */
    private FlashcardAsset flashcard(String type, String headers, String answers) throws Exception {
        // Single quotes become double ones to form JSON, and type and headers are spliced in as
        // given, so headers must already be a JSON array such as "[]".
        FlashcardAsset flashcard = AssetFactory.createAssetFromResponse(FlashcardAsset.class,
                ("{'id':9,'question':'Q {{1}}','question_type':'" + type + "','column_headers':" + headers + "}").replace('\'', '"'));
        // Each leading {'id':N becomes {'flashcard_id':9,'order':N,'id':N, so {'id':2,...} is tied
        // to card 9 with order 2.
        for (AnswerAsset answer : AssetFactory.createAssetsFromResponse(AnswerAsset.class, answers
                .replaceAll("\\{'id':(\\d+)", "{'flashcard_id':9,'order':$1,'id':$1").replace('\'', '"')).assets) {
            APP.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, answer.createInsertDatabaseOperations());
        }
        flashcard.setAnswers(AssetHelper.loadAnswers(APP.getContentResolver(), "9"));
        flashcard.setFlashcardState(new FlashcardState(9, 0));
        // Called after the state is set, so the adapter gets the card whole; the same instance is
        // returned, which is how assertions see the adapter's changes.
        mAdapter.updateFlashcard(flashcard);
        return flashcard;
    }

    @Test
    public void orderedResponseIsRightOnlyInTheCorrectOrder() throws Exception {
        FlashcardAsset flashcard = flashcard("Ordered Response", "[]",
                "[{'id':1,'correct_order':2,'content':'b'},{'id':2,'correct_order':1,'content':'a'},{'id':3,'correct_order':3,'content':'c'}]");
        // Loaded as b, a, c, the correct orders read 2, 1, 3, so the card is wrong before any
        // move.
        assertFalse(QuizUtils.isAnsweredCorrectly(APP, flashcard));
        mAdapter.moveOrderedResponseAnswer(2, 1); // rows count from the question: answer "a" up one
        assertTrue(QuizUtils.isAnsweredCorrectly(APP, flashcard));
        // The raw data is written back into the state so it can be read as an ordered entry: ids
        // in shown order, a (2), b (1), c (3).
        flashcard.getFlashcardState().setRawAnswerData(QuizUtils.getRawAnswerData(flashcard));
        assertArrayEquals(new int[]{2, 1, 3}, flashcard.getFlashcardState().getRawAnswerDataAsOrderedResponseEntry().getOrderedAnswerIds());
    }

    @Test
    public void numericEntryComparesNumbersAndFractionsTheirValues() throws Exception {
        // Inside the Java string \\' becomes \', which the quote swap turns into \", so the
        // answer's content is itself a JSON string: {"numeric":"2","unit":"tablets"}.
        FlashcardAsset numeric = flashcard("Numeric Entry", "[]", "[{'id':1,'correct':true,'content':'{\\'numeric\\':\\'2\\',\\'unit\\':\\'tablets\\'}'}]");
        // "2.0" differs from "2" as text but is the same number, so it counts as right.
        numeric.getFlashcardState().setRawAnswerData("{\"numeric\":\"2.0\"}");
        assertTrue(QuizUtils.hasAnswer(numeric) && QuizUtils.isAnsweredCorrectly(APP, numeric));
        // Text that is no number does not count as an answer at all, rather than as a wrong one.
        numeric.getFlashcardState().setRawAnswerData("{\"numeric\":\"abc\"}");
        assertFalse(QuizUtils.hasAnswer(numeric));

        FlashcardAsset fraction = flashcard("Fractional Numeric Entry", "[]",
                "[{'id':1,'correct':true,'content':'{\\'numerator\\':\\'1\\',\\'denominator\\':\\'2\\'}'}]");
        // 2/4 is written differently from the correct 1/2 but has the same value, 0.5.
        fraction.getFlashcardState().setRawAnswerData("{\"numerator\":\"2\",\"denominator\":\"4\"}");
        assertTrue(QuizUtils.isAnsweredCorrectly(APP, fraction));
    }

    @Test
    public void matrixRowWithOneCorrectColumnTakesOneChoice() throws Exception {
        FlashcardAsset flashcard = flashcard("Matrix Grid", "['Finding','Expected','Unexpected']",
                "[{'id':1,'content':'Pulse 80','matrix_grid_correct':[true,false]},{'id':2,'content':'Rash','matrix_grid_correct':[false,true]}]");
        AnswerAsset pulse = flashcard.getAnswers().get(0);
        mAdapter.selectMatrixGridOption(pulse, 1);
        // Choosing column 0 after column 1 replaces the first choice instead of adding to it.
        mAdapter.selectMatrixGridOption(pulse, 0);
        assertEquals(Arrays.asList(true, false), pulse.getMatrixGridSelected());
        assertFalse(QuizUtils.hasAnswer(flashcard));
        mAdapter.selectMatrixGridOption(flashcard.getAnswers().get(1), 1);
        // Rash now has column 1, matching its flags, so both rows are chosen and right.
        assertTrue(QuizUtils.hasAnswer(flashcard) && QuizUtils.isAnsweredCorrectly(APP, flashcard));
    }

    @Test
    public void bowtieSlotsKeepTheirAnswersAndTheHeaderFollowsThem() throws Exception {
        FlashcardAsset flashcard = flashcard("Bowtie", "[]",
                "[{'id':1,'correct_order':1,'correct':true},{'id':2,'correct_order':1,'correct':false},{'id':3,'correct_order':1,'correct':true}]");
        ArrayList<AnswerAsset> column = flashcard.getAnswers();
        ArrayList<AnswerAsset> rows = new ArrayList<>();
        column.get(2).setSelected(true);
        mAdapter.updateBowtieColumnData(rows, column, 2, true);
        column.get(0).setSelected(true);
        mAdapter.updateBowtieColumnData(rows, column, 2, true);
        // The two chosen answers fill the first two entries in the order chosen (third, then
        // first), a null follows them, then the unchosen second answer.
        assertEquals(Arrays.asList(column.get(2), column.get(0), null, column.get(1)), rows);
        column.get(2).setSelected(false);
        mAdapter.updateBowtieColumnData(rows, column, 2, true);
        // Unchoosing the third answer empties its entry to null instead of moving the first answer
        // up, so each slot keeps its answer.
        assertNull(rows.get(0));
        assertFalse(QuizUtils.hasAnswer(flashcard)); // five slots across the three columns
    }

    @Test
    public void dragAndDropIsRightWhenExactlyTheCorrectAnswersAreMoved() throws Exception {
        FlashcardAsset flashcard = flashcard("Drag and Drop", "['Options','Priority']",
                "[{'id':1,'content':'Airway','correct':true},{'id':2,'content':'Snack','correct':false}]");
        flashcard.getAnswers().get(0).setSelected(true);
        assertTrue(QuizUtils.isAnsweredCorrectly(APP, flashcard));
        // Also moving the wrong Snack makes the card wrong, so an extra answer counts against it.
        flashcard.getAnswers().get(1).setSelected(true);
        assertFalse(QuizUtils.isAnsweredCorrectly(APP, flashcard));
    }

    @Test
    public void clozeChoiceReplacesTheBlanksOtherChoices() throws Exception {
        FlashcardAsset flashcard = flashcard("Cloze / Dropdown", "[]",
                "[{'id':1,'correct_order':1,'content':'low','correct':true},{'id':2,'correct_order':1,'content':'high'}]");
        // A new list for the blank that holds the card's own answer objects, so selections made
        // through it show on the card.
        ArrayList<AnswerAsset> blank = new ArrayList<>(flashcard.getAnswers());
        mAdapter.selectClozeChoice(blank, 1);
        // Picking "low" after "high" unchooses "high": the blank holds one choice.
        mAdapter.selectClozeChoice(blank, 0);
        assertTrue(blank.get(0).isSelected() && !blank.get(1).isSelected());
        assertTrue(QuizUtils.hasAnswer(flashcard) && QuizUtils.isAnsweredCorrectly(APP, flashcard));
        assertEquals("[1]", QuizUtils.getRawAnswerData(flashcard));
    }

    @Test
    public void hotspotTapIsKeptInImagePixelsAndRightInsideTheRectangle() throws Exception {
        HotspotAsset hotspot = AssetFactory.createAssetFromResponse(HotspotAsset.class,
                "{'id':800,'flashcard_id':9,'attachment_id':703,'x1':240,'y1':90,'x2':300,'y2':140,'width':400}".replace('\'', '"'));
        APP.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, hotspot.createInsertDatabaseOperations());
        FlashcardAsset flashcard = flashcard("Hotspot", "[]", "[]");
        FlashcardAdapter.HotSpotHolder holder = new FlashcardAdapter.HotSpotHolder(LayoutInflater.from(APP).inflate(R.layout.flashcard_hotspot_answer, null));

        // The 400 px image shown 200 px wide: a tap at (135, 55) is (270, 110) on the image
        mAdapter.markHotspot(holder, 135, 55, 2f);
        assertTrue(QuizUtils.hasAnswer(flashcard) && QuizUtils.isAnsweredCorrectly(APP, flashcard));
        // A tap at (100, 55) is (200, 110) on the image, and 200 lies left of 240, so the new mark
        // is wrong.
        mAdapter.markHotspot(holder, 100, 55, 2f);
        assertFalse(QuizUtils.isAnsweredCorrectly(APP, flashcard));
    }
}
