/*
 * Builds and shows a configurable alert-style dialog fragment whose header, icon, graphic, title,
 * subtitle, item list and up to three buttons each appear only when a value for it was set.
 * Builder collects the settings, and create() writes the plain values into an arguments Bundle
 * while assigning the listeners and the context directly onto the new instance. onCreate copies
 * the Bundle back into fields. onCreateDialog then optionally overrides text and icon from
 * product-var JSON, inflates the layout, reveals the configured views and routes button taps
 * through onClick. show() adds the fragment to the hosting activity.
 */
package com.qualadex.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The fragment implements DialogInterface so it can pass itself as the dialog argument to every
 * click listener. Each ARGS_ key below must be written in Builder.create() and read in onCreate()
 * with the same Bundle type (CharSequence, int, float, boolean or CharSequence array), or the read
 * falls back to its default.
 */
public class CustomDialogFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface {

    // dialog arguments
    private static final String ARGS_HEADER_TITLE                        = "args_header_title";
    private static final String ARGS_ICON                                = "args_icon";
    private static final String ARGS_ICON_HEIGHT_DIMEN                   = "args_icon_height_dimen";
    private static final String ARGS_ICON_URL                            = "args_icon_url";
    private static final String ARGS_GRAPHIC_LAYOUT                      = "args_graphic_layout";
    private static final String ARGS_TITLE                               = "args_title";
    private static final String ARGS_TITLE_SIZE_DIMEN                    = "args_title_size_dimen";
    private static final String ARGS_SUB_TITLE                           = "args_sub_title";
    private static final String ARGS_SUB_TITLE_LINE_HEIGHT_MULTIPLIER    = "args_sub_title_line_height_multiplier";
    private static final String ARGS_POSITIVE_BUTTON_TEXT                = "args_positive_button_text";
    private static final String ARGS_NEGATIVE_BUTTON_TEXT                = "args_negative_button_text";
    private static final String ARGS_NEUTRAL_BUTTON_TEXT                 = "args_neutral_button_text";
    private static final String ARGS_CANCELABLE                          = "args_cancelable";
    private static final String ARGS_POSITIVE_BUTTON_BACKGROUND_COLOR_ID = "args_positive_button_background_color_id";
    private static final String ARGS_POSITIVE_BUTTON_ALL_CAPS            = "args_positive_button_all_caps";
    private static final String ARGS_DISABLE_AUTO_DISMISS                = "args_disable_auto_dismiss";
    private static final String ARGS_PRODUCT_VAR_TYPE_ID                 = "args_product_var_type_id";
    private static final String ARGS_ITEMS                               = "args_items";
    private static final String ARGS_CLOSE_ICON                          = "args_close_icon";

    // dialog resources
    private CharSequence mHeaderTitle;
    /**
     * Drawable resource id; 0 means no drawable icon.
     */
    private int          mIcon;
    /**
     * Dimension resource id for the icon height. 0 keeps the layout's height, and it is applied
     * only on the drawable path, never for a URL icon.
     */
    private int          mIconHeightDimen;
    /**
     * When non-empty it takes precedence over mIcon. onCreateDialog may replace it with the
     * product-var attachment URL.
     */
    private String       mIconUrl;
    private int          mGraphicLayout;
    private CharSequence mTitle;
    private int          mTitleSizeDimen;
    private CharSequence mSubTitle;
    /**
     * Zero leaves the subtitle's default line height untouched.
     */
    private float        mSubTitleLineHeightMultiplier;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private CharSequence mNeutralButtonText;
    /**
     * Applied to both the Dialog and the fragment in onCreateDialog. It is false when no arguments
     * exist, even though Builder defaults it to true.
     */
    private boolean      mCancelable;
    /**
     * Color resource id used to tint the positive button; 0 means no tint.
     */
    private int          mPositiveButtonBackgroundColorId;
    private boolean      mPositiveButtonAllCaps;
    /**
     * Null hides the item list. A non-null array, even an empty one, shows the list container and
     * removes the holder padding.
     */
    private CharSequence[] mItems;

    /**
     * String resource id whose text is the key passed to AssetHelper.loadProductVar. Only values
     * above 0 enable the overrides.
     */
    private int mProductVarTypeId;

    /**
     * When true, button and close-icon taps leave the dialog open. Item taps ignore this flag.
     */
    private boolean mDisableAutoDismiss;

    /**
     * Called at the end of onCreateDialog, after the views are configured but before the Dialog is
     * returned.
     */
    private OnDialogCreatedListener mOnDialogCreatedListener;

    /**
     * These three listeners are assigned by Builder.create() and are never stored in the arguments
     * Bundle.
     */
    private DialogInterface.OnClickListener mPositiveButtonListener;
    private DialogInterface.OnClickListener mNegativeButtonListener;
    private DialogInterface.OnClickListener mNeutralButtonListener;
    /**
     * The close icon shares the neutral button's listener in onClick.
     */
    private boolean         mCloseIcon;

    /**
     * Required by DialogInterface. It only logs, so a listener calling cancel() on its dialog
     * argument does not close anything.
     */
    @Override
    public void cancel() {
        Debug.v();
    }

    /**
     * These getters return the current field values. Once onCreateDialog has run, they reflect any
     * product-var overrides.
     */
    @Nullable
    public String getNegativeButtonText() {
        return mNegativeButtonText != null ? mNegativeButtonText.toString() : null;
    }

    @Nullable
    public String getPositiveButtonText() {
        return mPositiveButtonText != null ? mPositiveButtonText.toString() : null;
    }

    @Nullable
    public String getTitle() {
        return mTitle != null ? mTitle.toString() : null;
    }

    @Override
    public void onClick(View view) {
        Debug.v();

        // The which argument is always 0, so a listener shared between buttons cannot tell them
        // apart by this value.
        int what = 0;

        int id = view.getId();

        // A button whose listener is null still reaches the auto-dismiss step below.
        if (id == R.id.button_positive) {
            if (null != mPositiveButtonListener) {
                mPositiveButtonListener.onClick(this, what);
            }
        } else if (id == R.id.button_negative) {
            if (null != mNegativeButtonListener) {
                mNegativeButtonListener.onClick(this, what);
            }
        } else if (id == R.id.button_neutral || id == R.id.close_icon) {
            if (null != mNeutralButtonListener) {
                mNeutralButtonListener.onClick(this, what);
            }
        }

        // dismissAllowingStateLoss lets a tap that arrives after the activity saved its state
        // dismiss without throwing.
        if (!mDisableAutoDismiss) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // Without arguments every field keeps its Java default: null, 0, 0f or false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mHeaderTitle = bundle.getCharSequence(ARGS_HEADER_TITLE);
            mIcon = bundle.getInt(ARGS_ICON);
            mIconHeightDimen = bundle.getInt(ARGS_ICON_HEIGHT_DIMEN);
            mIconUrl = bundle.getString(ARGS_ICON_URL);
            mGraphicLayout = bundle.getInt(ARGS_GRAPHIC_LAYOUT);
            mTitle = bundle.getCharSequence(ARGS_TITLE);
            mTitleSizeDimen = bundle.getInt(ARGS_TITLE_SIZE_DIMEN);
            mSubTitle = bundle.getCharSequence(ARGS_SUB_TITLE);
            mSubTitleLineHeightMultiplier = bundle.getFloat(ARGS_SUB_TITLE_LINE_HEIGHT_MULTIPLIER);
            mPositiveButtonText = bundle.getCharSequence(ARGS_POSITIVE_BUTTON_TEXT);
            mNegativeButtonText = bundle.getCharSequence(ARGS_NEGATIVE_BUTTON_TEXT);
            mNeutralButtonText = bundle.getCharSequence(ARGS_NEUTRAL_BUTTON_TEXT);
            mCancelable = bundle.getBoolean(ARGS_CANCELABLE);
            mPositiveButtonBackgroundColorId = bundle.getInt(ARGS_POSITIVE_BUTTON_BACKGROUND_COLOR_ID);
            mPositiveButtonAllCaps = bundle.getBoolean(ARGS_POSITIVE_BUTTON_ALL_CAPS);
            mDisableAutoDismiss = bundle.getBoolean(ARGS_DISABLE_AUTO_DISMISS);
            mProductVarTypeId = bundle.getInt(ARGS_PRODUCT_VAR_TYPE_ID);
            mItems = bundle.getCharSequenceArray(ARGS_ITEMS);
            mCloseIcon = bundle.getBoolean(ARGS_CLOSE_ICON);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Debug.v();

        // mContext is the inherited field set by Builder.create(), so a fragment made without the
        // Builder has no context here.
        final LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Inflated with a null parent because the AlertDialog hosts the view once it is passed to
        // setView.
        ViewGroup view = (ViewGroup)layoutInflater.inflate(R.layout.dialog_custom_view, null);
        builder.setView(view);

        // Product-var overrides run before any view is filled, so the JSON values win over the
        // Builder values. A field is replaced only when its JSON value is non-null, and the
        // secondary text goes to the neutral button.
        if (mProductVarTypeId > 0) {
            // getString turns the stored resource id into the lookup key. The JSON is then parsed
            // into DialogProductVar with a plain Gson instance.
            String productVarJSON = AssetHelper.loadProductVar(mContext, getString(mProductVarTypeId), null);
            Gson gson = new Gson();
            DialogProductVar productVar = gson.fromJson(productVarJSON, DialogProductVar.class);
            if (productVar != null) {
                // attachment_id is 0 when the JSON lacks it. A null attachment leaves mIconUrl as
                // the Builder set it.
                AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, productVar.attachment_id);
                if (attachmentAsset != null) {
                    mIconUrl = attachmentAsset.getLargeContentUrl();
                }
                if (productVar.title != null) {
                    mTitle = productVar.title;
                }
                if (productVar.body_text != null) {
                    mSubTitle = productVar.body_text;
                }
                if (productVar.primary_button_text != null) {
                    mPositiveButtonText = productVar.primary_button_text;
                }
                if (productVar.secondary_button_text != null) {
                    mNeutralButtonText = productVar.secondary_button_text;
                }
            }
        }

        // The header container and its title are both revealed. setContent receives null as its
        // first argument and the plain string form of the text.
        if (mHeaderTitle != null) {
            view.findViewById(R.id.view_header).setVisibility(View.VISIBLE);
            ContentSmartView headerTitle = view.findViewById(R.id.title_header);
            headerTitle.setVisibility(View.VISIBLE);
            headerTitle.setContent(null, mHeaderTitle.toString());
        }

        // A non-empty URL wins over mIcon. For example, a URL together with a drawable id loads
        // only the URL, and the drawable and mIconHeightDimen are ignored.
        if (!TextUtils.isEmpty(mIconUrl) || mIcon != 0) {
            ImageView icon = view.findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(mIconUrl)) {
                // keep the dialog hidden until the icon has loaded or failed
                view.setVisibility(View.INVISIBLE);
                // Both outcomes reveal the view, so a failed load still shows the dialog, just
                // without the icon image.
                final Callback callback = new Callback() {
                    private void showDialogView() {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onError(Exception exception) {
                        showDialogView();
                    }

                    @Override
                    public void onSuccess() {
                        showDialogView();
                    }
                };
                // Picasso loads asynchronously, and the callback runs after onCreateDialog has
                // already returned.
                Picasso.get().load(mIconUrl).into(icon, callback);
            } else {
                icon.setImageDrawable(ContextCompat.getDrawable(mContext, mIcon));

                if (mIconHeightDimen != 0) {
                    ViewGroup.LayoutParams iconLayoutParams = icon.getLayoutParams();
                    // The height is changed in place on the existing layout params; the params
                    // object is never set back on the view.
                    iconLayoutParams.height = getResources().getDimensionPixelSize(mIconHeightDimen);
                }
            }
        }

        // The graphic is inflated with a null parent, so the root layout params of that layout
        // file are not applied inside the FrameLayout.
        if (mGraphicLayout != 0) {
            FrameLayout graphicLayout = view.findViewById(R.id.graphic_layout);
            graphicLayout.setVisibility(View.VISIBLE);

            View graphic = layoutInflater.inflate(mGraphicLayout, null);
            graphicLayout.addView(graphic);
        }

        if (mTitle != null) {
            ContentSmartView title = view.findViewById(R.id.title);
            title.setVisibility(View.VISIBLE);
            // The title is always bold, whether it came from the Builder or from product-var JSON.
            title.setTextFontWeight(getResources().getInteger(R.integer.font_weight_bold), true);

            if (mTitleSizeDimen != 0) {
                // The pixel size of the dimension resource is passed on, and its meaning depends
                // on ContentSmartView.setTextSize.
                title.setTextSize(getResources().getDimensionPixelSize(mTitleSizeDimen));
            }

            title.setContent(null, mTitle.toString());
        }

        if (mSubTitle != null) {
            ContentSmartView subtitle = view.findViewById(R.id.subtitle);
            subtitle.setVisibility(View.VISIBLE);

            // 0 means unset; any other value, including one below 1, is passed straight through.
            if (mSubTitleLineHeightMultiplier != 0) {
                subtitle.setLineHeightMultiplier(mSubTitleLineHeightMultiplier);
            }

            subtitle.setContent(null, mSubTitle.toString());
        }

        if (mItems != null) {
            ViewGroup itemGroup = view.findViewById(R.id.items);
            itemGroup.setVisibility(View.VISIBLE);

            for (int i = 0; i < mItems.length; i++) {
                // index captures the loop position for the lambda, so the third row reports 2 to
                // the listener.
                final int index = i;

                View itemView = layoutInflater.inflate(R.layout.dialog_custom_item, itemGroup, false);
                TextView itemText = itemView.findViewById(R.id.item_name);
                itemText.setText(mItems[i]);
                itemText.setOnClickListener(v -> {
                    Debug.v();

                    // A tap dismisses only when an item listener exists; without one, tapping an
                    // item only logs.
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(this, index);
                        dismissAllowingStateLoss();
                    }
                });

                itemGroup.addView(itemView);
            }

            // Zeroes the holder padding whenever items are shown.
            view.findViewById(R.id.holder).setPadding(0, 0, 0, 0);
        }

        if (mPositiveButtonText != null) {
            Button button = view.findViewById(R.id.button_positive);
            button.setVisibility(View.VISIBLE);
            button.setText(mPositiveButtonText);
            button.setOnClickListener(this);
            // All-caps is applied every time, so positive text stays as written unless allCaps was
            // requested through the four-argument setPositiveButton.
            button.setAllCaps(mPositiveButtonAllCaps);

            if (mPositiveButtonBackgroundColorId != 0) {
                button.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(mContext, mPositiveButtonBackgroundColorId)));
            }
        }

        if (mNegativeButtonText != null) {
            Button button = view.findViewById(R.id.button_negative);
            button.setVisibility(View.VISIBLE);
            button.setText(mNegativeButtonText);
            button.setOnClickListener(this);
        }

        if (mNeutralButtonText != null) {
            Button button = view.findViewById(R.id.button_neutral);
            button.setVisibility(View.VISIBLE);
            button.setText(mNeutralButtonText);
            button.setOnClickListener(this);
        }

        // The close icon needs no text and is wired to this fragment's onClick like the buttons.
        if (mCloseIcon) {
            View button = view.findViewById(R.id.close_icon);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }

        Dialog dialog = builder.create();

        // The same flag controls back-press cancelling and outside-touch cancelling.
        dialog.setCancelable(mCancelable);
        dialog.setCanceledOnTouchOutside(mCancelable);

        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // DialogFragment applies its own cancelable flag to the dialog it shows, so it is kept
        // equal to mCancelable.
        setCancelable(mCancelable);

        if (null != mOnDialogCreatedListener) {
            mOnDialogCreatedListener.onDialogCreated(this);
        }

        return dialog;
    }

    // public methods
    public void show() {
        Debug.v();

        // Requires mContext to be a FragmentActivity, or the cast throws; a finishing activity
        // gets no transaction.
        FragmentActivity activity = (FragmentActivity)mContext;
        if ((activity != null) && !activity.isFinishing()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Uses the class simple name as the tag for every instance. The commit allows state
            // loss so a call after the activity saved state does not throw.
            transaction.add(this, CustomDialogFragment.class.getSimpleName()).commitAllowingStateLoss();
        }
    }

    /**
     * Receives the fragment once its dialog views are configured, for example to adjust views
     * before display.
     */
    public interface OnDialogCreatedListener {
        void onDialogCreated(CustomDialogFragment dialog);
    }

    /**
     * Collects the dialog settings in fields that mirror the fragment's own. Every unset value
     * stays 0, null or false, except mCancelable, which starts as true. Each setter returns the
     * Builder for chaining.
     */
    public static class Builder {

        private final Context mContext;

        // builder resources
        private CharSequence     mHeaderTitle;
        private int              mIcon;
        private int              mIconHeightDimen;
        private String           mIconUrl;
        private int              mGraphicLayout;
        private CharSequence     mTitle;
        private int              mTitleSizeDimen;
        private CharSequence     mSubTitle;
        private float            mSubTitleLineHeightMultiplier;
        private CharSequence     mPositiveButtonText;
        private CharSequence     mNegativeButtonText;
        private CharSequence     mNeutralButtonText;
        private boolean          mCancelable                     = true;
        private int              mPositiveButtonBackgroundColorId;
        private boolean          mPositiveButtonAllCaps;
        private CharSequence[]   mItems;

        private int mProductVarTypeId;

        private boolean mDisableAutoDismiss;

        private BaseDialogFragment.OnDismissListener mOnDismissListener;
        private DialogInterface.OnClickListener      mOnClickListener;

        private DialogInterface.OnClickListener mPositiveButtonListener;
        private DialogInterface.OnClickListener mNegativeButtonListener;
        private DialogInterface.OnClickListener mNeutralButtonListener;

        private boolean mCloseIcon;

        private CustomDialogFragment.OnDialogCreatedListener mOnDialogCreatedListener;

        // constructor
        public Builder(Context context) {
            mContext = context;
        }

        // public methods
        public CustomDialogFragment create() {
            // Each call builds a new fragment and a new Bundle, so one Builder can create several
            // independent dialogs.
            CustomDialogFragment dialog = new CustomDialogFragment();

            // set args for configuring the dialog view
            Bundle bundle = new Bundle();
            bundle.putCharSequence(ARGS_HEADER_TITLE, mHeaderTitle);
            bundle.putInt(ARGS_ICON, mIcon);
            bundle.putInt(ARGS_ICON_HEIGHT_DIMEN, mIconHeightDimen);
            bundle.putString(ARGS_ICON_URL, mIconUrl);
            bundle.putInt(ARGS_GRAPHIC_LAYOUT, mGraphicLayout);
            bundle.putCharSequence(ARGS_TITLE, mTitle);
            bundle.putInt(ARGS_TITLE_SIZE_DIMEN, mTitleSizeDimen);
            bundle.putCharSequence(ARGS_SUB_TITLE, mSubTitle);
            bundle.putFloat(ARGS_SUB_TITLE_LINE_HEIGHT_MULTIPLIER, mSubTitleLineHeightMultiplier);
            bundle.putCharSequence(ARGS_POSITIVE_BUTTON_TEXT, mPositiveButtonText);
            bundle.putCharSequence(ARGS_NEGATIVE_BUTTON_TEXT, mNegativeButtonText);
            bundle.putCharSequence(ARGS_NEUTRAL_BUTTON_TEXT, mNeutralButtonText);
            bundle.putBoolean(ARGS_CANCELABLE, mCancelable);
            bundle.putInt(ARGS_POSITIVE_BUTTON_BACKGROUND_COLOR_ID, mPositiveButtonBackgroundColorId);
            bundle.putBoolean(ARGS_POSITIVE_BUTTON_ALL_CAPS, mPositiveButtonAllCaps);
            bundle.putBoolean(ARGS_DISABLE_AUTO_DISMISS, mDisableAutoDismiss);
            bundle.putInt(ARGS_PRODUCT_VAR_TYPE_ID, mProductVarTypeId);
            bundle.putCharSequenceArray(ARGS_ITEMS, mItems);
            bundle.putBoolean(ARGS_CLOSE_ICON, mCloseIcon);
            dialog.setArguments(bundle);

            // listeners
            dialog.setOnDismissListener(mOnDismissListener);
            // The listeners and the context bypass the Bundle and are only assigned onto this
            // instance, so onCreate never restores them.
            dialog.setOnClickListener(mOnClickListener);
            dialog.mPositiveButtonListener = mPositiveButtonListener;
            dialog.mNegativeButtonListener = mNegativeButtonListener;
            dialog.mNeutralButtonListener = mNeutralButtonListener;

            dialog.mOnDialogCreatedListener = mOnDialogCreatedListener;

            dialog.mContext = mContext;
            return dialog;
        }

        public Builder setHeaderTitle(CharSequence headerTitle) {
            mHeaderTitle = headerTitle;
            return this;
        }

        /**
         * A null title hides the button, even if a listener is given.
         */
        public Builder setNegativeButton(CharSequence title, DialogInterface.OnClickListener listener) {
            mNegativeButtonText = title;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence title, DialogInterface.OnClickListener listener) {
            mNeutralButtonText = title;
            mNeutralButtonListener = listener;
            return this;
        }

        /**
         * Leaves the background color and all-caps settings unchanged from any earlier call of the
         * four-argument overload.
         */
        public Builder setPositiveButton(CharSequence title, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = title;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setSubTitle(CharSequence subTitle) {
            mSubTitle = subTitle;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        /**
         * The resource overloads resolve the text immediately through Context.getText, which keeps
         * any styling in the string resource.
         */
        public Builder setHeaderTitle(@StringRes int resourceId) {
            return setHeaderTitle(mContext.getText(resourceId));
        }

        public Builder setNegativeButton(@StringRes int resourceId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(resourceId), listener);
        }

        public Builder setNeutralButton(@StringRes int resourceId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(mContext.getText(resourceId), listener);
        }

        /**
         * Sets all four positive-button values at once. Passing 0 for backgroundColorId means no
         * tint.
         */
        public Builder setPositiveButton(CharSequence title, boolean allCaps, @ColorRes int backgroundColorId,
                                         DialogInterface.OnClickListener listener) {
            mPositiveButtonText = title;
            mPositiveButtonBackgroundColorId = backgroundColorId;
            mPositiveButtonAllCaps = allCaps;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setSubTitle(@StringRes int resourceId) {
            return setSubTitle(mContext.getText(resourceId));
        }

        public Builder setTitle(@StringRes int resourceId) {
            return setTitle(mContext.getText(resourceId));
        }

        public Builder setPositiveButton(@StringRes int resourceId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(resourceId), listener);
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCloseIcon(boolean closeIcon) {
            mCloseIcon = closeIcon;
            return this;
        }

        /**
         * When true, only buttons and the close icon stop dismissing; the dialog must then be
         * dismissed by a listener.
         */
        public Builder setDisableAutoDismiss(boolean disableAutoDismiss) {
            mDisableAutoDismiss = disableAutoDismiss;
            return this;
        }

        public Builder setGraphicLayout(@LayoutRes int graphicLayout) {
            mGraphicLayout = graphicLayout;
            return this;
        }

        /**
         * Used only when no non-empty icon URL is set or supplied by the product var.
         */
        public Builder setIcon(@DrawableRes int icon) {
            mIcon = icon;
            return this;
        }

        public Builder setIconHeight(@DimenRes int iconHeightDimen) {
            mIconHeightDimen = iconHeightDimen;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        /**
         * The listener is used only for item rows and receives the tapped row index.
         */
        public Builder setItems(@NonNull CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
            mItems = items;
            mOnClickListener = onClickListener;
            return this;
        }

        public Builder setOnDialogCreatedListener(CustomDialogFragment.OnDialogCreatedListener listener) {
            mOnDialogCreatedListener = listener;
            return this;
        }

        public Builder setOnDismissListener(BaseDialogFragment.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        /**
         * Only a positive id triggers the JSON lookup in onCreateDialog.
         */
        public Builder setProductVarTypeId(@StringRes int productVarTypeId) {
            mProductVarTypeId = productVarTypeId;
            return this;
        }

        /**
         * Leave it at 0 to keep the subtitle's default line height.
         */
        public Builder setSubTitleLineHeightMultiplier(float multiplier) {
            mSubTitleLineHeightMultiplier = multiplier;
            return this;
        }

        /**
         * 0 keeps the title's default text size.
         */
        public Builder setTitleSize(@DimenRes int titleSizeDimen) {
            mTitleSizeDimen = titleSizeDimen;
            return this;
        }
    }

    private static class DialogProductVar {

        @Expose
        public int attachment_id;

        @Expose
        public String body_text;

        @Expose
        public String primary_button_text;

        @Expose
        public String secondary_button_text;

        @Expose
        public String title;
    }
}
