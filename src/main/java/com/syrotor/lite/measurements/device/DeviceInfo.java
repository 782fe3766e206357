/*
 * Builds a one-line text of the device's manufacturer, model, SDK level and release from
 * android.os.Build, and can write that line into a file named metadata in a given folder.
 */
package com.syrotor.lite.measurements.device;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DeviceInfo {
    /**
     * @return manufacturer, model and Android version in one line
     */
    public String snapshot() {
        return "manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT
                + " release=" + Build.VERSION.RELEASE;
    }

    /**
     * Writes the snapshot to the file "metadata" in the folder.
     */
    public void writeTo(File folder) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, "metadata"))) {
            // getBytes() uses the platform's default charset, and the stream replaces any existing
            // metadata file instead of adding to it.
            out.write((snapshot() + '\n').getBytes());
        }
    }
}
