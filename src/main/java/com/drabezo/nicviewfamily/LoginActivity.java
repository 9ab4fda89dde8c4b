/*
 * Runs the login screen, where a username, password and relation are entered and exchanged for a
 * family configuration from the server. The join button is enabled only while the device is online
 * and every input holds non-blank text. Submitting locks the form and shows a spinner, then sends
 * the credentials and relation to the server. On success the configuration is saved and
 * RoomActivity is opened with the relation, unless the server returns a legacy web URL. On failure
 * an error modal is chosen by HTTP status, and dismissing it clears the password.
 */
package com.drabezo.nicviewfamily;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;
import com.galtavik.android.utils.InitializableFromJSON;
import com.galtavik.android.utils.PersistentConfiguration;
import com.galtavik.android.utils.rest.Callback;
import com.galtavik.android.utils.rest.RestAPI;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * LoginActivity. Used for login events
 */
public class LoginActivity extends BaseActivity {

    private final String LOG_TAG = LoginActivity.class.getSimpleName();
    private static final short LOCAL_LOG_LEVEL = GlobalLogLevel.MAX_LOG_LEVEL;
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);
    private static final boolean DEBUG = false;
    private PersistentConfiguration mDebugConfig;

    private NatusFamilyServer mNatusFamilyServer = null;

    private EditText mUsername = null;
    private EditText mPassword = null;
    private EditText mRelation = null;
    private View mLoading = null;
    List<EditText> mInputs = null;
    List<EditText> mResetOnError = null;

    private Button mJoinButton = null;

    /**
     * Starts from the network state and checks each input in turn, stopping at the first failure;
     * text is trimmed first, so a username of "  " counts as empty and keeps the button disabled.
     * It runs after every edit, on network changes, on resume and from continueLoading.
     */
    private void checkButton() {
        boolean enabled = isOnline();

        for (EditText e: mInputs) {
            if(!enabled) break;
            String s = e.getText().toString().trim();
            enabled = enabled && !TextUtils.isEmpty(s);
        }

        mJoinButton.setEnabled(enabled);
    }

    /**
     * @param list The list of fields on which the 'reset' event will be triggered
     */
    private void resetForm(List<EditText> list) {
        // Only ever called with mResetOnError, so just the password is cleared; clearing it also
        // fires the shared TextWatcher.
        for (EditText e: list) {
            e.getText().clear();
        }
        mJoinButton.setEnabled(false);
    }

    private void showLegacyError(String url) {
        // The title is empty, and the URL fills both placeholders of the description; the button
        // reuses the generic error label.
        showError("", String.format(getString(R.string.error_legacy_description), url, url),
                getString(R.string.error_unknown_button));
    }

    private void onError() {
        // -1 can never equal 401, so this overload always produces the generic server or
        // connection message.
        onError(-1);
    }

    private void onError(int code) {

        String title, description, buttonText;

        // Every code except 401 takes this branch: -1 for non-HTTP failures, and also 403 or 500.
        if (code != HttpURLConnection.HTTP_UNAUTHORIZED) { // A server or connection error
            title = getString(R.string.error_unknown_title);
            String emailSupport = mAppConfiguration.getSupportEmail();

            // With no support email configured, a variant without a contact is shown; otherwise
            // the address fills both placeholders.
            if (emailSupport == null) {
                description = getString(R.string.error_unknown_description_without_email);
            } else {
                description = String.format(getString(R.string.error_unknown_description_with_email),
                        emailSupport, emailSupport);
            }

            buttonText = getString(R.string.error_unknown_button);
        } else {
            title = getString(R.string.error_unauthorized_title);
            description = getString(R.string.error_unauthorized_description);
            buttonText = getString(R.string.error_unauthorized_button);
        }

        showError(title, description, buttonText);
    }

    private void showError(String title, String text, String button) {
        // Dismissing keeps the username and relation, clears the password and puts focus back on
        // the username field for a retry.
        showModal(title, text, button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetForm(mResetOnError);
                mUsername.requestFocus();
            }
        });
    }

    private void goToRoom(String relation) {
        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra(RoomActivity.RELATION_MESSAGE, relation);
        startActivity(intent);
    }

    /**
     * Undoes the locking done by onSubmit but leaves the button's enabled state alone, so it stays
     * disabled until checkButton next runs after an edit, a network change or a resume.
     */
    private void recoverEditableForm() {
        mLoading.setVisibility(View.GONE);
        mJoinButton.setText(R.string.join);

        for (EditText e: mInputs) {
            e.setEnabled(true);
        }
    }

    @Override
    protected void onNetworkStatusChange(boolean connected) {
        checkButton();
    }

    private void onSuccess(FamilyConfiguration familyConfig) {
        recoverEditableForm();

        String url = familyConfig.getWebVersionUrlforLegacy();

        // A non-empty legacy URL ends the flow here, so the configuration is neither saved nor
        // used to open the room.
        if (url != null && !"".equals(url)) {
            showLegacyError(url);
            return;
        }

        // The room opens only from the save callback, and the static sFamilyConfiguration is set
        // to the saved item before that, so RoomActivity can read it.
        familyConfig.saveToDisk(this, new Handler(Looper.getMainLooper()), new Callback<FamilyConfiguration>() {
            @Override
            public void run(FamilyConfiguration item) {
                sFamilyConfiguration = item;
                goToRoom(mRelation.getText().toString().trim());
            }
        });
    }

    // when we submit joining to the server
    private void onSubmit() {
        // The button and every input are disabled before the request, so edits and repeat taps
        // can't happen while it is in flight.
        hideSoftKeyboard();
        mJoinButton.setText(R.string.joining);
        mJoinButton.setEnabled(false);

        for (EditText e: mInputs) {
            e.setEnabled(false);
        }

        mLoading.setVisibility(View.VISIBLE);

        // setCredentials returns the server object for chaining; username and password are sent as
        // typed, without the trimming used by checkButton.
        mNatusFamilyServer
                .setCredentials(mUsername.getText().toString(), mPassword.getText().toString())
                .getConfiguration(mRelation.getText().toString(), new Callback<InitializableFromJSON>() {
                    @Override
                    public void run(InitializableFromJSON configuration) {
                        // The result is cast to FamilyConfiguration.
                        onSuccess((FamilyConfiguration) configuration);
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void run(Exception error) {
                        // A JSON or connection failure carries no HTTP code, so it gets the generic
                        // error. A RestException carries the response code, so a 401 is shown as bad
                        // credentials.
                        if (!(error instanceof RestAPI.RestException)) {
                            LOG.e(LOG_TAG, error.getMessage());
                            onError();
                        } else if (error instanceof RestAPI.RestException) {
                            LOG.e(LOG_TAG, ((RestAPI.RestException) error).getResponseText());
                            onError(((RestAPI.RestException) error).getResponseCode());
                        }

                        // Runs after the modal is requested, so the form is editable again while
                        // the error is still shown.
                        recoverEditableForm();
                    }
                });
    }

    /////////////////////////
    // Initialization
    /////////////////////////

    private void initUI() {
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
        mRelation = (EditText) findViewById(R.id.relation);
        // mInputs drives the enable check and the lock and unlock steps, and mResetOnError names
        // the fields cleared after an error.
        mInputs = Arrays.asList(mUsername, mPassword, mRelation);
        mResetOnError = Arrays.asList(mPassword);
        mJoinButton = (Button) findViewById(R.id.join);

        // A single watcher is shared by all three fields, and only afterTextChanged does any work.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkButton();
            }
        };

        mUsername.addTextChangedListener(textWatcher);
        mPassword.addTextChangedListener(textWatcher);
        mRelation.addTextChangedListener(textWatcher);

        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.d(LOG_TAG, "Join button clicked");
                onSubmit();
            }
        });

        mLoading = findViewById(R.id.loading);
        checkPermissions();
    }


    @Override
    protected void onResume() {
        LOG.d(LOG_TAG, "onResume");

        super.onResume();
        checkButton();

        // The static flag is cleared before the modal is shown, so the time-exceeded notice
        // appears once per setting.
        if (sTimeExceeded) {
            sTimeExceeded = false;
            showModal(R.string.time_exceeded_title, R.string.time_exceeded_description, R.string.time_exceeded_button);
        }
    }

    @Override
    protected void continueLoading() {
        checkButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setMyStatusBarColor(getMyColor(R.color.login_header_color));

        mDebugConfig = null;

        setContentView(R.layout.activity_login);
        // The server instance must exist before initUI, because the join button wired there calls
        // onSubmit, which uses it; it is built from the region URL in mAppConfiguration.
        mNatusFamilyServer = NatusFamilyServer.getInstance(this, mAppConfiguration.getRegionURL());
        initUI();
    }
}
