/*
 * Holds the views of one multiple-choice answer row for a RecyclerView: the constructor looks up
 * the row container, status icon, answer content, hide control, rationale expander, rationale
 * content and stat text by id once, so binding code reuses the references. The two content views
 * are set non-clickable, so the layout must include both of them.
 */
package com.qualadex.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.ui.ContentSmartView;

public class MultipleChoiceAnswerHolder extends RecyclerView.ViewHolder {

    public View answerHolder;

    public ImageView answerStatusView;
    public ContentSmartView answerView;

    public ImageView answerHide;

    public ImageView answerRationaleExpand;
    public ContentSmartView answerRationaleView;

    public TextView answerStat;

    public MultipleChoiceAnswerHolder(View view) {
        super(view);

        answerHolder = view.findViewById(R.id.answer_holder);

        answerStatusView = view.findViewById(R.id.answer_status_view);
        answerView = view.findViewById(R.id.answer_view);

        answerHide = view.findViewById(R.id.answer_hide);

        answerRationaleExpand = view.findViewById(R.id.answer_rationale_expand);
        answerRationaleView = view.findViewById(R.id.answer_rationale);

        answerStat = view.findViewById(R.id.answer_stat);

        // Turn off clickable for content views.
        answerView.setClickable(false);
        answerRationaleView.setClickable(false);
    }
}
