/*
 * Shared base for the sign-up and log-in screens. It builds the email and password fields from
 * view stubs, recomputes each field's state on every edit, and shows a required or invalid error
 * when a field loses focus. It also wires the optional Facebook button and the Google button to
 * the hosting UserAccountActivity. onCreate must run before any focus change so the cached error
 * messages exist, and the setup methods need mView in place. Tapping Go disables the third-party
 * buttons until the next edit in either field, and the class also builds the styled switch-screen
 * prompts and a terms sentence with two clickable links.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.CustomClickableSpan;

public abstract class BaseUserAccountFragment extends BaseFragment {

    /**
     * Set by the text watchers on every edit and read only when focus leaves a field; a field
     * starts EMPTY, so leaving it untouched shows the required error.
     */
    enum InputFieldState { EMPTY, INVALID, VALID }

    Button mActionButton;
    TextInputEditText mEmailInput;
    TextInputEditText mPasswordInput;
    TextInputLayout mEmailInputHolder;
    TextInputLayout mPasswordInputHolder;
    /**
     * Held as plain View so the layout may use any clickable widget; its label is set only when it
     * is a Button.
     */
    View mFacebookButton;
    View mGoogleButton;

    InputFieldState mEmailState = InputFieldState.EMPTY;
    InputFieldState mPasswordState = InputFieldState.EMPTY;

    /**
     * Resolved once in onCreate so the focus handlers can show them without looking up resources
     * on each focus change.
     */
    String mErrorFieldRequired;
    String mErrorFirstNameInvalid;
    String mErrorEmailInvalid;
    String mErrorPasswordInvalid;

    @Override
    public void updateView(int updateFlags) {
        // No update handling.
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        int id = view.getId();

        // The first two branches cast mContext, so the host must be a UserAccountActivity or the
        // cast throws.
        if (id == R.id.facebook_button) {
            ((UserAccountActivity) mContext).startFacebookLogin();
        } else if (id == R.id.google_button) {
            ((UserAccountActivity) mContext).startGoogleLogin();
        } else if (id == R.id.sign_up) {
            Analytics.getInstance().trackEvent(R.string.event_tapped_sign_up_from_welcome);

            // Builds a new asset from the current one, adds the sign-up action under the
            // activity's user-action key and passes it to setFragment.
            NavigationItemAsset signupActivityArgs = new NavigationItemAsset(mNavigationItemAsset);
            signupActivityArgs.getExtraBundle().putInt(UserAccountActivity.KEY_USER_ACTION, UserAccountActivity.USER_ACTION_SIGN_UP);
            setFragment(signupActivityArgs);
        } else if (id == R.id.log_in) {
            Analytics.getInstance().trackEvent(R.string.event_tapped_i_have_account_from_welcome);

            NavigationItemAsset loginActivityArgs = new NavigationItemAsset(mNavigationItemAsset);
            loginActivityArgs.getExtraBundle().putInt(UserAccountActivity.KEY_USER_ACTION, UserAccountActivity.USER_ACTION_LOG_IN);
            setFragment(loginActivityArgs);
        }
    }

    /**
     * Returns the plain lead-in followed by the HTML-formatted label, coloured blue over its whole
     * length; TextUtils.concat keeps the span, so the result can go straight onto a TextView.
     */
    protected CharSequence getSignUpInsteadText() {
        // Convert HTML to SpannableText.
        @SuppressWarnings("deprecation")
        SpannableString hlt = new SpannableString(Html.fromHtml(getString(R.string.sign_up_bold), Html.FROM_HTML_MODE_COMPACT));
        hlt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mastery_blue_500)), 0, hlt.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(getString(R.string.dont_have_an_account), hlt);
    }

    /**
     * Same construction as getSignUpInsteadText, using the log-in label and its own lead-in.
     */
    protected CharSequence getLogInInsteadText() {
        // Convert HTML to SpannableText.
        @SuppressWarnings("deprecation")
        SpannableString hlt = new SpannableString(Html.fromHtml(getString(R.string.log_in_bold), Html.FROM_HTML_MODE_COMPACT));
        hlt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mastery_blue_500)), 0, hlt.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(getString(R.string.already_have_an_account), hlt);
    }

    /**
     * Only the third-party buttons are toggled; the action button has setActionButtonEnabled. The
     * null checks matter because mFacebookButton stays null when Facebook login is off, and both
     * stay null until setupThirdPartyLoginButtons runs.
     */
    public void enableAllButtons(boolean enable) {
        if (mFacebookButton != null) {
            mFacebookButton.setEnabled(enable);
        }

        if (mGoogleButton != null) {
            mGoogleButton.setEnabled(enable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorFieldRequired = getString(R.string.ua_required);
        mErrorFirstNameInvalid = getString(R.string.ua_invalid_characters_found);
        mErrorEmailInvalid = getString(R.string.ua_sorry_email_invalid);
        mErrorPasswordInvalid = getString(R.string.ua_must_be_at_least_8_characters);
    }

    String getFieldText(@NonNull TextInputEditText textField) {
        Editable text = textField.getText();
        String fieldText = text != null ? text.toString() : "";

        if (textField.equals(mEmailInput)) {
            fieldText = fieldText.toLowerCase().trim();
        }

        return fieldText;
    }

    /**
     * Leaving the field shows the required message for EMPTY and the invalid-email message for
     * INVALID. Gaining focus, or leaving a VALID field, clears the error, and the keyboard is
     * shown only on gaining focus.
     */
    void onEmailInputFocusChanged(boolean hasFocus) {
        if (!hasFocus && mEmailState == InputFieldState.EMPTY) {
            setFieldError(mEmailInputHolder, mErrorFieldRequired);
        } else if (!hasFocus && mEmailState == InputFieldState.INVALID) {
            setFieldError(mEmailInputHolder, mErrorEmailInvalid);
        } else {
            setFieldFocused(mEmailInputHolder, mEmailInput, hasFocus);
        }
    }

    /**
     * Same rules as the email handler, with the minimum-length message for INVALID.
     */
    void onPasswordInputFocusChanged(boolean hasFocus) {
        if (!hasFocus && mPasswordState == InputFieldState.EMPTY) {
            setFieldError(mPasswordInputHolder, mErrorFieldRequired);
        } else if (!hasFocus && mPasswordState == InputFieldState.INVALID) {
            setFieldError(mPasswordInputHolder, mErrorPasswordInvalid);
        } else {
            setFieldFocused(mPasswordInputHolder, mPasswordInput, hasFocus);
        }
    }

    /**
     * The third-party buttons stay disabled until the next edit in either field, because both text
     * watchers call enableAllButtons(true).
     */
    void onActionButtonClick() {
        Utils.hideKeyboard(mContext, mActionButton);

        enableAllButtons(false);
    }

    void setupThirdPartyLoginButtons(@StringRes int facebookString, @StringRes int googleString) {
        Debug.v();

        // Facebook is looked up, shown and wired only when the activity enables it; otherwise
        // mFacebookButton remains null. The Google button is always wired, but its visibility is
        // left as the layout sets it.
        boolean isFacebookLoginEnabled = ((UserAccountActivity) mContext).isFacebookLoginEnabled();
        if (isFacebookLoginEnabled) {
            mFacebookButton = mView.findViewById(R.id.facebook_button);
            mFacebookButton.setVisibility(View.VISIBLE);
            mFacebookButton.setOnClickListener(this);

            if (mFacebookButton instanceof Button) {
                ((Button) mFacebookButton).setText(facebookString);
            }
        }

        mGoogleButton = mView.findViewById(R.id.google_button);
        mGoogleButton.setOnClickListener(this);

        if (mGoogleButton instanceof Button) {
            ((Button) mGoogleButton).setText(googleString);
        }
    }

    void setupEmailInput(int imeOption) {
        ViewStub emailHolderStub = mView.findViewById(R.id.email_holder);
        // A ViewStub inflates only once and then leaves the hierarchy, so a second call on the
        // same view finds no stub and fails.
        mEmailInputHolder = (TextInputLayout) emailHolderStub.inflate();
        mEmailInput = mEmailInputHolder.findViewById(R.id.email);
        mEmailInput.setImeOptions(imeOption);
        mEmailInput.setOnFocusChangeListener((view, hasFocus) -> onEmailInputFocusChanged(hasFocus));
        mEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Non-empty text that fails the platform email pattern is INVALID; the raw text is
                // matched, not the trimmed lowercase form returned by getFieldText.
                mEmailState = TextUtils.isEmpty(charSequence) ? InputFieldState.EMPTY :
                        (Patterns.EMAIL_ADDRESS.matcher(charSequence).matches() ? InputFieldState.VALID : InputFieldState.INVALID);
                // Any edit re-enables the third-party buttons that onActionButtonClick disabled.
                enableAllButtons(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Prefills an email passed in the navigation extras; a missing or empty value leaves the
        // field blank.
        String existingEmail = mNavigationItemAsset.getExtraBundle().getString("key_email");
        if (!TextUtils.isEmpty(existingEmail)) {
            setEmailInputValue(existingEmail);
        }
    }

    /**
     * Because setText goes through the text watcher, mEmailState is updated just as it would be
     * for typed input.
     */
    void setEmailInputValue(@NonNull String emailValue) {
        // Set the text asynchronously on the view's message queue.
        mEmailInput.post(() -> mEmailInput.setText(emailValue));
    }

    void setupPasswordInput() {
        ViewStub passwordHolderStub = mView.findViewById(R.id.password_holder);
        // Same one-time stub inflation rule as the email field.
        mPasswordInputHolder = (TextInputLayout) passwordHolderStub.inflate();
        mPasswordInput = mPasswordInputHolder.findViewById(R.id.password);
        mPasswordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        mPasswordInput.setOnFocusChangeListener((view, hasFocus) -> onPasswordInputFocusChanged(hasFocus));
        mPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                InputFieldState lastState = mPasswordState;
                // Any non-empty text shorter than 8 characters is INVALID: 7 characters gives
                // INVALID and 8 gives VALID.
                mPasswordState = TextUtils.isEmpty(charSequence) ? InputFieldState.EMPTY :
                        (charSequence.length() < 8 ? InputFieldState.INVALID : InputFieldState.VALID);

                // Clear any shown error once the password becomes valid.
                if (mPasswordState == InputFieldState.VALID && lastState != mPasswordState) {
                    // Runs only on the edit that first reaches VALID, not on each later keystroke.
                    // Passing the current focus clears the error and keeps the keyboard up if the
                    // field is focused.
                    setFieldFocused(mPasswordInputHolder, mPasswordInput, mPasswordInput.hasFocus());
                }

                enableAllButtons(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Go on the keyboard triggers the same keyboard hiding and button disabling; returning
        // true consumes only that action, so other IME actions keep their default handling.
        mPasswordInput.setOnEditorActionListener((view, actionId, event) -> {
            boolean isActionGo = (actionId == EditorInfo.IME_ACTION_GO);
            if (isActionGo) {
                onActionButtonClick();
            }

            return isActionGo;
        });
    }

    void setupActionButton(@IdRes int buttonId) {
        mActionButton = mView.findViewById(buttonId);
        mActionButton.setSelected(true);
        mActionButton.setOnClickListener(this);
    }

    void setupTermsOfUse() {
        Debug.v();

        String termsOfUse = getString(R.string.terms_and_conditions);
        String privacyPolicy = getString(R.string.privacy_policy);
        // The sentence is the lead-in, terms label, joiner and privacy label concatenated, so both
        // labels appear in it verbatim.
        String text = getString(R.string.by_continuing_you_agree_to_the)
                + termsOfUse
                + getString(R.string.and)
                + privacyPolicy;

        SpannableString spannableString = new SpannableString(text);

        // Each span opens its page in a Custom Tab, passing the user-account value string as the
        // third argument.
        CustomClickableSpan eula = new CustomClickableSpan(mContext, R.color.mastery_blue_500, view -> {
            Utils.openUrlInCustomTabs(mContext, "https://terms.example/eula", mContext.getString(R.string.value_user_account));
        });
        // indexOf finds the first occurrence, so the span assumes the label does not also appear
        // earlier in the sentence; the end index is the start plus the label length.
        int termsOfUseStartIndex = text.indexOf(termsOfUse);
        int termsOfUseEndIndex = termsOfUseStartIndex + termsOfUse.length();
        spannableString.setSpan(eula, termsOfUseStartIndex, termsOfUseEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        CustomClickableSpan privacy = new CustomClickableSpan(mContext, R.color.mastery_blue_500, view -> {
            Utils.openUrlInCustomTabs(mContext, "https://terms.example/privacy", mContext.getString(R.string.value_user_account));
        });
        int privacyPolicyStartIndex = text.indexOf(privacyPolicy);
        int privacyPolicyEndIndex = privacyPolicyStartIndex + privacyPolicy.length();
        spannableString.setSpan(privacy, privacyPolicyStartIndex, privacyPolicyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView termsOfUseTextView = mView.findViewById(R.id.terms_of_use);
        // LinkMovementMethod is needed for taps on the clickable spans to reach their handlers.
        termsOfUseTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsOfUseTextView.setText(spannableString);
    }

    void setActionButtonEnabled(boolean enable) {
        // The null check lets this be called before setupActionButton has run.
        if (mActionButton != null) {
            mActionButton.setEnabled(enable);
        }
    }

    void setFieldFocused(@NonNull TextInputLayout fieldHolder, @NonNull TextInputEditText field, boolean hasFocus) {
        // Clears any error first, whether or not the keyboard is then shown.
        fieldHolder.setError(null);

        if (hasFocus) {
            Utils.showKeyboard(mContext, field);
        }
    }

    void setFieldError(@NonNull TextInputLayout fieldHolder, @NonNull String error) {
        fieldHolder.setError(error);
    }
}
