/*
 * Tests the app's billing classes against the InAppBillingService stub, bound in place of the Play
 * Store, and against a local ServicesServer for receipt checks. bindStore runs before each test:
 * it registers the stub for the billing bind intent, initialises IapManager and connects its
 * helper, so that service holds the bound IInAppBillingService. store is an instance field and
 * JUnit makes a new instance per test, so each test starts with nothing owned.
 */
package net.vallara.internal.service.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import net.vallara.common.error.AcbError;
import net.vallara.common.iap.PurchaseData;
import net.vallara.internal.service.support.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
public class BillingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final InAppBillingService store = new InAppBillingService();
    private Application app;
    private IInAppBillingService service;

    @Before
    public void bindStore() {
        app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric hands store to any bindService call whose intent equals bind, by action and
        // package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        IapManager.initialize(app);
        IapManager.getInstance().getHelper().connect(new ResultCallback<IInAppBillingService>() {
            @Override
            public void onResult(IInAppBillingService result, AcbError error) {
                service = result;
            }
        });
        // Robolectric delivers service connections on the main looper, so without this idle the
        // connect callback would not have run and service would stay null.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receiptVerificationRefusesThePurchase() throws Exception {
        ServicesServer server = new ServicesServer(folder.getRoot());
        server.start();
        try {
            PurchaseData purchase = new PurchaseData("inapp", new JSONObject("{\"productId\":\"hints_10\",\"purchaseToken\":\"t\"}"),
                    "{\"productId\":\"hints_10\"}", "signature", "", 0L);
            final List<ReceiptVerifier.VerifyResult> results = new ArrayList<>();
            new ReceiptVerifier(app, purchase, new ResultCallback<ReceiptVerifier.VerifyResult>() {
                @Override
                public void onResult(ReceiptVerifier.VerifyResult result, AcbError error) {
                    results.add(result);
                }
            }).verifyReceipt(false);
            // Polls up to 100 times at 20 ms, about 2 s, idling the main looper each round until
            // the verifier's callback has given a result.
            for (int i = 0; i < 100 && results.isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertFalse(results.get(0).valid);
            JSONObject sent = new JSONObject(server.received("/receipt/verify").get(0).get("content"));
            assertEquals("hints_10", sent.getJSONObject("receipt").getString("product_id"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void purchaseQueryAnswersUnpaid() throws Exception {
        // The stub lists no purchase until a test adds one, so the query is empty.
        assertTrue(new PurchaseQuerier(app, null).queryPurchases2("inapp", service).isEmpty());
    }

    @Test
    public void testSetPurchaseIsConsumed() throws Exception {
        // The stub's consumePurchase matches on purchaseToken, so token-1 is what the consume
        // below must send.
        store.addPurchase("inapp", "{\"productId\":\"hints_10\",\"packageName\":\"" + app.getPackageName()
                + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}", "signature");
        List<PurchaseData> owned = new PurchaseQuerier(app, null).queryPurchases2("inapp", service);
        assertEquals("hints_10", owned.get(0).productId);

        final List<AcbError> results = new ArrayList<>();
        new ConsumeTask(owned.get(0)).begin(new ResultCallback<PurchaseData>() {
            @Override
            public void onResult(PurchaseData purchase, AcbError error) {
                // Only the error is kept; null means the consume succeeded.
                results.add(error);
            }
        });
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, results.size());
        assertNull(results.get(0));
        // The stub dropped the purchase by its token, so a second query finds none.
        assertTrue(new PurchaseQuerier(app, null).queryPurchases2("inapp", service).isEmpty());
    }
}
