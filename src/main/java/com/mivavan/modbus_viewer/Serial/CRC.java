/*
 * Computes the Modbus CRC-16 of the first bytesNumber bytes of an array and stores it in two
 * fields. getB1 (low byte) and getB2 (high byte) return the result of the latest getCRC call.
 */
package com.mivavan.modbus_viewer.Serial;

public class CRC {
    /*
    Modbus CRC-16 (reflected polynomial 0xA001, initial value 0xFFFF)
     */
    private byte b1, b2;

    public void getCRC(byte[] data, int bytesNumber) {
        int crc = 0xFFFF;

        // With bytesNumber 0 the loop is skipped and both bytes come out as 0xFF; a count past the
        // array's end throws.
        for (int i = 0; i < bytesNumber; i++) {
            crc ^= data[i] & 0xFF;

            for (int k = 8; k != 0; k--) {
                if ((crc & 0x0001) != 0) {
                    crc >>= 1;
                    crc ^= 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }

        b1 = (byte) (crc & 0xFF);//младший байт
        b2 = (byte) ((crc >> 8) & 0xFF);//старший
    }

    public byte getB1() {
        return b1;
    }

    public byte getB2() {
        return b2;
    }
}
