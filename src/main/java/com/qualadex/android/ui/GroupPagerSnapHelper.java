/*
 * Pages a horizontal list by groups of items through the SnapHelper callbacks. findSnapView picks
 * the attached group start nearest the leading edge, calculateDistanceToFinalSnap measures how far
 * to scroll it there, and findTargetSnapPosition turns a fling into the neighbouring group's
 * start. Both finders store their choice in the field that getNextSnapPosition reports.
 */
package com.qualadex.android.ui;

import android.graphics.PointF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps a horizontal list a whole group of items at a time: each page starts at a position that
 * is a multiple of the group size, aligned with the list's leading edge (the right edge for a
 * reversed layout). A fling moves one page.
 */
public class GroupPagerSnapHelper extends SnapHelper {

    private final int mGroupSize;
    private int mNextSnapPosition;
    @Nullable
    private OrientationHelper mOrientationHelper;

    public GroupPagerSnapHelper(int groupSize) {
        // Kept at least 1 so the modulo and page arithmetic never divide by zero.
        mGroupSize = Math.max(groupSize, 1);
    }

    /**
     * The first position of the page the list snaps (or last snapped) to.
     */
    public int getNextSnapPosition() {
        return mNextSnapPosition;
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // The vertical offset stays 0, so a manager that only scrolls vertically is never moved.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToLeadingEdge(layoutManager, targetView);
        }
        return out;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View snapView = null;
        int smallestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int position = child != null ? layoutManager.getPosition(child) : RecyclerView.NO_POSITION;
            // Only group starts qualify: with a group size of 3, positions 0, 3 and 6 are
            // candidates and 4 is skipped.
            if (position != RecyclerView.NO_POSITION && position % mGroupSize == 0) {
                int distance = Math.abs(distanceToLeadingEdge(layoutManager, child));
                if (distance < smallestDistance) {
                    smallestDistance = distance;
                    snapView = child;
                }
            }
        }
        // When no group start is attached, the previously recorded position is kept.
        if (snapView != null) {
            mNextSnapPosition = layoutManager.getPosition(snapView);
        }
        return snapView;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int itemCount = layoutManager.getItemCount();
        View currentView = findSnapView(layoutManager);
        if (itemCount == 0 || currentView == null) {
            return RecyclerView.NO_POSITION;
        }
        int currentPosition = layoutManager.getPosition(currentView);
        boolean forward = velocityX > 0;
        // In a reversed layout the later positions lie the other way.
        if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
            PointF vector = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager).computeScrollVectorForPosition(itemCount - 1);
            if (vector != null && vector.x < 0) {
                forward = !forward;
            }
        }
        // Example with 10 items and a group size of 3: a forward fling from 6 targets 9, and the
        // last page is (9 / 3) * 3 = 9, so the result is 9. From 9 the target 12 clamps to 9, and
        // a backward fling from 0 gives -3, which clamps to 0.
        int target = currentPosition + (forward ? mGroupSize : -mGroupSize);
        int lastPage = ((itemCount - 1) / mGroupSize) * mGroupSize;
        mNextSnapPosition = Math.max(0, Math.min(target, lastPage));
        return mNextSnapPosition;
    }

    private int distanceToLeadingEdge(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View view) {
        // The helper measures against one layout manager, so it is rebuilt whenever the list's
        // manager changes.
        if (mOrientationHelper == null || mOrientationHelper.getLayoutManager() != layoutManager) {
            mOrientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        boolean reversed = layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getReverseLayout();
        // A reversed layout aligns the item's end with the end padding line; otherwise its start
        // meets the start padding line. The signed result is the scroll distance that brings it
        // there.
        return reversed ? mOrientationHelper.getDecoratedEnd(view) - mOrientationHelper.getEndAfterPadding()
                : mOrientationHelper.getDecoratedStart(view) - mOrientationHelper.getStartAfterPadding();
    }
}
