/*
 * Shows the forgot-password form, which has a single email field and a reset button. The shared
 * user-account base class tracks the email's validity; here the button is enabled only while the
 * email is valid. A tap on the button sends the email to the UserAccountActivity's password-reset
 * request.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The forgot-password screen (user action 103): the email the backend sends a reset link to.
 */
public class ForgotPasswordFragment extends BaseUserAccountFragment {

    public static ForgotPasswordFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        forgotPasswordFragment.setArguments(arguments);
        return forgotPasswordFragment;
    }

    /**
     * Disabling always wins; enabling the action button also needs a valid email.
     */
    @Override
    public void enableAllButtons(boolean enable) {
        super.enableAllButtons(enable);
        setActionButtonEnabled(enable && mEmailState == InputFieldState.VALID);
    }

    @Override
    void onActionButtonClick() {
        // The base class handles the click first, then the reset is requested with the email
        // field's text.
        super.onActionButtonClick();
        ((UserAccountActivity) mContext).requestPasswordReset(getFieldText(mEmailInput));
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        // Only the reset button is handled; clicks on other views are ignored here.
        if (view.getId() == R.id.reset_password) {
            onActionButtonClick();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is also kept in mView.
        return mView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Email is the only field, so its keyboard action is Done.
        setupEmailInput(EditorInfo.IME_ACTION_DONE);
        setupActionButton(R.id.reset_password);
    }
}
