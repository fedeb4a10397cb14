/*
 * Drives the Play billing AIDL service for one-time products. startSetup binds to the store, and
 * only when the connection callback confirms API 3 support does it set the flag that every other
 * call checks through isReady. A purchase has two halves: launchPurchaseFlow opens the store UI
 * and remembers the request code and listener, and the host activity must forward onActivityResult
 * to handleActivityResult to finish it. Inventory queries and consumption are posted to the main
 * looper and report after the call returns. All operations share one mAsyncInProgress flag that
 * reports state but blocks nothing, and dispose unbinds and clears everything.
 */
package jp.tormetia.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for one-time ("inapp")
 * products: setup, purchase flow, owned-item query and consumption.
 * Signatures are not verified here; the game server checks what {@link Payment} sends.
 */
public class IabHelper {

    // Play billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used for this helper's own bind and not-set-up failures, so a listener cannot tell
     * those from a store answer by the code.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Helper error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper codes are negative, so they never clash with the store's codes, which are zero or
     * positive.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Sent on every service call; setup fails unless the store supports this version for "inapp".
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Bundle and Intent keys of the billing service
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final Context mContext;
    /**
     * Tied to the main looper, so posted query and consume work, and their listener calls, run on
     * the UI thread whichever thread calls in.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onServiceConnected and cleared when the connection drops or on dispose; isReady
     * checks it on every call.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Whether bindService succeeded; dispose unbinds only when it did.
     */
    private boolean mBound;
    /**
     * Becomes true only after the support check passes; isReady also needs a live mService.
     */
    private boolean mSetupDone;
    /**
     * Every async operation sets it and clears it when it reports; a new call is not refused while
     * it is set.
     */
    private boolean mAsyncInProgress;

    /**
     * Together with mPurchaseListener, this lets handleActivityResult recognise its own result.
     * The listener is non-null only while a flow is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx any context; the application context is kept.
     * @param base64PublicKey the app's Play license key; not used: no signature is checked here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the service binding is not tied to one activity's
        // lifecycle.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Binds to the billing service and checks that in-app billing v3 is supported.
     * The listener is called once, with a failure result when billing cannot be used.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so dispose can unbind it; its callbacks arrive on the main thread after
        // bindService has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null for a null binder, which is reported as billing
                // unavailable.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Any nonzero answer from the support check becomes the result code as it is.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 is not supported."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener may start purchases or queries
                // straight away.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true, but isReady also needs mService, so calls report not set
                // up until a reconnection runs onServiceConnected again.
                mService = null;
            }
        };

        // The explicit package keeps the bind from resolving to another app that declares the same
        // action.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        mBound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        // A failed bind is reported synchronously; after a successful bind, the listener is called
        // later from onServiceConnected.
        if (!mBound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the billing service. The helper cannot be used afterwards.
     */
    public void dispose() {
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the mBound check.
        if (mBound && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        // Clearing the flags makes isReady false, so later calls report billing unavailable
        // instead of using the old service.
        mBound = false;
        mSetupDone = false;
        mService = null;
        mServiceConn = null;
    }

    /**
     * True while a purchase flow, inventory query or consumption is running.
     */
    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Starts the store's purchase UI for an "inapp" SKU. The result arrives through
     * {@link #handleActivityResult(int, int, Intent)}; failures before the UI opens are reported
     * to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // When billing is not ready, the listener hears at once and no UI opens.
        if (!isReady()) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "In-app billing is not set up."), null);
            return;
        }
        // Stays set from here until handleActivityResult receives the result or an error below
        // clears it.
        mAsyncInProgress = true;
        try {
            // extraData is the developer payload the store echoes back in the purchase JSON, and
            // it may be null.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the UI starts, so the activity result can be matched whenever it
            // arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The activity's onActivityResult receives requestCode and must pass it to
            // handleActivityResult; otherwise the listener is never called and mAsyncInProgress
            // stays true.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mAsyncInProgress = false;
            // The listener was stored just above; clearing it stops a later result with the same
            // code from reporting this flow a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send the purchase intent."), null);
        } catch (RemoteException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "RemoteException while launching the purchase flow."), null);
        }
    }

    /**
     * Passes on the store's result of a purchase flow started by
     * {@link #launchPurchaseFlow}.
     * @return false when the result is not for the pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mRequestCode keeps its last value after a flow ends, so the listener check is what turns
        // away a repeated or unrelated result with the same code.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each flow reports once, even if the listener starts a
        // new flow.
        mPurchaseListener = null;
        mAsyncInProgress = false;

        // Cancel is tested first: backing out of the store gives RESULT_CANCELED and reports
        // IABHELPER_USER_CANCELLED (-1005) with no Purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase result code " + resultCode + "."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // The store's own code travels in the extras, and a missing code counts as OK through
        // getResponseCode.
        int response = getResponseCode(data.getExtras());
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // The signature is still required, since Purchase keeps it for the server.
        if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                    "Purchase data or signature missing."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // Only this path hands the listener a non-null Purchase.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), purchase);
        return true;
    }

    /**
     * Queries the owned "inapp" purchases and reports them on the main thread.
     * The inventory is null when the result is a failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Set now and cleared inside the posted task, so it reads true from this call until the
        // listener runs.
        mAsyncInProgress = true;
        // Posted even when called on the main thread, so the listener never runs inside this call.
        mHandler.post(() -> {
            Inventory inv = new Inventory();
            IabResult result = queryPurchases(inv);
            mAsyncInProgress = false;
            // Suppose page one succeeds and page two throws a RemoteException. The result is
            // -1001, and the listener gets a null inventory, so the purchases already read from
            // page one are dropped.
            listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
        });
    }

    /**
     * Consumes a purchase so it can be bought again, and reports on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(() -> {
            IabResult result;
            // Readiness is checked when the task runs, not when it is posted, so a dispose in
            // between gives a not-set-up result.
            if (!isReady()) {
                result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
            } else {
                try {
                    // The store consumes by purchase token; the SKU only appears in the message.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Successful consume of sku " + purchase.getSku() + ".")
                            : new IabResult(response, "Error consuming sku " + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.");
                }
            }
            mAsyncInProgress = false;
            // The same Purchase is passed back on success and failure alike, so the listener knows
            // which one finished.
            listener.onConsumeFinished(purchase, result);
        });
    }

    /**
     * Fills the inventory from getPurchases, following continuation tokens.
     */
    private IabResult queryPurchases(Inventory inv) {
        if (!isReady()) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
        }
        // Null asks for the first page; each answer may carry a token for the next.
        String continuationToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                        continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error querying owned items.");
                }
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                if (dataList == null || signatureList == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items response is missing its lists.");
                }
                // The data and signature lists are read in step, by index.
                for (int i = 0; i < dataList.size(); i++) {
                    // Inventory keys by SKU, so a later entry for the same SKU replaces an earlier
                    // one.
                    inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                }
                // An absent or empty token ends the loop. If the pages return token "t1" and then
                // none, getPurchases is called twice.
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying owned items.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse owned item data.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private boolean isReady() {
        // Both are needed, because setup can have completed while the connection has since
        // dropped.
        return mSetupDone && mService != null;
    }

    /**
     * Reads RESPONSE_CODE, which may be an Integer or a Long; a missing code means OK.
     */
    private static int getResponseCode(Bundle b) {
        // A null bundle counts the same as a bundle without a code.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // Integer 7 and Long 7L both give 7, while a String logs a warning and gives -1002.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return ((Long) o).intValue();
        Log.w("IAB", "Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }


    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is non-null only when result is a success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * inv is null whenever result is a failure.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        /**
         * Called on success and on failure; the result tells which.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
