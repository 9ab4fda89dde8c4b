/*
 * Issues GET requests to a family server and turns each JSON reply into a typed model object.
 * Servers are cached per base URL in a static table, so callers asking for the same URL share one
 * instance, with its headers and credentials, until stopRestServer drops it. Each request method
 * builds a fresh model template, wraps it with getCallbackForInstance, and queues the request
 * through the inherited addGetTask. When a reply arrives, the template parses the JSON and the
 * result goes to the caller's success callback; parse failures and request errors go to the error
 * callback.
 */
package com.drabezo.nicviewfamily;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;
import com.galtavik.android.utils.InitializableFromJSON;
import com.galtavik.android.utils.NetworkedElement;
import com.galtavik.android.utils.Utils;
import com.galtavik.android.utils.rest.Callback;
import com.galtavik.android.utils.rest.RestServer;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to a 'family' server and its request/response routines
 */
public class NatusFamilyServer extends RestServer {
    private static final short LOCAL_LOG_LEVEL = GlobalLogLevel.MAX_LOG_LEVEL;
    private  static final String LOG_TAG = NatusFamilyServer.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);
    static final String RES_RECORDINGS = "/Recordings";

    private static final String PARAM_RELATION = "relation";
    private static final String PARAM_LAST_QUERY = "lastQuery";

    //Resource URL's
    private static final String RES_CONFIGURATION = "/Configuration";
    private static final String RES_HEARTBEAT = "/Heartbeat";
    private static final String RES_NOTES = "/Notes";
    private static final String RES_REGIONS = "/api/regions";
    private static final String RES_STATUS = "/Status";

    /**
     * Servers keyed by base URL, shared across the whole process; only getInstance adds entries.
     */
    private static Hashtable<String,NatusFamilyServer> sServerList = new Hashtable<>();

    private boolean mCredentialsSet = false;

    /**
     * Success callback for requests whose reply body is not needed, so only failures reach the
     * caller.
     */
    private static final Callback<JSONObject> EMPTY_CALLBACK = new Callback<JSONObject>() {
        @Override
        public void run(JSONObject arg) {
            //do nothing
        }
    };


    private NatusFamilyServer(NetworkedElement caller, String url) {
        super(caller, url);
    }

    /**
     * Every later request from this server carries HTTP Basic auth, whose header value is "Basic "
     * plus the Base64 of "username:password". Servers are shared per URL, so this applies to every
     * holder of the same instance.
     */
    public NatusFamilyServer setCredentials(String username, String password) {
        setCustomHeader("Authorization","Basic " + Utils.toBase64(username + ":" + password));
        mCredentialsSet = true;
        return this;
    }
    /**
     * Removes the Authorization header, so later requests are sent without credentials.
     */
    public NatusFamilyServer clearCredentials() {
        clearCustomHeader("Authorization");
        mCredentialsSet = false;
        return this;
    }

    /**
     * Returns the cached server for url, or creates and caches one on first use. When a server
     * already exists, caller is ignored and the server keeps the caller it was built with.
     */
    public static NatusFamilyServer getInstance(NetworkedElement caller, String url) {
        return getInstance(caller, url, false);
    }

    public static NatusFamilyServer getInstance(NetworkedElement caller, String url, boolean abandonCurrent ) {
        NatusFamilyServer server = null;
        // With abandonCurrent set, a new server is built, and because it is non-null it skips the
        // caching branch below. The cache keeps its old entry and the new instance belongs to this
        // caller alone.
        if (abandonCurrent) {
           server = new NatusFamilyServer(caller, url);
        } else {
            server = sServerList.get(url);
        }
        if (server == null) {
            server = new NatusFamilyServer(caller, url);
            sServerList.put(url, server);
        }
        return server;
    }

    @Override
    public void stopRestServer() {
        super.stopRestServer();

        // Drops this server from the cache, if it is the cached one for its URL, so the next
        // getInstance builds a fresh server.
        sServerList.remove(getBaseURL(), this);

    }

    /**
     * The template's initFromJSON result is handed to onSuccess. A JSONException from parsing is
     * routed to onError rather than thrown on the request path.
     */
    private Callback<JSONObject> getCallbackForInstance(final InitializableFromJSON instance, final Callback onSuccess,
                                                        final Callback<Exception> onError) {
        return new Callback<JSONObject>() {
            @Override
            public void run(JSONObject arg) {
                try {
                    LOG.d(LOG_TAG, "OnSuccess: ", arg);
                    onSuccess.run(instance.initFromJSON(arg));
                } catch (JSONException exception) {
                    onError.run(exception);
                }
            }
        };
    }

    public void getRegions(Callback<InitializableFromJSON> onSuccess, Callback<Exception> onError) {
        RegionList regionTemplate = new RegionList();
        addGetTask(RES_REGIONS,null, getCallbackForInstance(regionTemplate,onSuccess,onError),onError,true);
    }

    public void getConfiguration(String relation, Callback<InitializableFromJSON> onSuccess, Callback<Exception> onError) {
        Hashtable<String,String> query = new Hashtable<>();
        query.put(PARAM_RELATION, relation);
        FamilyConfiguration config = new FamilyConfiguration();
        addGetTask(RES_CONFIGURATION,query, getCallbackForInstance(config,onSuccess,onError),onError,false);
    }

    public void getHeartbeat(Callback<Exception> onError) {
        addGetTask(RES_HEARTBEAT,null, EMPTY_CALLBACK,onError,true);
    }

    /**
     * A negative highestKnownID sends no query. Zero or more is sent as lastQuery, so 42 becomes
     * lastQuery=42.
     */
    public void getNotes(int highestKnownID, Callback<InitializableFromJSON> onSuccess, Callback<Exception> onError) {
        Hashtable<String,String> query = null;
        if (highestKnownID >= 0) {
            query = new Hashtable<>();
            query.put(PARAM_LAST_QUERY, "" + highestKnownID);
        }
        // A new template is built on each call, so each reply fills its own object rather than one
        // shared across requests.
        NotesUpdates update = new NotesUpdates();
        addGetTask(RES_NOTES,query, getCallbackForInstance(update,onSuccess,onError),onError,false);
    }

    public void getStatus(Callback<InitializableFromJSON> onSuccess, Callback<Exception> onError) {
        RemoteStatus status = new RemoteStatus();
        addGetTask(RES_STATUS,null, getCallbackForInstance(status,onSuccess,onError),onError,true);
    }

    /**
     * Uses the same lastQuery rule as getNotes, and the reply is parsed into a RecordingUpdates.
     */
    public void getRecordingChanges(int highestKnownID, Callback<InitializableFromJSON> onSuccess, Callback<Exception> onError) {
        Hashtable<String,String> query = null;
        if (highestKnownID >= 0) {
            query = new Hashtable<>();
            query.put(PARAM_LAST_QUERY, "" + highestKnownID);
        }
        RecordingUpdates template = new RecordingUpdates();
        addGetTask(RES_RECORDINGS,query, getCallbackForInstance(template,onSuccess,onError),onError,false);

    }
}
