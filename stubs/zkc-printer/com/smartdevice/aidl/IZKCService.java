// Stand-in for the ZKC printer service's AIDL interface (com.smartdevice.aidl, a device that can't
// be had here): the members that ZkcPrinter calls, shaped as AIDL makes them, for a local binder.
package com.smartdevice.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IZKCService extends IInterface {
    String getDeviceModel() throws RemoteException;

    void setModuleFlag(int flag) throws RemoteException;

    void registerCallBack(String flag, ICallBack callback) throws RemoteException;

    void unregisterCallBack(String flag, ICallBack callback) throws RemoteException;

    void printerInit() throws RemoteException;

    String getPrinterStatus() throws RemoteException;

    String getServiceVersion() throws RemoteException;

    boolean checkPrinterAvailable() throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    boolean printRasterImage(Bitmap bitmap) throws RemoteException;

    Bitmap createQRCode(String data, int width, int height) throws RemoteException;

    void printUnicodeText(String text) throws RemoteException;

    abstract class Stub extends Binder implements IZKCService {
        static final String DESCRIPTOR = "com.smartdevice.aidl.IZKCService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike AIDL-generated code, which wraps
         * it in a proxy.
         */
        public static IZKCService asInterface(IBinder binder) {
            return binder == null ? null : (IZKCService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
