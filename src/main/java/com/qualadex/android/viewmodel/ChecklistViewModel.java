/*
 * Returns the first checklist, among the ids given to setArguments, that loads, has a state and is
 * either unfinished or requested as a single checklist, or null when none qualifies. setArguments
 * must run before doWork, since doWork reads all three fields. For the chosen checklist, each
 * item's navigation asset gets the dashboard name extras copied from the source navigation item,
 * then a tweak picked by the item's action string. Two actions also report completion through
 * ChecklistHelper and record the item id in the checklist state.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.NavigationItemAsset;

public class ChecklistViewModel extends BaseViewModel<ChecklistAsset> {
    private NavigationItemAsset mNavigationItemAsset;

    /**
     * When true, a completed checklist can still be returned; when false, completed checklists are
     * passed over in favour of later ids.
     */
    private boolean bSingleChecklist;
    /**
     * Tried in the given order, and loading stops at the first checklist that qualifies; null
     * makes doWork return null.
     */
    private int[] mChecklistIds;

    @Override
    ChecklistAsset doWork(@NonNull Context context) {
        if (mChecklistIds != null) {
            for (int checklistId : mChecklistIds) {
                ChecklistAsset checklistAsset = AssetHelper.loadChecklist(context, checklistId);

                // Preemptive check to skip and follow over to next Checklist if available.
                boolean skip = false;

                // If current Checklist does not exist then skip.
                if (checklistAsset == null) {
                    continue;
                }

                // If current Checklist has no state then skip.
                ChecklistState checklistState = checklistAsset.getChecklistState();
                // A checklist without state is skipped in both modes, which also keeps the switch
                // cases below from reading a null state.
                if (checklistState == null) {
                    skip = true;
                } else if (!bSingleChecklist && checklistState.isCompleted()) {
                    // If current Checklist is completed and not a single Checklist then skip.
                    skip = true;
                }

                // Process Completed Checklist actions.
                if (!skip) {
                    // Items are changed in place, so the returned checklist carries the edited
                    // navigation assets.
                    for (ChecklistItemAsset checklistItemAsset : checklistAsset.getChecklistItems()) {
                        NavigationItemAsset navigationItemAsset = checklistItemAsset.getNavigationItemAsset();
                        Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItemAsset);

                        String action = checklistItemAsset.getAction();

                        // The action must be non-null, because switching on a null String throws;
                        // actions not listed keep only the copied extras.
                        switch (action) {
                            case "Complete Mobile Mini Sim":
                                navigationItemAsset.getExtraBundle().putBoolean("Complete Mobile Mini Sim", true);
                                break;
                            case "Complete Tooltips Tour":
                                navigationItemAsset.getExtraBundle().putBoolean("key_onboarding_flow", true);
                                break;
                            case "Set Study Goal":
                                navigationItemAsset.setNavigationDestination("internal_study_goal");
                                break;
                            case "Create Account":
                                // The contains check stops the same item id from being reported
                                // and added twice within this state.
                                if (!checklistState.getCompletedChecklistItemIds().contains(checklistItemAsset.getId())) {
                                    ChecklistHelper.completedChecklistAction(context, "Create Account");
                                    checklistState.addCompletedChecklistItemId(checklistItemAsset.getId());
                                }
                                break;
                            case "Unlock Membership":
                                // Because of the && order, getUpgradeStatus is only queried for
                                // items not yet recorded as completed.
                                if (!checklistState.getCompletedChecklistItemIds().contains(checklistItemAsset.getId()) && UserHelper.getUpgradeStatus(context).status == UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE) {
                                    ChecklistHelper.completedChecklistAction(context, "Unlock Membership");
                                    checklistState.addCompletedChecklistItemId(checklistItemAsset.getId());
                                }
                                break;
                        }
                    }

                    // Example: ids {5, 7} with single mode off, where 5 is completed and 7 is not,
                    // returns checklist 7.
                    return checklistAsset;
                }
            }
        }
        return null;
    }

    /**
     * With no ids given, varargs yields an empty array and doWork returns null.
     */
    public void setArguments(NavigationItemAsset navigationItemAsset, boolean bSingleChecklist, int... checklistIds) {
        mNavigationItemAsset = navigationItemAsset;
        this.bSingleChecklist = bSingleChecklist;
        mChecklistIds = checklistIds;
    }
}
