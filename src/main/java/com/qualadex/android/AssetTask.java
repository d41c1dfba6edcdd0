/*
 * Saves the BaseState given through initStateTask using AssetHelper when the task runs;
 * initStateTask must be called first, since a null state makes processTask do nothing.
 */
package com.qualadex.android;

import android.content.Context;

import com.qualadex.android.model.BaseState;

class AssetTask extends BaseTask {

    private BaseState mBaseState;

    AssetTask(Context context) {
        super(context);
    }

    @Override
    protected void processTask() {
        Debug.v();
        if (mBaseState != null) {
            AssetHelper.saveState(mContext, mBaseState);
        }
    }

    void initStateTask(BaseState baseState) {
        mBaseState = baseState;
    }
}
