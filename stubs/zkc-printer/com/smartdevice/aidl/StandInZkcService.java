// Plain stand-in for the ZKC printer service (a device): it reports a ready printer, keeps what it
// is given to print, and writes each printed bitmap as a PNG under target/printed/ so that a run
// can look at the paper. A run binds it for Intent("com.zkc.aidl.all") in the host's place.
package com.smartdevice.aidl;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StandInZkcService extends IZKCService.Stub {
    public final List<Bitmap> printed = new ArrayList<>();
    public final StringBuilder text = new StringBuilder();
    private final File paperDir = new File("target/printed");
    private int moduleFlag;

    @Override public String getDeviceModel() { return "stand-in"; }
    @Override public void setModuleFlag(int flag) { moduleFlag = flag; }
    @Override public void registerCallBack(String flag, ICallBack callback) {}
    @Override public void unregisterCallBack(String flag, ICallBack callback) {}
    @Override public void printerInit() {}
    @Override public String getPrinterStatus() { return "ready"; }
    @Override public String getServiceVersion() { return "stand-in"; }
    @Override public boolean checkPrinterAvailable() { return moduleFlag != 0; }
    @Override public Bitmap createQRCode(String data, int width, int height) { return null; }
    @Override public void printUnicodeText(String s) { text.append(s); }

    @Override
    public synchronized void printBitmap(Bitmap bitmap) {
        printed.add(bitmap);
        paperDir.mkdirs();
        File file = new File(paperDir, "print-" + System.currentTimeMillis() + "-" + printed.size() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean printRasterImage(Bitmap bitmap) {
        printBitmap(bitmap);
        return true;
    }
}
