/*
 * Builds and sends the line settings for a PL2303 USB serial chip. The constructor reads baud
 * rate, parity, stop bits and data bits from the default preferences under the settings screen's
 * keys and maps them to numeric codes. encodingSetting packs these into seven bytes, and
 * initControlTransfer sends two class requests to the interface, the second carrying those bytes.
 * A true result means either transfer failed.
 */
package com.mivavan.modbus_viewer.Serial;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDeviceConnection;

import androidx.preference.PreferenceManager;

import static com.mivavan.modbus_viewer.Serial.SettingsActivitySerial.KEY_PREF_BAUD_RATE;
import static com.mivavan.modbus_viewer.Serial.SettingsActivitySerial.KEY_PREF_DATA_BITS;
import static com.mivavan.modbus_viewer.Serial.SettingsActivitySerial.KEY_PREF_PARITY;
import static com.mivavan.modbus_viewer.Serial.SettingsActivitySerial.KEY_PREF_STOP_BITS;

public class PL2303 {
    private int rate;
    private byte parity;
    private byte stopBit;
    private byte dataBits;

    PL2303(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // A stored rate that is not a number makes Integer.valueOf throw from the constructor.
        rate = Integer.valueOf(sharedPref.getString(KEY_PREF_BAUD_RATE, "9600"));

        // Strings outside these cases leave the field at its default of 0, here and in the two
        // switches below.
        switch (sharedPref.getString(KEY_PREF_PARITY, "none")) {
            case "none":
                parity = 0;
                break;
            case "odd":
                parity = 1;
                break;
            case "even":
                parity = 2;
                break;
        }

        switch (sharedPref.getString(KEY_PREF_STOP_BITS, "1")) {
            case "1":
                stopBit = 0;
                break;
            case "1.5":
                stopBit = 1;
                break;
            case "2":
                stopBit = 2;
                break;
        }

        switch (sharedPref.getString(KEY_PREF_DATA_BITS, "8")) {
            case "7":
                dataBits = 7;
                break;
            case "8":
                dataBits = 8;
                break;
        }
    }

    /**
     * The layout is the rate as four bytes, low byte first, then stop bits, parity and data bits.
     * With the defaults, 9600 = 0x2580 gives 80 25 00 00 00 00 08.
     */
    private byte[] encodingSetting() {
        byte[] res = new byte[7];

        //первые 4 байта кодируют скорость
        //младший байт первый
        res[0] = (byte) (rate & 0xFF);
        res[1] = (byte) ((rate & 0xFF00) >> 8);
        res[2] = (byte) ((rate & 0xFF0000) >> 16);
        res[3] = (byte) ((rate & 0xFF000000) >> 24);

        res[4] = stopBit;
        res[5] = parity;
        res[6] = dataBits;

        return res;
    }

    /**
     * Request 34 goes without data, then request 32 with the seven-byte block; both are sent
     * before the results are checked.
     */
    public boolean initControlTransfer(UsbDeviceConnection usbDeviceConnection) {
        int[] responseCodes = new int[]{
                usbDeviceConnection.controlTransfer(0x21, 34, 0, 0, null, 0, 0),
                usbDeviceConnection.controlTransfer(0x21, 32, 0, 0, encodingSetting(), 7, 0)
        };
        return responseCodes[0] < 0 || responseCodes[1] < 0;
    }
}
