/*
 * Builds a CustomDialogFragment on a Robolectric activity and shows it, then checks the title and
 * HTML subtitle it renders and that a positive-button tap calls its listener before the dismiss
 * listener.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.dialog.CustomDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogFragmentTest {

    @Test
    public void showsItsCopyAndReportsTheButtonAndTheDismissal() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The activity takes the app theme before the dialog is built, so the dialog inflates with
        // the app's styles.
        activity.setTheme(R.style.AppTheme);
        List<String> calls = new ArrayList<>();

        CustomDialogFragment dialog = new CustomDialogFragment.Builder(activity)
                .setTitle("Turn on notifications")
                .setSubTitle("<b>News</b> you can use")
                .setPositiveButton(R.string.yes, (d, which) -> calls.add("yes"))
                .setOnDismissListener(result -> calls.add("dismissed"))
                .create();
        dialog.show();
        // show commits the fragment asynchronously, and running the main looper creates the dialog
        // so that getDialog is not null.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = dialog.getDialog().findViewById(R.id.title);
        TextView subtitle = dialog.getDialog().findViewById(R.id.subtitle);
        assertEquals("Turn on notifications", title.getText().toString());
        // The subtitle is parsed as HTML, so the <b> tags leave no text behind.
        assertEquals("News you can use", subtitle.getText().toString());

        dialog.getDialog().findViewById(R.id.button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The order is checked too: the button listener runs first, then the dismissal that the
        // tap causes.
        assertEquals(List.of("yes", "dismissed"), calls);
    }
}
