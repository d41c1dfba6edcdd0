/*
 * Shows the sign-up form with first name, email and password, and sends them to
 * UserAccountActivity as a sign-in flagged for a new account. The base class tracks the email and
 * password states; this class adds the first name, whose state is recomputed on each edit. Each
 * edit calls enableAllButtons, which enables Create Account only when all three fields are valid,
 * and that enabled state also gates the keyboard's action.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.regex.Pattern;

/**
 * The sign-up screen (user action 101): first name, email and password sent as a registration.
 */
public class SignUpFragment extends BaseUserAccountFragment {

    /**
     * Letters, spaces, apostrophes, periods and hyphens.
     */
    private static final Pattern FIRST_NAME = Pattern.compile("[\\p{L} .'-]+");

    /**
     * The layout around the first-name field, which shows its error or focus state.
     */
    private TextInputLayout mFirstNameInputHolder;
    private TextInputEditText mFirstNameInput;
    /**
     * Starts EMPTY, so the button stays disabled until a valid name is typed.
     */
    private InputFieldState mFirstNameState = InputFieldState.EMPTY;

    public static SignUpFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        SignUpFragment signUpFragment = new SignUpFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        signUpFragment.setArguments(arguments);
        return signUpFragment;
    }

    @Override
    public void enableAllButtons(boolean enable) {
        super.enableAllButtons(enable);
        // Every field must be VALID; for example a valid email and password with an empty first
        // name leave the button disabled.
        setActionButtonEnabled(enable
                && mFirstNameState == InputFieldState.VALID
                && mEmailState == InputFieldState.VALID
                && mPasswordState == InputFieldState.VALID);
    }

    @Override
    void onActionButtonClick() {
        // The keyboard's Go also comes here: nothing is sent until every field is valid.
        if (!mActionButton.isEnabled()) {
            return;
        }
        // The trimmed first name is sent, while email and password go as the field text.
        super.onActionButtonClick();
        ((UserAccountActivity) mContext).signIn(getFieldText(mEmailInput), getFieldText(mPasswordInput), null, null,
                getFieldText(mFirstNameInput).trim(), true);
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        if (view.getId() == R.id.create_account) {
            // The create-account button and the keyboard action reach the same check.
            onActionButtonClick();
        } else {
            // The log-in link is handled by the base class.
            super.onClick(view);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView = inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Fields are set up before the action button and the terms text.
        setupFirstNameInput();
        // Next moves on to the password field that follows the email.
        setupEmailInput(EditorInfo.IME_ACTION_NEXT);
        setupPasswordInput();
        setupActionButton(R.id.create_account);
        setupTermsOfUse();

        TextView logInLinkTextView = view.findViewById(R.id.log_in);
        // The log-in link is handled by this class's onClick, which passes it to the base class.
        logInLinkTextView.setText(getLogInInsteadText());
        logInLinkTextView.setOnClickListener(this);
    }

    private void setupFirstNameInput() {
        mFirstNameInputHolder = mView.findViewById(R.id.first_name_holder);
        mFirstNameInput = mView.findViewById(R.id.first_name);
        // On losing focus, an empty name shows the required error and an invalid one shows the
        // invalid error; any other case, gaining focus included, just updates the focus style.
        mFirstNameInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && mFirstNameState == InputFieldState.EMPTY) {
                setFieldError(mFirstNameInputHolder, mErrorFieldRequired);
            } else if (!hasFocus && mFirstNameState == InputFieldState.INVALID) {
                setFieldError(mFirstNameInputHolder, mErrorFirstNameInvalid);
            } else {
                setFieldFocused(mFirstNameInputHolder, mFirstNameInput, hasFocus);
            }
        });
        mFirstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Trimmed first, so "  " is EMPTY, and surrounding spaces do not count against the
                // pattern.
                String firstName = charSequence.toString().trim();
                // The pattern must match the whole name: "Anne-Marie O'Neil" is VALID and "R2" is
                // INVALID.
                mFirstNameState = TextUtils.isEmpty(firstName) ? InputFieldState.EMPTY
                        : (FIRST_NAME.matcher(firstName).matches() ? InputFieldState.VALID : InputFieldState.INVALID);
                // Re-checks the action button on each keystroke with the new state.
                enableAllButtons(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }
}
