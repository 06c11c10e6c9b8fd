/*
 * Converts between raw bytes, booleans, hex text and display strings, and decodes the data of
 * Modbus TCP response frames. The frame readers expect the byte count at index 8 and data from
 * index 9. They turn coils, discrete inputs, 16-bit integers and 32-bit floats into string arrays,
 * one entry per value. The static helpers are plain conversions; the readers are instance methods.
 */
package com.mivavan.modbus_viewer;

import android.content.Context;
import android.util.TypedValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

public class DataType
{
    //-------------------------------------------------------------------------
    // Function:   public static int spToPx(float sp, Context context)
    //-------------------------------------------------------------------------
    // Summary:    pixels convertor
    // Parameters: sp - size in scaled pixels
    //-------------------------------------------------------------------------
    // Returns:    size in pixels
    //-------------------------------------------------------------------------
    public static int spToPx(float sp, Context context)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }


    /**
     * Bit i goes into byte i/8 at bit position i%8, lowest bit first, as BitSet orders it.
     */
    public static byte[] booleanToBytes1(boolean[] data)
    {
        // Pack boolean values into BitSet
        BitSet bitSet = new BitSet(data.length);
        for (int i = 0; i < data.length; i++) {
            if (data[i]) {
                bitSet.set(i);
            }
        }

        // Retrieve byte array
        byte[] bytes = bitSet.toByteArray();

        // Pad with zero bytes so that every boolean has a bit
        if (bytes.length * 8 < data.length) {
            bytes = Arrays.copyOf(bytes, data.length / 8 + ((data.length % 8) != 0 ? 1 : 0));
        }
        return bytes;
    }

    /**
     * Packs the booleans highest bit first, so data[0] becomes 0x80 of byte 0. Only data.length/8
     * whole bytes are produced. With 10 booleans the last 2 are not read.
     */
    public static byte[] booleanToBytes2(boolean[] data)
    {
        byte[] bytes = new byte[data.length / 8];
        for (int i = 0; i < bytes.length; i++) {
            for (int b = 0; b < 8; b++) {
                if (data[i * 8 + b]) {
                    bytes[i] |= (128 >> b);
                }
            }
        }
        return bytes;
    }
    //---------------------------------------------------------------------------------------
    // Function:   public static byte[] hexToByte(String hex)
    //---------------------------------------------------------------------------------------
    // Summary:    Convert Hex String to bytes
    // Parameters: hex - Hex Decimal
    //---------------------------------------------------------------------------------------
    // Returns:    byte array

    public static byte[] hexToByte(String hex)
    {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

        byte[] byteArray = new byte[hex.length()/2];


        int j=0 , i;
        for (i=0; i < hex.length(); i+=2, j++) {
            byteArray[j]  = (byte) Integer.parseInt(hex.substring(i, i+2), 16);
        }
        return byteArray;
    }

    // XXX Factorize me!
    public String bytesToHex(byte[] byteArray)
    {
        char[] HexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] hexChars = new char[byteArray.length * 2];
        for ( int i = 0; i <byteArray.length; i++ ) {
           // Masking with 0xFF stops sign extension, so v stays in 0..255 and both table lookups
           // use indices 0..15.
           int v = byteArray[i] & 0xFF;
           hexChars[i * 2] = HexChar[v >>> 4];
           hexChars[i * 2 + 1] = HexChar[v & 0x0F];
        }
        return new String(hexChars);
    }

    //---------------------------------------------------------------------------------------
    // Function:   public static String getHex( byte [] raw )
    //---------------------------------------------------------------------------------------
    // Summary:    get hex decimal
    // Parameters: raw - hex of decimal
    //---------------------------------------------------------------------------------------
    // Returns:    Hex Decimal
    //---------------------------------------------------------------------------------------
    public static String getHex( byte [] raw ) {
        if ( raw == null ) {
            return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
            hex.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((b & 0x0F))).append(" ");
        }
        return hex.toString();
    }

    //---------------------------------------------------------------------------------------
    // Function:   public static String getOneHex( byte bytes )
    //---------------------------------------------------------------------------------------
    // Summary:    get hex of a single byte
    // Parameters: bytes - byte to convert
    //---------------------------------------------------------------------------------------
    // Returns:    Hex Decimal
    //---------------------------------------------------------------------------------------
    public static String getOneHex( byte bytes ) {
        final StringBuilder hex = new StringBuilder( 2 );
        hex.append("0123456789ABCDEF".charAt((bytes & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((bytes & 0x0F)));
        return hex.toString();
    }

    //---------------------------------------------------------------------------------------
    // Function:   private static boolean[] bytesToBooleans(byte[] bytes)
    //---------------------------------------------------------------------------------------
    // Summary:    convert bytes to boolean
    // Parameters: bytes - modbus arrays of response
    //---------------------------------------------------------------------------------------
    // Returns:    Boolean
    //---------------------------------------------------------------------------------------
    private static boolean[] bytesToBooleans(byte[] bytes)
    {
        boolean[] booleans = new boolean[bytes.length*8];
        byte[] bpos = new byte[] {  (byte) (1 << 7),
                (byte) (1 << 6),
                (byte) (1 << 5),
                (byte) (1 << 4),
                (byte) (1 << 3),
                (byte) (1 << 2),
                (byte) (1 << 1),
                (byte) (1 << 0)};
        int index;
        for (int i = 0; i < bytes.length; i++) {
            index = 0;
            for (int j = (0+(i*8)); j< (8+(i*8)); j++) {
                booleans[j] = (bytes[i]&bpos[index])!=0;
                index++;
            }
        }
        return booleans;
    }

    //---------------------------------------------------------------------------------------
    // Function:   public String[] readBool(byte[] byteArray )
    //---------------------------------------------------------------------------------------
    // Summary:    Read Coil status
    // Parameters: byteArray - modbus arrays of response
    //---------------------------------------------------------------------------------------
    // Returns:    string Array
    //---------------------------------------------------------------------------------------
    public  String[] readBool(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        byte [] byteArrays = new byte[length];
        int j= length;
        for (int i=0;i  < length & j > 0;i++, j--) {
            // i counts up from 0 while j counts down from length, so byteArrays[0] takes the last
            // data byte at index 8+length.
            byteArrays[i] = byteArray[j+8];
        }
        boolean[] booleans = bytesToBooleans(byteArrays);
        String[] strings = new String[booleans.length];
        j = strings.length-1;
        for (int i=0; i < strings.length & j > -1; i++, j--) {
            strings[i] = Boolean.toString(booleans[j]);
        }
        return strings;
    }

    //---------------------------------------------------------------------------------------
    // Function:   public String[] readBit(byte[] byteArray )
    //---------------------------------------------------------------------------------------
    // Summary:    Read discrete input
    // Parameters: byteArray - modbus array of response
    //---------------------------------------------------------------------------------------
    // Returns:    string Array
    //---------------------------------------------------------------------------------------
    public  String[] readBit(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[length];
        for (int i=9, j=0; i < (9+length) & j < length; i++,j++){
            try
            {
                strings[j] = Integer.toBinaryString( byteArray[i] & 0xff );
            }catch (Exception e){
                return strings;
            }
        }
        return strings;
    }

    /**
     * Reads length/2 registers as high byte then low byte: 0x01, 0x02 gives "258". An odd byte
     * count leaves the last byte unread. i points at the second byte of each pair, so the first
     * register uses indices 9 and 10.
     */
    public  String[] readUnSignInt16AB(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[(length)/2];
        for (int i=10, j=0; i < (10+length) & j < ((length)/2); i+=2, j++)
        {
            String s = Integer.toString((byteArray[i-1] & 0xff)<<8|byteArray[i]& 0xff );
            strings[j] = s;
        }
        return strings;
    }

    /**
     * Same pairs as readUnSignInt16AB, but the second byte is the high one: 0x01, 0x02 gives
     * "513".
     */
    public  String[] readUnSignInt16BA(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[(length)/2];
        for (int i=10, j=0; i < (10+length) & j < ((length)/2); i+=2, j++)
        {
            String s = Integer.toString((byteArray[i]& 0xff)<<8|byteArray[i-1]& 0xff) ;
            strings[j] = s;
        }
        return strings;
    }

    public String[] readSignInt16AB(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[(length)/2];
        for (int i=10, j=0; i < (10+length) & j < ((length)/2); i+=2, j++)
        {
            // Only the low byte is masked. The high byte keeps its sign extension through the
            // shift, so the result is signed: 0xFF, 0xFE gives -2. The & binds tighter than |.
            String s = Integer.toString(byteArray[i-1]<<8|byteArray[i] & 0xff);
            strings[j] = s;
        }
        return strings;
    }

    public  String[] readSignInt16BA(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[(length)/2];
        for (int i=10, j=0; i < (10+length) & j < ((length)/2); i+=2, j++)
        {
            // The second byte of the pair is the signed high byte: 0xFE, 0xFF gives -2.
            String s = Integer.toString(byteArray[i] << 8 | byteArray[i - 1] & 0xff);
            strings[j] = s;
        }
        return strings;
    }

    /**
     * Rounds up toward positive infinity at two decimals. BigDecimal(f) uses the float's exact
     * binary value, so 1.231f gives 1.24 and -1.239f gives -1.23.
     */
    private float rounding(float f)
    {
        return new BigDecimal(f).setScale(2, BigDecimal.ROUND_CEILING).floatValue();
    }

    /**
     * Each float uses four data bytes in wire order, indexed i-3..i, so the first one uses indices
     * 9 to 12. ByteBuffer reads big-endian by default, so 0x3F 0x80 0x00 0x00 gives 1.0. length/4
     * floats are produced and any leftover bytes are ignored.
     */
    public  String[] readSignFloat32ABCD(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[length/4];
        int j=0;
        for (int i=12; i < (12+length) & j < (length/4); i+=4,j++)
        {
            byte[] bytes = {byteArray[i-3],byteArray[i-2],byteArray[i-1],byteArray[i]};
            float f = ByteBuffer.wrap(bytes).getFloat();
            strings[j] = Float.toString(f);
        }
        return strings;
    }

    public  String[]  readSignFloat32CDAB(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[length/4];
        int j=0;
        for (int i=12; i < (12+length) & j < (length/4); i+=4,j++)
        {
            // Swaps the two 16-bit words before reading. Wire bytes 0x00 0x00 0x3F 0x80 become
            // 0x3F 0x80 0x00 0x00, which is 1.0.
            byte[] bytes = {byteArray[i-1],byteArray[i],byteArray[i-3],byteArray[i-2]};
            float f = ByteBuffer.wrap(bytes).getFloat();
            strings[j] = Float.toString(f);
        }
        return strings;
    }

    public  String[] readSignFloat32DCBA(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[length/4];
        int j=0;
        for (int i=12; i < (12+length) & j < (length/4); i+=4,j++)
        {
            // Reverses all four bytes, so wire bytes 0x00 0x00 0x80 0x3F give 1.0.
            byte[] bytes = {byteArray[i],byteArray[i-1],byteArray[i-2],byteArray[i-3]};
            float f = ByteBuffer.wrap(bytes).getFloat();
            strings[j] = Float.toString(f);
        }
        return strings;
    }

    public  String[] readSignFloat32BADC(byte[] byteArray)
    {
        int length = byteArray[8] & 0xff;
        String [] strings = new String[length/4];
        int j=0;
        for (int i=12; i < (12+length) & j < (length/4); i+=4,j++)
        {
            // Swaps the bytes inside each word but keeps the word order, so wire bytes 0x80 0x3F
            // 0x00 0x00 give 1.0.
            byte[] bytes = {byteArray[i-2],byteArray[i-3],byteArray[i],byteArray[i-1]};
            float f = ByteBuffer.wrap(bytes).getFloat();
            strings[j] = Float.toString(f);
        }
        return strings;
    }

    /**
     * Writes each int as two bytes, high byte first, and drops bits above 16. 0x1234 gives 0x12,
     * 0x34, and 70000 (0x11170) gives 0x11, 0x70.
     */
    public static byte[] intsToBA(int[] data)
    {
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0, b = 0; i < data.length && b < (data.length * 2); i++, b+=2) {
            bytes[b] = (byte) (data[i] >> 8);
            bytes[b + 1] = (byte) data[i];
        }
        return bytes;
    }
}
