// Stand-in for Google Play's in-app billing v3 AIDL interface; in-process only (no Parcel transport).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing service methods that {@code jp.tormetia.iab.IabHelper} calls.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Base class of a local service implementation. Unlike generated AIDL code there is no
     * onTransact or proxy: {@link #asInterface(IBinder)} only finds a Stub living in the same
     * process.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the in-process service behind the binder, or null for a null binder or a
         *         binder that is not a Stub.
         */
        public static IInAppBillingService asInterface(IBinder b) {
            if (b == null) return null;
            return (IInAppBillingService) b.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
