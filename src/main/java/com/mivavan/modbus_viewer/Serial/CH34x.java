/*
 * Sets up a line on a CH34x USB serial chip. initControlTransfer sends a fixed series of four
 * request-type 0x40 control transfers that carry no data, and the constructor takes a Context, as
 * PL2303's does. A true result means at least one transfer failed.
 */
package com.mivavan.modbus_viewer.Serial;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import androidx.preference.PreferenceManager;

public class CH34x {
    private static final int REQTYPE_HOST_FROM_DEVICE = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    private byte parity, stopBit;
    private int dataBits;
    private int rate;

    CH34x(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean initControlTransfer(UsbDeviceConnection usbDeviceConnection) {
        int[] responseCodes = new int[]{
                usbDeviceConnection.controlTransfer(0x40, 0x00, 0x0000, 0, null, 0, 0),
                usbDeviceConnection.controlTransfer(0x40, 0x00, 0x0002, 0, null, 0, 0),
                usbDeviceConnection.controlTransfer(0x40, 0x03, 0xB282, 0, null, 0, 0),
                usbDeviceConnection.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, 0)
        };

        // The array initializer runs all four transfers before any result is checked, so a
        // negative code from any one of them returns true.
        return responseCodes[0] < 0 || responseCodes[1] < 0 || responseCodes[2] < 0 || responseCodes[3] < 0;
    }
}
