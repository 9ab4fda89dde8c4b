// Stand-in for the hosted video-session SDK wrapper (in-process session, no service).
package com.galtavik.android.otsdkwrapper.utils;

/**
 * What a wrapper connects with: session id, token, API key, and the name carried as its data.
 */
public class OTConfig {
    private final String mSessionId;
    private final String mToken;
    private final String mApiKey;
    private final String mName;

    private OTConfig(OTConfigBuilder b) {
        mSessionId = b.mSessionId;
        mToken = b.mToken;
        mApiKey = b.mApiKey;
        mName = b.mName;
    }

    public String getSessionId() { return mSessionId; }
    public String getToken() { return mToken; }
    public String getApiKey() { return mApiKey; }
    public String getName() { return mName; }

    public static class OTConfigBuilder {
        private final String mSessionId;
        private final String mToken;
        private final String mApiKey;
        private String mName;

        public OTConfigBuilder(String sessionId, String token, String apiKey) {
            mSessionId = sessionId;
            mToken = token;
            mApiKey = apiKey;
        }

        public OTConfigBuilder name(String name) {
            mName = name;
            return this;
        }

        public OTConfig build() {
            return new OTConfig(this);
        }
    }
}
