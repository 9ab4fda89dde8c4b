/*
 * Sends HTTP GET, POST and PUT requests relative to a base URI and hands the parsed JSON body to a
 * success or an error callback. Each public method builds the full URL with getUriString, wraps it
 * with the method, body stream, header map and parsing mode in an HttpInvocation, and starts an
 * HttpTask on AsyncTask's thread-pool executor, so calls return at once. In the background the
 * task opens the connection, writes any body, reads the response and parses it as a JSON object,
 * recording any failure in mError. onPostExecute then calls the error callback if mError is set
 * and the success callback otherwise.
 */
package com.galtavik.android.utils.rest;

import android.net.Uri;
import android.os.AsyncTask;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestAPI
{
    private final String LOG_TAG = RestAPI.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper((short) 255);

    private static final String HTTP_GET = "GET";
    private static final String HTTP_POST = "POST";
    private static final String HTTP_PUT = "PUT";

    /**
     * Key under which relaxed parsing stores a non-object body; for example, the body [1,2]
     * becomes an object whose responseAsString entry is that array.
     */
    public static final String RELAXED_RESPONSE = "responseAsString";

    private final Uri mBaseURL;

    /**
     * Carries the HTTP status and error body of a failed request; the inner exception is kept in
     * its own field and not passed as a cause, so getCause() and getMessage() return null.
     */
    public class RestException extends Exception
    {
        private Exception mInnerException;
        private int mResponseCode;
        /**
         * Text of the error stream, or null when the server sent none or it could not be read.
         */
        private String mResponseText;

        public RestException( Exception innerException, int responseCode, String responseText )
        {
            mInnerException = innerException;
            mResponseCode = responseCode;
            mResponseText = responseText;
        }

        public int getResponseCode()
        {
            return mResponseCode;
        }

        public String getResponseText()
        {
            return mResponseText;
        }

        public Exception getInnerException()
        {
            return mInnerException;
        }
    }

    /**
     * Describes one request and opens its connection; it is built on the caller's thread and used
     * on the background thread.
     */
    private class HttpInvocation
    {
        private String mMethod;
        private String mUri;
        private InputStream mData;
        private boolean mRelaxedJSON;
        /**
         * Can be the caller's live map (RestServer passes its own), so it is read under the map's
         * own lock below.
         */
        private HashMap<String, String> mHeaders;

        public HttpInvocation( String method, String uri, InputStream data,
                               boolean relaxedJSON, HashMap<String, String> headers )
        {
            mMethod = method;
            mUri = uri;
            mData = data;
            mRelaxedJSON = relaxedJSON;
            mHeaders = headers;
        }

        public String getURI()
        {
            return mUri;
        }

        /**
         * Copies the body in 1024-byte chunks until read returns -1 at end of stream, then closes
         * the connection's output stream but leaves the source stream open. With no body, nothing
         * is written and the output stream is not closed.
         */
        private void writeDataToOutputStream( OutputStream outStream )
                throws IOException
        {
            if (mData == null)
                return;

            byte data[] = new byte[1024];

            int count;

            while ( (count = mData.read(data)) > 0 )
            {
                outStream.write( data, 0, count );
            }

            outStream.close();
        }
        public HttpURLConnection getURLConnection()
                throws MalformedURLException, IOException
        {
            URL url = new URL( mUri );

            HttpURLConnection urlConnection =
                    (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod(mMethod);

            // do custom headers
            if (mHeaders != null)
            {
                // RestServer's header setters take the same lock, so no header is added or removed
                // while the map is being copied.
                synchronized (mHeaders)
                {
                    Iterator<Map.Entry<String, String>> headerIt = mHeaders.entrySet().iterator();

                    while ( headerIt.hasNext() )
                    {
                        Map.Entry<String,String> header = headerIt.next();
                        urlConnection.setRequestProperty( header.getKey(), header.getValue() );
                    }
                }
            }

            // Only a POST with data or a PUT takes the body path. For example, a GET or a POST
            // with null data connects right away, while a PUT with null data still opens the
            // output stream but writes nothing.
            if ( (mData == null || !HTTP_POST.equals(mMethod))
                    && !HTTP_PUT.equals(mMethod)
                    )
            {
                urlConnection.connect();
                return urlConnection;
            }

            // Must come before getOutputStream. These properties are set after the custom headers,
            // so they replace any custom header of the same name, and only requests on the body
            // path get them.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            urlConnection.setRequestProperty("Accept", "*/*");

            // Opening the output stream connects implicitly, so this path needs no connect() call.
            writeDataToOutputStream( urlConnection.getOutputStream() );

            return urlConnection;
        }

        public InputStream getData()
        {
            return mData;
        }
    }

    /**
     * Runs one HttpInvocation off the main thread and reports to one of its two callbacks; mError
     * holds that single request's state.
     */
    private class HttpTask
            extends AsyncTask<HttpInvocation, Void, JSONObject>
    {
        private final Callback<JSONObject> mOnSuccessCb;
        private final Callback<Exception> mOnErrorCb;
        /**
         * Set by whichever step fails, with later failures overwriting it; whether it is set, not
         * whether the result is null, selects the error callback.
         */
        private Exception mError;

        public HttpTask(Callback<JSONObject> onSuccess, Callback<Exception> onError)
        {
            mError = null;
            mOnSuccessCb = onSuccess;
            mOnErrorCb = onError;
        }

        /**
         * Lines are joined without separators, so line breaks in the body are dropped. A missing
         * stream (an error status without a body), an empty body or a read failure gives null;
         * a read failure is also recorded in mError.
         */
        private String readInputStream(InputStream stream)
        {
            String result = null;

            if (stream == null)
                return null;

            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();

                String line = "";

                while ( (line = reader.readLine()) != null )
                    buffer.append(line);

                if (buffer.length() == 0) // nothing in stream
                    return null;

                result = buffer.toString();
            }
            catch (IOException e)
            {
                LOG.e(LOG_TAG, "readInputStream:", e);
                mError = e;
                return null;
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException closeError)
                    {
                        // A close failure is recorded even after a good read, so the request then
                        // ends in the error callback although text was returned.
                        mError = closeError;
                        LOG.e(LOG_TAG, "Error closing stream", closeError);
                    }
                }
            }

            return result;
        }

        private String fetchResponse(HttpURLConnection urlConnection) {
            try {
                // HttpURLConnection throws here for error statuses of 400 and up, which leads to
                // the catch below.
                InputStream stream = urlConnection.getInputStream();

                if (stream == null)
                    return null;

                return readInputStream(stream);
            } catch (IOException e) {
                LOG.e(LOG_TAG, "Error ", e);
                mError = e;

                try {
                    // Replaces the plain IOException with a RestException carrying the status and
                    // error body; if the status cannot be read, mError keeps the IOException.
                    int responseCode = urlConnection.getResponseCode();
                    LOG.e(LOG_TAG, "STATUS: ", responseCode);

                    String responseText = readInputStream(urlConnection.getErrorStream());
                    LOG.e(LOG_TAG, "ERROR: ", responseText);
                    mError = new RestException(e, responseCode, responseText);
                } catch (IOException e2) {
                    LOG.e(LOG_TAG, "STATUS CODE NOT AVAILABLE");
                }

                return null;
            }
        }

        /**
         * Only the first invocation is used. An empty body gives null from readInputStream and
         * fetchResponse with no error, so the request ends in onSuccess(null).
         */
        @Override
        protected JSONObject doInBackground( HttpInvocation... invocation )
        {
            HttpURLConnection urlConnection = null;

            JSONObject msg = null;

            try
            {
                LOG.d(LOG_TAG, "doInBackground:", invocation[0].getURI());
                urlConnection = invocation[0].getURLConnection();

                String response;

                // Null means either an empty body or a failure already stored in mError;
                // onPostExecute tells them apart by mError.
                if ( (response = fetchResponse(urlConnection)) == null)
                    return null;

                try
                {
                    msg = new JSONObject(response);
                }
                catch (JSONException e)
                {
                    // Not a JSON object; in relaxed mode, wrap arrays and quoted strings
                    if (invocation[0].mRelaxedJSON)
                    {
                        // Trace: the body [1,2] becomes a wrapped JSONArray, and a body of ok
                        // inside double quotes becomes the string ok. A body such as 42 leaves msg
                        // null, and the original exception is rethrown. A malformed array throws
                        // from JSONArray and reaches the outer catch.
                        if (response.startsWith("[") && response.endsWith("]"))
                            msg = new JSONObject().put(RELAXED_RESPONSE, new JSONArray(response));
                        else if (response.endsWith("\"") && response.startsWith("\""))
                            msg = new JSONObject().put(RELAXED_RESPONSE, response.substring(1, response.length() - 1));
                    }

                    if (msg == null)
                        throw e;
                }
            }
            catch ( JSONException e )
            {
                mError = e;
                LOG.e( LOG_TAG, "Invalid JSON: ", invocation[0].getURI(), e );
            }
            catch (IOException e)
            {
                mError = e;
                LOG.e( LOG_TAG, "Invalid URL/Resource ",invocation[0].getURI(), e );
            }
            finally
            {
                // Runs after the body has been read in full, on success and on failure.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return msg;
        }

        /**
         * Runs on the main thread after doInBackground, so the callbacks may touch the UI.
         */
        @Override
        protected void onPostExecute( JSONObject msg )
        {
            if (mError == null)
                mOnSuccessCb.run(msg);
            else
                mOnErrorCb.run( mError );
        }
    }

    public RestAPI(String baseURL)
    {
        mBaseURL = Uri.parse(baseURL);
    }

    /**
     * Appends each non-empty slash-separated piece of resource as an encoded path segment, then
     * each parameter as an encoded query pair; for example, base path /api with resource
     * users//42/ gives /api/users/42. Parameters come out in Hashtable enumeration order, not
     * insertion order, and a null resource leaves the base path unchanged.
     */
    public String getUriString( String resource, Hashtable<String, String> parameters )
    {
        Uri.Builder builder;

        if ( resource != null )
        {
            builder = mBaseURL.buildUpon();

            StringTokenizer segments = new StringTokenizer( resource, "/" );

            while ( segments.hasMoreTokens() )
            {
                String segment = segments.nextToken();
                builder = builder.appendPath(segment);
            }
        }
        else
        {
            builder = mBaseURL.buildUpon();
        }

        if ( parameters != null )
        {
            Enumeration<String> keyNum = parameters.keys();

            while (keyNum.hasMoreElements())
            {
                String key = keyNum.nextElement();
                builder = builder.appendQueryParameter(key, parameters.get(key));
            }
        }

        return builder.build().toString();
    }

    /**
     * Builds the URL on the calling thread; running on THREAD_POOL_EXECUTOR lets several requests
     * run at the same time instead of one after another.
     */
    private void restInvocation( String method, String resource,
                                 Hashtable<String, String> queryParameters, InputStream data, boolean relaxedJSON,
                                 HashMap<String, String> headers, Callback<JSONObject> onSuccessCb, Callback<Exception> onErrorCb)
    {
        HttpTask invoke = new HttpTask(onSuccessCb, onErrorCb);
        invoke.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,
                new HttpInvocation( method, getUriString(resource, queryParameters), data,
                        relaxedJSON, headers ) );
    }

    /**
     * Shorthand with relaxed parsing off.
     */
    public void get(String resource, Hashtable<String, String> queryParameters,
                  HashMap<String, String> headers, Callback<JSONObject> onSuccessCb, Callback<Exception> onErrorCb)
    {
        get(resource, queryParameters, onSuccessCb, onErrorCb, false, headers);
    }

    /**
     * relaxedJSON turns on relaxed parsing of array and quoted-string bodies.
     */
    public void get(String resource, Hashtable<String, String> queryParameters, Callback<JSONObject> onSuccessCb, Callback<Exception> onErrorCb, boolean relaxedJSON, HashMap<String, String> headers)
    {
        restInvocation(HTTP_GET, resource, queryParameters, null, relaxedJSON, headers, onSuccessCb, onErrorCb);
    }

    /**
     * Shorthand with relaxed parsing off; data is sent as the JSON body.
     */
    public void post(String resource, Hashtable<String, String> queryParameters,
                     InputStream data, HashMap<String, String> headers, Callback<JSONObject> onSuccessCb, Callback<Exception> onErrorCb)
    {
        post(resource, queryParameters, data, onSuccessCb, onErrorCb, false, headers);
    }

    public void post(String resource, Hashtable<String, String> queryParameters,
                     InputStream data, Callback<JSONObject> onSuccessCb, Callback<Exception> onErrorCb, boolean relaxedJSON, HashMap<String, String> headers)
    {
        restInvocation(HTTP_POST, resource, queryParameters, data, relaxedJSON, headers, onSuccessCb, onErrorCb);
    }

    /**
     * Same as the POST shorthand but uses PUT, which opens the output stream even when data is
     * null.
     */
    public void put(String resource, Hashtable<String, String> queryParameters,
                     InputStream data, HashMap<String, String> headers, Callback<JSONObject> onSuccessCb, Callback<Exception> onErrorCb)
    {
        put(resource, queryParameters, data, onSuccessCb, onErrorCb, false, headers);
    }

    public void put(String resource, Hashtable<String, String> queryParameters,
                     InputStream data, Callback<JSONObject> onSuccessCb, Callback<Exception> onErrorCb, boolean relaxedJSON, HashMap<String, String> headers)
    {
        restInvocation(HTTP_PUT, resource, queryParameters, data, relaxedJSON, headers, onSuccessCb, onErrorCb);
    }
}
