/*
 * Calls the REST client against the test server of the app test base, each success or error
 * callback storing its argument in one field that a helper waits on. One test shows relaxed
 * parsing wrapping non-object replies under a fixed key and errors carrying status and body; the
 * other shows how the family server's notes query treats a negative index.
 */
package com.galtavik.android.utils.rest;

import com.drabezo.nicviewfamily.AppTest;
import com.drabezo.nicviewfamily.NatusFamilyServer;
import com.drabezo.nicviewfamily.NotesUpdates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RestAPITest extends AppTest {
    private Object answer;

    private Object get(String resource, boolean relaxed, String credentials) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        if (credentials != null) {
            // Basic authentication: the user:password text in Base64 after the scheme word.
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        new RestAPI(server.baseUrl()).get(resource, null, r -> answer = r, e -> answer = e, relaxed, headers);
        return await();
    }

    private Object await() throws Exception {
        answer = null;
        waitFor("the answer", () -> answer != null);
        return answer;
    }

    @Test
    public void relaxedJsonWrapsArraysAndStringsAndErrorsCarryCodeAndBody() throws Exception {
        Object regions = get("api/regions", true, null);
        // The regions reply is a JSON array, so relaxed mode puts it under RELAXED_RESPONSE; this
        // server returns two.
        assertEquals(2, ((JSONArray) ((JSONObject) regions).get(RestAPI.RELAXED_RESPONSE)).length());
        Object status = get("north/Status", true, USER + ":" + PASSWORD);
        assertEquals("online", ((JSONObject) status).get(RestAPI.RELAXED_RESPONSE));
        // Without relaxed mode the same bare status reply cannot be parsed, and the error callback
        // gets the JSONException.
        assertTrue(get("north/Status", false, USER + ":" + PASSWORD) instanceof JSONException);
        // A wrong password yields a RestException carrying status 401 and the server's body text.
        RestAPI.RestException error = (RestAPI.RestException) get("north/Status", true, USER + ":wrong");
        assertEquals(401, error.getResponseCode());
        assertTrue(error.getResponseText(), error.getResponseText().contains("Authorization has been denied"));
    }

    @Test
    public void lastQueryOnlyWhenNotNegative() throws Exception {
        NatusFamilyServer family = NatusFamilyServer.getInstance(() -> true, server.baseUrl() + "/north", true)
                .setCredentials(USER, PASSWORD);
        // With index 1 one new note comes back; with -1 the server returns both, since the index
        // is sent only when not negative.
        family.getNotes(1, n -> answer = n, e -> answer = e);
        assertEquals(1, ((NotesUpdates) await()).getNewNotes().size());
        family.getNotes(-1, n -> answer = n, e -> answer = e);
        assertEquals(2, ((NotesUpdates) await()).getNewNotes().size());
    }
}
