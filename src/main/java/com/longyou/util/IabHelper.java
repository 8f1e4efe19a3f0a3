/*
 * Wraps Google Play's version-3 billing service for one-time "inapp" items. startSetup binds the
 * service and keeps it only if billing is supported, and every later call goes through service(),
 * which throws until then. queryInventoryAsync lists owned purchases and consumeAsync spends one;
 * both call the service and then their listener before returning. launchPurchaseFlow opens the
 * store's buy screen and remembers its request code and listener, so that handleActivityResult,
 * fed from the activity's onActivityResult, can match the answer. Each outcome, remote and parse
 * errors included, reaches the caller's listener as an IabResult.
 */
package com.longyou.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

// Google Play 应用内结算(版本3)
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are produced here, never by the service, so they stay distinct from the
     * response codes the service returns.
     */
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int USER_CANCELLED = -1005;
    static final String INAPP = "inapp";
    static final int API_VERSION = 3;

    Context mContext;
    /**
     * Non-null only after a setup that reported OK; it is set to null again on disconnect or when
     * billing is not supported.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set by the last launchPurchaseFlow, and handleActivityResult ignores any result that carries
     * another request code.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx) {
        // Only the application context is kept, so the binding and package-name lookups don't hold
        // on to the context that was passed in.
        mContext = ctx.getApplicationContext();
    }

    /**
     * The listener is called once at once if bindService refuses, and otherwise from each
     * onServiceConnected, with the support check's code.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null interface is reported as unsupported without
                // calling the service.
                int response = BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), INAPP);
                    }
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    // Dropping the service makes service() throw afterwards, so later calls fail
                    // at once instead of using a service that doesn't support billing.
                    mService = null;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }
        };
        // bindService needs an explicit intent; the package limits the bind to the Play Store app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    /**
     * service() throws IllegalStateException before setup; that exception is not caught here and
     * reaches the caller instead of the listener.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        IabResult result;
        try {
            Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), INAPP, null);
            // A bundle without RESPONSE_CODE counts as OK.
            int response = getResponseCodeFromBundle(owned);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel: entry i of the data list is signed by entry i of the
                // signature list. A purchase whose JSON fails to parse ends the loop with
                // BAD_RESPONSE, and purchases added before it stay in inv.
                for (int i = 0; i < data.size(); i++) {
                    inv.addPurchase(new Purchase(INAPP, data.get(i), signatures.get(i)));
                }
            }
            result = new IabResult(response, "Refresh inventory");
        } catch (RemoteException e) {
            result = new IabResult(REMOTE_EXCEPTION, "Refresh inventory");
        } catch (JSONException e) {
            result = new IabResult(BAD_RESPONSE, "Refresh inventory");
        }
        listener.onQueryInventoryFinished(result, inv);
    }

    /**
     * Failures before the screen opens reach the listener at once with a null purchase; otherwise
     * the result comes later through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only once the buy intent was obtained, so a failed launch leaves the earlier
            // pending request in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Unable to start purchase: " + e), null);
        }
    }

    /**
     * Returns true only for the pending purchase's request code, so the activity can pass any
     * other result on to its default handling. For example, RESULT_CANCELED with no RESPONSE_CODE
     * gives response 0 and so USER_CANCELLED, while RESULT_OK with RESPONSE_CODE 7 reports 7.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(BAD_RESPONSE, "Null data in IAB result");
        } else {
            int response = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Either failure is enough; the service's code is preferred, and a plain non-OK result
            // code with service code 0 becomes USER_CANCELLED.
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : USER_CANCELLED, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(BAD_RESPONSE, "Null purchase data");
            } else {
                try {
                    purchase = new Purchase(INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Bad purchase data");
                }
            }
        }
        // The listener is not cleared, so a second result with the same request code is delivered
        // to it again.
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // RESPONSE_CODE 可能是 Integer 也可能是 Long, 没有时为 0
    public int getResponseCodeFromIntent(Intent i) {
        return getResponseCodeFromBundle(i.getExtras());
    }

    int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // Number covers both Integer and Long, so a Long 7 comes back as int 7.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * Uses the purchase's token; the service's response code, not an exception, reports a refused
     * consume.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result;
        try {
            int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            result = new IabResult(response, "Consume " + purchase.getSku());
        } catch (RemoteException e) {
            result = new IabResult(REMOTE_EXCEPTION, "Consume " + purchase.getSku());
        }
        listener.onConsumeFinished(purchase, result);
    }

    /**
     * Single gate for every service call, holding the precondition that setup succeeded.
     */
    IInAppBillingService service() {
        if (mService == null) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        return mService;
    }
}
