/*
 * Backs a horizontal day strip for the activity tracker, where mDays holds local midnight
 * timestamps with today at index 0 and each later index one day further back. The constructor adds
 * one group, and loadPreviousWeek appends one more group behind the oldest day. updateCalendar
 * swaps in a map of answered counts keyed by formatted date, and binding looks up each day's count
 * in that map. Selection lives in mSelectedPosition, which starts on today. select() redraws the
 * old and new cells and reports the chosen day's midnight timestamp to the callback.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.QuestionsAnsweredCountState;

import org.apache.commons.lang3.time.DateFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The days of the activity tracker calendar, today at position 0 and one day further back at each
 * position, a group (a week) at a time. Each day shows its weekday, its date and the questions
 * answered on it; tapping a day selects it and reports the day to the selection callback.
 */
public class ActivityTrackerCalendarAdapter extends RecyclerView.Adapter<ActivityTrackerCalendarAdapter.DayViewHolder> {

    /**
     * Told the start of the day the user selected.
     */
    public interface SelectionUpdatedCallback {
        /**
         * The timestamp is the local midnight value stored in mDays for the chosen position.
         */
        void onSelectionUpdated(long timestamp);
    }

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private final Context mContext;
    /**
     * Clamped to at least 1. This avoids a division by zero when sizing cells and makes every load
     * add at least one day.
     */
    private final int mGroupSize;
    private final ArrayList<Long> mDays = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole by updateCalendar and never null, so lookups in onBindViewHolder need no
     * null check.
     */
    private HashMap<String, Integer> mQuestionsAnsweredCounts = new HashMap<>();
    private SelectionUpdatedCallback mSelectionUpdatedCallback;
    /**
     * Starts at 0, which is today, and is changed only by select.
     */
    private int mSelectedPosition;
    /**
     * Set while a posted load is pending, so repeated scroll callbacks before it runs do not add
     * the same group twice.
     */
    private boolean bLoadingPreviousWeek;

    public ActivityTrackerCalendarAdapter(@NonNull Context context, int groupSize) {
        mContext = context;
        // For example, a group size of 0 or -3 becomes 1.
        mGroupSize = Math.max(groupSize, 1);
        addDays(mGroupSize);
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void setSelectionUpdatedCallback(@Nullable SelectionUpdatedCallback selectionUpdatedCallback) {
        mSelectionUpdatedCallback = selectionUpdatedCallback;
    }

    /**
     * @param questionsAnsweredCounts answered counts keyed by QuestionsAnsweredCountState.getFormattedDate
     */
    public void updateCalendar(@Nullable HashMap<String, Integer> questionsAnsweredCounts) {
        // A null map becomes an empty one, so every day shows no count until data arrives.
        mQuestionsAnsweredCounts = questionsAnsweredCounts != null ? questionsAnsweredCounts : new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * Adds the group of days before the oldest one shown. It may be called from a scroll callback
     * during layout, so the days are added on the next pass of the main loop, once.
     */
    public void loadPreviousWeek() {
        if (!bLoadingPreviousWeek) {
            bLoadingPreviousWeek = true;
            // Posting to the main looper keeps the list change out of any layout or scroll pass
            // that is running now.
            mHandler.post(() -> {
                // The new rows start at the old size. For example, with 7 days shown they go in at
                // positions 7 to 13.
                int start = mDays.size();
                addDays(mGroupSize);
                Debug.v("days: %d", mDays.size());
                notifyItemRangeInserted(start, mGroupSize);
                bLoadingPreviousWeek = false;
            });
        }
    }

    /**
     * Selects today again and reports it.
     */
    public void resetCalendar() {
        // This also reports today to the callback, because select always notifies when one is set.
        select(0);
    }

    // ------------------------------------------------------------------------------------------------------
    // RecyclerView.Adapter
    // ------------------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_activity_tracker_day, parent, false);
        // A group of days fills the width of the list.
        int width = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // The parent may not be measured yet, and then the cell keeps its width from the layout
        // file.
        if (width > 0) {
            // Integer division. For example, 1080 pixels across 7 days gives cells 154 pixels
            // wide, leaving 2 pixels over.
            view.getLayoutParams().width = width / mGroupSize;
        }
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        long day = mDays.get(position);
        // A day with no entry in the map gives null here.
        Integer count = mQuestionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(day));
        boolean selected = position == mSelectedPosition;

        holder.mDayOfWeek.setText(DateFormatUtils.format(day, "EEE"));
        holder.mDate.setText(DateFormatUtils.format(day, "d"));
        // Both a missing count and a count of 0 leave the cell blank.
        holder.mCount.setText(count != null && count > 0 ? String.valueOf(count) : "");
        holder.itemView.setSelected(selected);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, selected ? R.color.mastery_grey_xlight : android.R.color.transparent));
        // The spoken description says 0 where the cell shows nothing.
        holder.itemView.setContentDescription(QuestionsAnsweredCountState.getFormattedDate(day) + ": " + (count != null ? count : 0));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than taken from the bind, because rows can
            // move after inserts; NO_POSITION means the row is no longer in the adapter.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                select(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDays.size();
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    private void addDays(int count) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Starts from today minus the number of days already held, so a new group continues right
        // after the oldest day. For example, with 7 held it starts 7 days back.
        day.add(Calendar.DAY_OF_YEAR, -mDays.size());
        for (int i = 0; i < count; i++) {
            mDays.add(day.getTimeInMillis());
            // Calendar.add moves across month and year boundaries, so the days stay continuous.
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
    }

    private void select(int position) {
        int previousPosition = mSelectedPosition;
        mSelectedPosition = position;
        // Both rows are redrawn so that only one cell shows the selection. When the same day is
        // tapped again, that row is simply refreshed twice.
        notifyItemChanged(previousPosition);
        notifyItemChanged(position);
        if (mSelectionUpdatedCallback != null) {
            mSelectionUpdatedCallback.onSelectionUpdated(mDays.get(position));
        }
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {

        final TextView mDayOfWeek;
        final TextView mDate;
        final TextView mCount;

        DayViewHolder(@NonNull View itemView) {
            super(itemView);
            mDayOfWeek = itemView.findViewById(R.id.day_of_week);
            mDate = itemView.findViewById(R.id.date);
            mCount = itemView.findViewById(R.id.count);
        }
    }
}
