/*
 * Sends one FeedbackRequest to a local ServicesServer rooted in a temporary folder, then checks
 * the callback outcome and the JSON body the server recorded at /feedback. A fresh server is
 * started before each test and stopped after it.
 */
package net.vallara.common.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import net.vallara.common.error.AcbError;
import net.vallara.common.error.ErrorCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackRequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServicesServer server;

    @Before
    public void startServer() throws Exception {
        server = new ServicesServer(folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void feedbackPostsItsFieldsToTheServer() throws Exception {
        final List<Object> results = new ArrayList<>();
        new FeedbackRequest("ann@mail.example", "The bucket tool is great", new ErrorCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onError(AcbError error) {
                results.add(error);
            }
        }).start();
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper each round so a
        // callback posted there can run; it stops at the first result.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // onError adds the AcbError itself, so a failed request shows up here as the mismatched
        // value.
        assertEquals("ok", results.get(0));
        // Each recorded request is a map of fields: content holds the JSON body, and signature is
        // only checked to be present.
        JSONObject sent = new JSONObject(server.received("/feedback").get(0).get("content"));
        assertEquals("ann@mail.example", sent.getJSONObject("feedback").getString("user_email"));
        assertEquals("The bucket tool is great", sent.getJSONObject("feedback").getString("content"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.getString("bundle_id"));
        assertEquals("android", sent.getString("platform"));
        assertNotNull(server.received("/feedback").get(0).get("signature"));
    }
}
