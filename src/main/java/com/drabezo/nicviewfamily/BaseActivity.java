/*
 * Abstract base for the app's activities that fills in the permission hooks of DangerousActivity
 * and offers shared UI helpers. Each permission hook shows a non-cancelable dialog whose single
 * button runs the listener passed in, built by the same getModalDialog path that showModal uses.
 * mAppConfiguration is created in onCreate from a private preferences file, so it is null until
 * then. Other helpers hide the keyboard, open URLs or the login screen, look up resources by name,
 * tint the status bar and fade views in and out.
 */
package com.drabezo.nicviewfamily;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galtavik.android.utils.DangerousActivity;

public abstract class BaseActivity extends DangerousActivity {
    /**
     * Returned from getDesiredPermissions, so storage write access is the only permission this
     * class reports.
     */
    private static final String[] DESIRED_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Static, so one value is shared by every activity instance in the process.
     */
    protected static FamilyConfiguration sFamilyConfiguration;
    protected static boolean sTimeExceeded;

    /**
     * Named after BaseActivity rather than the runtime subclass, so every subclass reads and
     * writes the same preferences file.
     */
    private String PREF_NAME = BaseActivity.class.getSimpleName();
    protected AppConfiguration mAppConfiguration = null;

    private static int FADE_ANIMATION_DURATION = 300;
    private static float MIN_ALPHA = 0.0f;
    private static float MAX_ALPHA = 1.0f;

    @Override
    protected String[] getDesiredPermissions() {
        return DESIRED_PERMISSIONS;
    }

    @Override
    protected void showPermissionRationale(@NonNull DialogInterface.OnClickListener onClickListener) {
        getModalDialog(R.string.dialog_permission_request, R.string.dialog_permission_rationale, R.string.dialog_accept, onClickListener)
                .show();
    }

    @Override
    protected void showPermissionErrorDialog(@NonNull DialogInterface.OnClickListener onClickListener) {
        getModalDialog(R.string.dialog_permission_error, R.string.dialog_permission_explanation, R.string.dialog_accept, onClickListener)
                .show();
    }

    @Override
    protected void showPermissionCheckRetryDialog(@NonNull DialogInterface.OnClickListener onClickListener) {
        getModalDialog(R.string.dialog_permission_error, R.string.dialog_permission_retry, R.string.dialog_accept, onClickListener)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppConfiguration = new AppConfiguration(getMyPreferences());
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The decor view's root supplies a token for the whole window, so the keyboard is hidden
        // whichever view has focus.
        inputMethodManager.hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    protected void goToLoginView() {
        Intent myIntent = new Intent(BaseActivity.this, LoginActivity.class);
        BaseActivity.this.startActivity(myIntent);
    }

    protected void openURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private SharedPreferences getMyPreferences() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the three string resources and hands off to the String overload, so both entry
     * points share one dialog layout.
     */
    private AlertDialog getModalDialog(int titleResourceId, int messageResourceId, int buttonResourceId, DialogInterface.OnClickListener onClickListener) {
        return getModalDialog(getString(titleResourceId),
                getString(messageResourceId),
                getString(buttonResourceId),
                onClickListener);
    }

    protected void setMyStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their current
        // status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        // The flag-taking fromHtml exists from API 24; older versions use the deprecated
        // one-argument form, which matches legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    protected int getColorId(String name, String packageName) {
        Resources resources = this.getResources();
        // getIdentifier returns 0 when no resource of that name and type exists in the package, so
        // callers must treat 0 as not found.
        return resources.getIdentifier(name, "color", packageName);
    }

    protected int getDrawableId(String name, String packageName) {
        Resources resources = this.getResources();
        return resources.getIdentifier(name, "drawable", packageName);
    }

    protected Drawable getMyDrawable(int resId) {
        return ContextCompat.getDrawable(this, resId);
    }

    protected int getMyColor(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    private AlertDialog getModalDialog(String titleText, String messageText, String buttonText, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!"".equals(titleText)) {
            builder.setTitle(titleText);
        }
        if (!"".equals(messageText)) {
            // A custom TextView carries the message so its HTML is rendered and, with
            // LinkMovementMethod, links in it can be tapped.
            TextView messageView = new TextView(this);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(fromHtml(messageText));
            FrameLayout container = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            float scale = getResources().getDisplayMetrics().density;
            // Converts 25 dp to pixels and truncates: at density 2.0 the margin is 50 px, at 1.5
            // it is 37 px.
            int margin = (int) (25 * scale);
            params.setMargins(margin, margin, margin, margin);
            messageView.setLayoutParams(params);
            container.addView(messageView);
            builder.setView(container);
        }
        // Back presses and outside taps do not dismiss it, so the user can leave only through the
        // positive button.
        builder.setCancelable(false);
        builder.setPositiveButton(buttonText, onClickListener);
        return builder.create();
    }

    protected AlertDialog showModal(int titleResourceId, int messageResourceId, int buttonResourceId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = getModalDialog(titleResourceId, messageResourceId, buttonResourceId, onClickListener);
        dialog.show();
        return dialog;
    }

    protected AlertDialog showModal(String titleText, String messageText, String buttonText, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = getModalDialog(titleText, messageText, buttonText, onClickListener);
        dialog.show();
        return dialog;
    }

    protected AlertDialog showModal(int titleResourceId, int messageResourceId, int buttonResourceId) {
        // With a null listener the button just dismisses the dialog.
        return showModal(titleResourceId, messageResourceId, buttonResourceId, null);
    }

    /**
     * Fades to full or zero opacity over 300 ms. Does nothing for a null view or one already at
     * the target visibility, unless a view to be shown is still fading out. A view being shown is
     * made VISIBLE first so the fade-in can be seen. A view being hidden gets its final visibility
     * only when the fade ends; a new fade cancels that end.
     */
    protected void setVisibility(final View view, final int visibility) {
        // Example: a VISIBLE view at alpha 0.4 that is fading out fails the first test but passes
        // the second, so it is faded back to 1.
        if (view != null && (view.getVisibility() != visibility
                || (visibility == View.VISIBLE && view.getAlpha() != MAX_ALPHA))) {
            // Stays 0 for INVISIBLE or GONE: a GONE request fades to 0 over 300 ms and only then
            // sets GONE, so the view keeps its layout space during the fade.
            float alpha = MIN_ALPHA;
            /** If visibility required = VISIBLE */
            if (visibility == View.VISIBLE) {
                alpha = MAX_ALPHA;
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(alpha).setDuration(FADE_ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // For VISIBLE this repeats the earlier call; for the hiding cases this is
                    // where the view actually disappears.
                    view.setVisibility(visibility);
                }
            });
        }
    }
}
