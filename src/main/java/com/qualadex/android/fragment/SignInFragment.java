/*
 * Sign-in form built on the shared user-account base, with email and password inputs, a log-in
 * button, a forgot-password link, third-party login buttons and a sign-up link. The welcome text
 * and the email field are prefilled from the active user's stored record. Log-in passes the field
 * text to the hosting UserAccountActivity's signIn. Forgot-password switches to the reset-password
 * screen by putting a user action on a new navigation item.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

public class SignInFragment extends BaseUserAccountFragment {

    /**
     * Assigned in onViewCreated; enableAllButtons dereferences it, so it must run after the view
     * is set up.
     */
    private TextView mForgotPassword;

    public static SignInFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        SignInFragment signInFragment = new SignInFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        signInFragment.setArguments(arguments);
        return signInFragment;
    }

    @Override
    public void enableAllButtons(boolean enable) {
        super.enableAllButtons(enable);
        // The log-in button turns on only when enabling, the email is valid and the password is
        // not empty. Password content is not checked, so a valid email with a one-character
        // password enables it.
        boolean enableActionButton =
                enable
                        && mEmailState == InputFieldState.VALID
                        && mPasswordState != InputFieldState.EMPTY;
        setActionButtonEnabled(enableActionButton);
        mForgotPassword.setEnabled(enable);
    }

    @Override
    void onActionButtonClick() {
        super.onActionButtonClick();
        ((UserAccountActivity) mContext).signIn(getFieldText(mEmailInput), getFieldText(mPasswordInput), null, null, null, false);
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        int id = view.getId();
        // Only the log-in and forgot-password ids are handled here; every other click goes to the
        // base class.
        if (id == R.id.log_in) {
            onActionButtonClick();
        } else if (id == R.id.forgot_password) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mNavigationItemAsset);
            // The reset-password action goes on a new item built from the current one, and that
            // item is passed to setFragment.
            navigationItemAsset.getExtraBundle().putInt(UserAccountActivity.KEY_USER_ACTION, UserAccountActivity.USER_ACTION_RESET_PASSWORD);
            setFragment(navigationItemAsset);
            Analytics.getInstance().trackEvent(R.string.event_clicked_on_forgot_password);
        } else {
            super.onClick(view);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView = inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    void onPasswordInputFocusChanged(boolean hasFocus) {
        // Leaving the password field empty shows the required-field error. Any other focus change
        // only updates the focused styling.
        if (!hasFocus && (mPasswordState == InputFieldState.EMPTY)) {
            setFieldError(mPasswordInputHolder, mErrorFieldRequired);
        } else {
            setFieldFocused(mPasswordInputHolder, mPasswordInput, hasFocus);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set up inputs.
        setupEmailInput(EditorInfo.IME_ACTION_NEXT);
        setupPasswordInput();
        setupTermsOfUse();

        // Set up action button (call to action).
        setupActionButton(R.id.log_in);

        // Set up welcome text.
        String welcomeText = getString(R.string.welcome_back);

        // Without a stored active user, the generic welcome text stays and the email field is left
        // unfilled.
        UserAsset userAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        if (userAsset != null) {
            String firstName = userAsset.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                welcomeText = getString(R.string.welcome_back_x, firstName);
            }
            String email = userAsset.getEmail();
            boolean hasFacebookAuthToken = !TextUtils.isEmpty(userAsset.getFacebookAuthenticationToken());
            boolean hasGoogleAuthToken = !TextUtils.isEmpty(userAsset.getGoogleAuthenticationToken());
            // Accounts holding a Facebook or Google token do not get their email prefilled; only
            // non-empty emails are prefilled.
            boolean isSSOAccount = hasFacebookAuthToken || hasGoogleAuthToken;
            if (!TextUtils.isEmpty(email) && !isSSOAccount) {
                setEmailInputValue(email);
            }
        }

        TextView welcomeTextView = view.findViewById(R.id.title);
        welcomeTextView.setText(welcomeText);

        // Set up third-party buttons.
        setupThirdPartyLoginButtons(R.string.log_in_with_facebook, R.string.log_in_with_google);

        // Set up links.
        setupTermsOfUse();

        mForgotPassword = view.findViewById(R.id.forgot_password);
        mForgotPassword.setOnClickListener(this);

        TextView signUpLinkTextView = view.findViewById(R.id.sign_up);
        // The sign-up link text and its click both come from the base class.
        signUpLinkTextView.setText(getSignUpInsteadText());
        signUpLinkTextView.setOnClickListener(this);
    }

}
