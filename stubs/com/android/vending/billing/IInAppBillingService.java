// Stand-in for the Play billing service's AIDL interface (com.android.vending.billing), which no
// registry here serves. It declares none of the service's calls, since the library makes none.
package com.android.vending.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        // as generated AIDL code does: null for a null binder, the local object when there is one
        public static IInAppBillingService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // A remote binder is wrapped in an object that offers only asBinder, whereas generated
            // AIDL returns a Proxy that forwards the service's calls.
            return () -> binder;
        }
    }
}
