// Stand-in for the ZKC printer service's AIDL callback (com.smartdevice.aidl, a device that can't
// be had here): the members that ZkcPrinter calls, shaped as AIDL makes them, for a local binder.
package com.smartdevice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallBack extends IInterface {
    void onReturnValue(byte[] data, int size) throws RemoteException;

    abstract class Stub extends Binder implements ICallBack {
        static final String DESCRIPTOR = "com.smartdevice.aidl.ICallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallBack asInterface(IBinder binder) {
            return binder == null ? null : (ICallBack) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
