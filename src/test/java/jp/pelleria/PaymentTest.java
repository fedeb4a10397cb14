/*
 * Tests in-app purchases against a FakeBillingService that is bound in place of the store's
 * billing service. A charge URL starts the store's purchase screen; the test then hands the
 * store's answer back as an activity result, and the app sends the purchase to the server,
 * consumes it and shows a result dialog. owned() asks the fake whether a purchase is still held,
 * which shows whether the app consumed it. Server maps such as users and payments decide whether
 * the server accepts the purchase and record what arrived.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.CookieManager;

import com.android.vending.billing.FakeBillingService;

import jp.tormetia.iab.Payment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// RxJava 1 reads android.os.Build through the system class loader, where android-all cannot run.
@Config(instrumentedPackages = "rx.internal.util", shadows = PaymentTest.JvmRx.class)
public class PaymentTest extends AppTest {

    /**
     * Replaces the class's static initializer with an empty one so the class can load; it works
     * together with the instrumentedPackages setting above.
     */
    @Implements(className = "rx.internal.util.PlatformDependent")
    public static class JvmRx {
        @Implementation
        protected static void __staticInitializer__() {}
    }

    /**
     * The product the tests expect for charge_no=3.
     */
    static final String SKU = "tkglproduct03";
    /**
     * Made anew before each test; recordPurchase puts purchases into it and getPurchases reads
     * them back.
     */
    FakeBillingService fake;
    ShadowApplication app;

    @Before
    public void newStore() {
        fake = new FakeBillingService(RuntimeEnvironment.getApplication());
    }

    /**
     * Logs in both in preferences and on the server, so the server maps token tok to user u1.
     */
    void start(boolean store) throws Exception {
        prefs.edit().putString("appToken", "tok").putString("userId", "u1").apply();
        server.users.put("tok", "u1");
        bind(store);
    }

    /**
     * With store set, binding to the billing component reaches the fake; without it the bind
     * action fails. Either way the test then waits until the activity's paymentManager exists.
     */
    void bind(boolean store) throws Exception {
        app = shadowOf(RuntimeEnvironment.getApplication());
        if (store)
            app.setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
                    "com.android.vending.billing.InAppBillingService"), fake);
        else
            app.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        launchGame();
        waitFor(() -> ReflectionHelpers.getField(activity, "paymentManager") != null);
    }

    /**
     * Starts a purchase through the charge URL and returns the request code of the store screen
     * the app opened.
     */
    int buy() {
        assertTrue(navigate(base() + "shop?charge_no=3&bonusId=1"));
        return shadowOf(activity).getLastIntentSenderRequest().requestCode;
    }

    /**
     * Returns the store's answer to the activity under the same request code, as the store would.
     */
    void storeAnswers(int code, Intent data) {
        int request = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).internalCallDispatchActivityResult(null, request, code, data);
        idle();
    }

    /**
     * Waits for a showing dialog, reads its message and presses OK so that the next call finds a
     * fresh dialog; it returns null if none appears before waitFor gives up.
     */
    String shown() throws Exception {
        waitFor(() -> dialog() != null && dialog().isShowing());
        AlertDialog d = dialog();
        String text = d != null && d.isShowing() ? message(d) : null;
        if (text != null)
            press(d, AlertDialog.BUTTON_POSITIVE);
        return text;
    }

    boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    boolean owned() throws Exception {
        idle();
        // Asks the fake, at billing API version 3, for held in-app purchases; an empty list means
        // the app consumed them.
        return !fake.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
    }

    @Test
    public void chargeUrlStartsStorePurchaseFlow() throws Exception {
        start(true);
        // Request code 20001 is used, and the store screen is asked for the SKU as its "sku"
        // extra.
        assertEquals(20001, buy());
        assertEquals(SKU, app.getNextStartedActivity().getStringExtra("sku"));

        // A non-numeric bonusId is rejected with the invalid-purchase message, and no store screen
        // opens.
        assertTrue(navigate(base() + "shop?charge_no=3&bonusId=x"));
        assertEquals("購入情報が不正です", shown());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void completedPurchaseIsSentConsumedAndConfirmed() throws Exception {
        start(true);
        buy();
        // The recorded purchase comes back as OK; the app sends it, the server records it, it is
        // logged under PartyTrack and then consumed.
        storeAnswers(Activity.RESULT_OK, fake.recordPurchase(SKU));
        assertEquals("決済が完了しました", shown());
        assertEquals(1, server.payments.size());
        assertTrue(server.payments.get(0).contains(SKU));
        assertTrue(logged("PartyTrack", "payment: " + SKU));
        assertFalse(owned());
    }

    @Test
    public void refusedPurchaseShowsFailedRecordsAndReloads() throws Exception {
        start(true);
        // With no users the server refuses the token: the failure message shows, the page reloads
        // once, nothing is recorded and the purchase stays held.
        server.users.clear();
        int reloads = shadowOf(webView).getReloadInvocations();
        buy();
        storeAnswers(Activity.RESULT_OK, fake.recordPurchase(SKU));
        assertEquals(Payment.Result.Failed.getMessage(), shown());
        assertTrue(logged("IAB", "purchase error: Failed"));
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        assertTrue(server.payments.isEmpty());
        assertTrue(owned());

        // The server now answers the submit endpoint with HTML; resumePayment retries the held
        // purchase and fails the same way.
        server.answer("submit/google-payment", "<html>");
        CookieManager.getInstance().setCookie(base(), "appToken=tok");
        finishPage(base() + "mypage?resumePayment{1}");
        assertEquals(Payment.Result.Failed.getMessage(), shown());
    }

    @Test
    public void busyOwnedAndCanceledFlows() throws Exception {
        start(true);
        buy();
        // A second buy while the first is still open gets the busy message.
        buy();
        assertEquals("購入処理中です", shown());
        int reloads = shadowOf(webView).getReloadInvocations();
        // A cancelled answer closes quietly: no dialog stays open and the page does not reload.
        storeAnswers(Activity.RESULT_CANCELED, null);
        assertFalse(dialog().isShowing());
        assertEquals(reloads, shadowOf(webView).getReloadInvocations());

        // Buying an item the store already holds shows the already-purchased message.
        fake.recordPurchase(SKU);
        assertTrue(navigate(base() + "shop?charge_no=3&bonusId=1"));
        assertEquals("商品を購入済みです", shown());
    }

    @Test
    public void heldPurchasesAreSentAtStartAndOnResume() throws Exception {
        // A purchase held before launch is sent once the app starts.
        fake.recordPurchase(SKU);
        start(true);
        assertEquals("決済が完了しました", shown());
        assertEquals(1, server.payments.size());
        assertFalse(owned());

        // A purchase recorded later is sent when the page issues resumePayment; both are consumed
        // and both are logged.
        fake.recordPurchase("tkglproduct01");
        CookieManager.getInstance().setCookie(base(), "appToken=tok");
        finishPage(base() + "mypage?resumePayment{1}");
        assertEquals("決済が完了しました", shown());
        assertEquals(2, server.payments.size());
        assertTrue(server.payments.get(1).contains("tkglproduct01"));
        assertFalse(owned());
        assertTrue(logged("PartyTrack", "payment: " + SKU) && logged("PartyTrack", "payment: tkglproduct01"));
    }

    @Test
    public void heldPurchaseStaysWithoutToken() throws Exception {
        // bind alone stores no token, so the held purchase is not sent; the sleep gives background
        // threads time to act.
        fake.recordPurchase(SKU);
        bind(true);
        Thread.sleep(300);
        idle();
        assertFalse(server.hits.containsKey("submit/google-payment"));
        assertNull(dialog());
        assertTrue(owned());
    }

    @Test
    public void withoutStoreSetupFailsQuietlyAndPurchaseFails() throws Exception {
        // When the store cannot be bound, start-up shows nothing and a purchase ends with the
        // unknown-error message.
        start(false);
        assertNull(dialog());
        assertTrue(navigate(base() + "shop?charge_no=3&bonusId=1"));
        assertEquals("不明なエラーが発生しました", shown());
        assertNull(app.getNextStartedActivity());
    }
}
