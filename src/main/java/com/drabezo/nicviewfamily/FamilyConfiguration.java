/*
 * Holds the family-facing configuration parsed from a JSON object, with typed getters reading
 * values through getParameter. getObjectForField turns the two logo entries into Bitmaps and the
 * last-status entry into a status code. initFromJSON keeps the raw JSON text before the base class
 * parses it, so saveToDisk writes exactly that text to a file and loadFromDisk rebuilds an
 * instance from it. Both disk methods do their file work on one shared background HandlerThread,
 * started on first use, and report back by posting the callback to the caller's Handler.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.otsdkwrapper.utils.OTConfig;
import com.galtavik.android.utils.CrashlyticsLogWrapper;
import com.galtavik.android.utils.InitializableFromJSON;
import com.galtavik.android.utils.RemoteJSONObjectAdapter;
import com.galtavik.android.utils.rest.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyConfiguration extends RemoteJSONObjectAdapter {

    public static final String CAMERA_ID = "CameraId";
    public static final String HOSPITAL_NAME = "HospitalName";
    public static final String HOSPITAL_LOGO = "HospitalLogo";
    public static final String OFFLINE_LOGO = "OfflineLogo";
    public static final String WEB_VERSION_URLFOR_LEGACY = "WebVersionUrlforLegacy";
    public static final String LAST_STATUS = "LastStatus";
    public static final String DONATE_URL = "DonateUrl";
    public static final String SURVEY_URL = "SurveyUrl";
    public static final String ENABLE_SNAPSHOTS = "EnableSnapshots";
    public static final String ENABLE_RECORDINGS = "EnableRecordings";
    public static final String ENABLE_NOTES = "EnableNotes";
    public static final String ENABLE_CHAT = "EnableChat";
    public static final String IDLE_TIMEOUT = "IdleTimeout";
    public static final String IDLE_TIMEOUT_ANSWER = "IdleTimeoutAnswer";
    public static final String TOK_BOX_SESSION_ID = "GaltaVikSessionId";
    public static final String TOK_BOX_TOKEN = "GaltaVikToken";
    public static final String TOK_BOX_API_KEY = "GaltaVikApiKey";
    public static final String HEARTBEAT_INTERVAL = "HeartbeatInterval";
    public static final String SUPPORT_EMAIL = "SupportEmail";

    /**
     * Each row pairs a key with a flag; the three keys flagged "o" are exactly the ones
     * getObjectForField converts into objects, and the rest carry an empty flag.
     */
    private static final String[][] FIELDS = {
            {CAMERA_ID,""},
            {HOSPITAL_NAME,""},
            {HOSPITAL_LOGO,"o"},
            {OFFLINE_LOGO,"o"},
            {WEB_VERSION_URLFOR_LEGACY,""},
            {LAST_STATUS,"o"},
            {DONATE_URL,""},
            {SURVEY_URL,""},
            {ENABLE_SNAPSHOTS,""},
            {ENABLE_CHAT,""},
            {ENABLE_RECORDINGS,""},
            {ENABLE_NOTES,""},
            {IDLE_TIMEOUT,""},
            {IDLE_TIMEOUT_ANSWER,""},
            {TOK_BOX_SESSION_ID,""},
            {TOK_BOX_TOKEN,""},
            {TOK_BOX_API_KEY,""},
            {HEARTBEAT_INTERVAL,""},
            {SUPPORT_EMAIL,"" }
    };
    private static final short LOCAL_LOG_LEVEL = 3;
    private static final LogWrapper LOG;


    static {
        LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);
    }

    @Override
    protected String[][] getFields() {
        LOG.d(LOG_TAG, "getFields called!");
        return FIELDS;
    }

    public Bitmap getOfflineLogo() {
        return (Bitmap) getParameter(OFFLINE_LOGO);
    }

    public Bitmap getHospitalLogo() {
        return (Bitmap) getParameter(HOSPITAL_LOGO);
    }

    public String getHospitalName() {
        return (String) getParameter(HOSPITAL_NAME);
    }

    public String getDonateURL() {
        return (String) getParameter(DONATE_URL);
    }
    public String getSurveyURL() {
        return (String) getParameter(SURVEY_URL);
    }
    public boolean isSnapshotsEnabled() {
        // Unboxing cast: the stored value must be a Boolean or the cast throws; the other boolean
        // getters work the same way.
        return (boolean)getParameter(ENABLE_SNAPSHOTS);
    }
    public boolean isRecordingsEnabled() { return (boolean)getParameter(ENABLE_RECORDINGS); }
    public boolean isNotesEnabled() {
        return (boolean)getParameter(ENABLE_NOTES);
    }

    public boolean isChatEnabled() {
        return (boolean)getParameter(ENABLE_CHAT);
    }
    public String getWebVersionUrlforLegacy() {
        return (String) getParameter(WEB_VERSION_URLFOR_LEGACY);
    }

    public int getHeartBeatInterval() {
        // Scaled by 1000, so a stored 15 is returned as 15000; the stored value must be an Integer
        // for the cast to succeed.
        return ((int)getParameter(HEARTBEAT_INTERVAL)) * 1000;
    }

    public int getCameraId() {
        return ((int) getParameter(CAMERA_ID));
    }

    @Override
    protected Object[] getArrayValue(String key, JSONArray in) {
        return null;
    }

    @Override
    public String getAvailableString(Object o) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    protected Object getObjectForField(String key, JSONObject in) {
        if ((HOSPITAL_LOGO.equals(key)) || (OFFLINE_LOGO.equals(key))) {
            // The field holds Base64 text decoded with flag 0 (the default alphabet), and the
            // bytes are then decoded as an image; BitmapFactory returns null if they are not a
            // valid one.
            byte[] decodedBytes = Base64.decode(in.optString(key).getBytes(), 0);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } else if (LAST_STATUS.equals(key)) {
            // The status string is parsed by RemoteStatus and only its status code is kept, which
            // lastStatus later casts back.
            return (new RemoteStatus()).initFromString(in.optString(key)).getStatusCode();
        }
        // Keys without an object conversion yield null.
        return null;
    }

    public int getIdleTimeout() {
        // Same scaling as the heartbeat interval: a stored 30 returns 30000.
        return ((int) getParameter(IDLE_TIMEOUT)) * 1000;
    }

    public int getIdleTimeoutAnswer() {
        return ((int) getParameter(IDLE_TIMEOUT_ANSWER)) * 1000;
    }

    public FamilyConfiguration() {
    }

    private String mConfigurationText;

    @Override
    public InitializableFromJSON initFromJSON(JSONObject in) throws JSONException {
        // Kept verbatim so getJSONText and saveToDisk reproduce the received JSON, which
        // loadFromDisk parses back through the String constructor.
        mConfigurationText = in.toString();
        return super.initFromJSON(in);
    }

    public FamilyConfiguration(JSONObject in) throws JSONException {
        initFromJSON(in);
    }

    public FamilyConfiguration(String json) throws JSONException {
        // new JSONObject throws JSONException on malformed text, which loadFromDisk catches.
        initFromJSON(new JSONObject(json));
    }

    public RemoteStatus.StatusCode lastStatus() {
        return (RemoteStatus.StatusCode)getParameter(LAST_STATUS);
    }

    public void setLastStatus(RemoteStatus.StatusCode status) {
        setParameter(LAST_STATUS, status);
    }

    public OTConfig getOTConfig(String clientName) {
        // Session id, token and API key come from the three session fields, and clientName
        // supplies the name.
        return (new OTConfig.OTConfigBuilder(
                (String)getParameter(TOK_BOX_SESSION_ID),
                (String)getParameter(TOK_BOX_TOKEN),
                (String)getParameter(TOK_BOX_API_KEY)
        )).name(clientName).build();
    }

    public String getJSONText() {
        return mConfigurationText;
    }

    private static final String LOG_TAG = FamilyConfiguration.class.getSimpleName();

    static final String UNABLE_TO_LOAD_CONFIGURATION = "UNABLE_TO_LOAD_CONFIGURATION";
    static final String FAMILY_CONFIGURATION_JSON = "familyConfiguration.json";
    /**
     * One thread and handler serve every instance, so saves and loads run one at a time in the
     * order they were posted.
     */
    private static Handler sDiskHandler;
    private final static HandlerThread DISK_THREAD = new HandlerThread("CONFIG_DISK_THREAD");

    /**
     * Starts the thread only once, since a Thread cannot be started twice; getLooper waits until
     * the started thread has its looper, so the handler can be built right away.
     */
    private static void initDiskThread() {
        if (DISK_THREAD.isAlive()) {
            return;
        }
        DISK_THREAD.start();
        sDiskHandler = new Handler(DISK_THREAD.getLooper());
    }

    /**
     * Lets the callback run on the callbackHandler's thread rather than on the disk thread.
     */
    private static Runnable getRunnableForCB(final Callback<FamilyConfiguration> callback, final FamilyConfiguration configuration) {
        return new Runnable() {
            @Override
            public void run() {
                callback.run(configuration);
            }
        };
    }

    public void saveToDisk(final Context context, final Handler callbackHandler, final Callback<FamilyConfiguration> nextStep) {
        initDiskThread();
        // Inside the anonymous Runnable, this would refer to the Runnable, so the instance is
        // captured here for the callback.
        final FamilyConfiguration SELF = this;

        sDiskHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = context.getFilesDir();
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            LOG.w(LOG_TAG, "Directory to save config does not exist and cannot create: ", dir.getAbsolutePath());
                            return; // Cannot create the files.
                        }
                    }

                    File file = new File(dir, FAMILY_CONFIGURATION_JSON);
                    // canWrite is false for a missing file, so createNewFile is tried; if that
                    // also returns false the save is skipped.
                    if ((file.canWrite() == false) && (file.createNewFile() == false)) {
                        return; // Cannot create the Configuration File.
                    }
                    LOG.d(LOG_TAG, "saveToDisk: Storing configuration at: ", file.getAbsolutePath());
                    // FileOutputStream truncates existing content, and String.getBytes uses the
                    // platform default charset, the same one FileReader reads with in
                    // loadFromDisk.
                    FileOutputStream fp = new FileOutputStream(file);
                    fp.write(getJSONText().getBytes());
                    fp.close();
                } catch (IOException error) {
                    LOG.w(LOG_TAG, "Cannot store configuration file", error);
                } finally {
                    // Runs in finally, so nextStep gets this instance even after the early returns
                    // or an IOException; receiving it does not mean the save worked.
                    callbackHandler.post(getRunnableForCB(nextStep, SELF));
                }
            }
        });
    }

    /**
     * On any failure nextStep gets null.
     */
    public static void loadFromDisk(final Context context, final Handler callbackHandler, final Callback<FamilyConfiguration> nextStep) {
        // Reads familyConfiguration.json on the disk thread, parses it, and posts the result to
        // nextStep on callbackHandler.
        initDiskThread();

        sDiskHandler.post(new Runnable() {
            @Override
            public void run() {
                FamilyConfiguration loadedConfig = null;
                try {
                    File dir = context.getFilesDir();
                    if (!dir.exists()) {
                        LOG.e(LOG_TAG, "loadFromDisk: Cannot load because cannot find the directory");
                        // Throwing into the IOException catch below leaves loadedConfig null.
                        throw new IOException(UNABLE_TO_LOAD_CONFIGURATION);
                    }
                    File file = new File(dir, FAMILY_CONFIGURATION_JSON);
                    if (file.canRead() == false) {
                        LOG.e(LOG_TAG, "loadFromDisk: Cannot read the file");
                        throw new IOException(UNABLE_TO_LOAD_CONFIGURATION);
                    }

                    try (FileReader fp = new FileReader(file)) {

                        // Reads in 4096-char chunks: a 10000-char file takes reads of 4096, 4096
                        // and 1808, then read returns -1 and the loop stops.
                        char[] buffer = new char[4096];
                        StringBuilder json = new StringBuilder();

                        int bytesRead;
                        while ((bytesRead = fp.read(buffer)) > 0) {
                            json.append(buffer, 0, bytesRead);
                        }

                        loadedConfig = new FamilyConfiguration(json.toString());
                    }
                } catch (IOException error) {
                    LOG.e(LOG_TAG, "loadFromDisk. Error reading file: ", error);
                } catch (JSONException error) {
                    LOG.e(LOG_TAG, "loadFromDisk. Invalid JSON recovered: ", error);
                }
                // Posted after both catches, so nextStep runs once whether loading succeeded or
                // not.
                callbackHandler.post(getRunnableForCB(nextStep, loadedConfig));
            }
        });
    }
}
