/*
 * Shows one Modbus TCP response frame as a two-column table of raw hex and decoded meaning, and
 * refreshes the table once a second. onCreateView reads "start_address" and "response" from the
 * arguments. It builds the rows through TableHelper and finds cells by view id: 1000+start
 * address+row for the hex column and 2000+start address+row for the decoded column. A Handler
 * ticker re-reads the arguments on every pass, and each register row is decoded in the type picked
 * through TableHelper. onDestroy removes the pending ticker.
 */
package com.mivavan.modbus_viewer;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mivavan.modbus_viewer.Serial.ToastMaker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class HexDecoderFragment extends Fragment
{
    /**
     * Holds the decoded text of the row being written. It carries over between rows, so a row
     * whose type matches no case shows the previous row's text.
     */
    private String value =" ";
    private TableHelper tableHelper;
    private Handler handler;
    private Runnable mTicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_hex_decoder_tcp, null);
        TableLayout tableHex = view.findViewById(R.id.tableLayoutHexDecoder);
        tableHelper =  new TableHelper(getActivity(), getActivity().getApplicationContext());
        final TextView textViewHead = view.findViewById(R.id.textViewHexDecodHead);
        ImageView imageViewExitFrag = view.findViewById(R.id.imageViewExitFrag);
        // Removes this fragment without adding it to the back stack.
        imageViewExitFrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(HexDecoderFragment.this).commit();
            }
        });

        // The arguments must be set by the caller, or these calls throw outside the try block. A
        // missing int key reads as 0.
        final Bundle arguments = getArguments();
        final int strtAddr, t_size;
        strtAddr = arguments.getInt("start_address");
        t_size = arguments.getInt("text_size");
        byte[] response = arguments.getByteArray("response");
        final List<String> listDT = new ArrayList<>();
        if(response !=null)
        {
            try {
                int lenDC = 0, lengthDC = 0;
                // Index 8 holds the byte count and each register takes two bytes. A byte count of
                // 4 builds 6 header rows plus 2 register rows.
                lenDC = (response[8] & 0xff);
                lengthDC = lenDC / 2;

                tableHelper.tableHexDecode( tableHex, 1000+strtAddr, 6+lengthDC, 20);
                // Every register starts as an unsigned high-byte-first integer until a type is
                // picked in the table.
                for (int i = 0; i < lenDC / 2; i++) {
                    listDT.add("UInt16AB");
                }
                // Handler Code
                handler = new Handler();
                // Reads the argument bundle again on every pass, so a new response or counter
                // placed in the same bundle shows on the next tick.
                mTicker = new Runnable()
                {
                    public void run()
                    {
                        Bundle arguments = getArguments();
                        byte[] response = arguments.getByteArray("response");
                        if (response != null)
                        {
                            int counter = arguments.getInt("counter");
                            // The counter from the arguments goes into the heading, for example
                            // "7-Rx:".
                            textViewHead.setText(String.format("%s-Rx:", Integer.toString(counter)));
                            TextView t1 = view.findViewById(1000+strtAddr);
                            // Rows 0 to 5 show the header fields. Bytes 0-1 hold the transaction
                            // id, 2-3 the protocol id and 4-5 the length. Byte 6 holds the unit
                            // id, 7 the function code and 8 the byte count. Each 16-bit field is
                            // read high byte first, so 0x00, 0x01 shows "00 01 " and "Transaction
                            // ID_ 1".
                            byte[] bytes1 = {response[0], response[1]};
                            t1.setText(DataType.getHex(bytes1));
                            TextView t2 = view.findViewById(2000+strtAddr);
                            t2.setText(String.format("Transaction ID_ %s", Integer.toString((response[0]& 0xff)<<8|response[1]&0xff)));

                            TextView t3 = view.findViewById(1001+strtAddr);
                            byte[] bytes2 = {response[2], response[3]};
                            t3.setText(DataType.getHex(bytes2));
                            TextView t4 = view.findViewById(2001+strtAddr);
                            t4.setText(String.format("Protocol ID_ %s",

                            Integer.toString(((response[2]&0xff)<<8)|response[3]&0xff) ));

                            TextView t5 = view.findViewById(1002+strtAddr);
                            byte[] bytes3 = {response[4], response[5]};
                            t5.setText(DataType.getHex(bytes3));
                            TextView t6 = view.findViewById(2002+strtAddr);
                            t6.setText(String.format("Message Length_ %s",
                            Integer.toString((response[4]& 0xff)<<8|response[5]& 0xff)));

                            TextView t7 = view.findViewById(1003+strtAddr);
                            t7.setText(DataType.getOneHex(response[6]));
                            TextView t8 = view.findViewById(2003+strtAddr);
                            t8.setText(String.format("Unit ID_ %s", Integer.toString(response[6]&0xff)));

                            TextView t9 = view.findViewById(1004+strtAddr);
                            t9.setText(DataType.getOneHex(response[7]));
                            TextView t10 = view.findViewById(2004+strtAddr);
                            t10.setText(String.format("Function_ %s", Integer.toString(response[7]&0xff)));


                            TextView t11 = view.findViewById(1005+strtAddr);
                            t11.setText(DataType.getOneHex(response[8]));
                            TextView t12 = view.findViewById(2005+strtAddr);
                            t12.setText(String.format("Byte count_ %s", Integer.toString(response[8]&0xff)));
                            int i,j ;
                            // i is the register row, and j = 2 * i is its byte offset from index
                            // 9. The rows stop at the table's last row and at the frame's end.
                            for (  i = 0,j = 0; i < ((response[8] & 0xff) / 2) & j < (response[8] & 0xff) & i < listDT.size() & 10 + j < response.length; i++, j += 2)
                            {

                                TextView t1_3 = view.findViewById(1006 + strtAddr + i);
                                byte[] bytes4 = {response[9 + j], response[9 + j + 1]};

                                t1_3.setText(DataType.getHex(bytes4));
                                TextView t2_3 = view.findViewById(2006 + strtAddr + i);
                                // getIndx() is treated as a hex-cell id, 1006+start address+row.
                                // Subtracting gives the row whose type is replaced: with start
                                // address 0, an index of 1008 sets row 2. The same selection is
                                // reapplied on every row and every tick.
                                if(tableHelper.getIndx() > 0){
                                    listDT.set(tableHelper.getIndx()-strtAddr-1006, tableHelper.getDataType());
                                }

                                switch(listDT.get(i))
                                {
                                    case "Binary":
                                    {
                                        // Each byte is padded to 8 binary digits, so 0x05, 0xFF
                                        // shows "00000101 11111111".
                                        StringBuilder  s1 = new StringBuilder(Integer.toBinaryString(response[9+(j)]&0xff));
                                        while (s1.length()<8){
                                            s1.insert(0, "0");
                                        }
                                        StringBuilder  s2 = new StringBuilder(Integer.toBinaryString(response[9+(j+1)]&0xff));
                                        while (s2.length()<8){
                                            s2.insert(0, "0");
                                        }
                                        value = s1.toString()+ " " + s2.toString();
                                    }break;
                                    case "UInt16AB":
                                    {
                                        value = "UIAB_ " + Integer.toString((response[9+(j)]& 0xff)<<8|response[9+(j+1)]&0xff );
                                    }break;
                                    case "UInt16BA":
                                    {
                                        value = "UIBA_ " + Integer.toString((response[9+(j+1)]&0xff)<<8|response[9+(j)]&0xff);
                                    }break;
                                    case "Int16AB":
                                    {
                                        // The high byte is left unmasked, so its sign extends and
                                        // 0xFF, 0xFE shows -2.
                                        value = "IAB_ " + Integer.toString(response[9+(j)]<<8|response[9+(j+1)]& 0xff);
                                    }break;
                                    case "Int16BA":
                                    {
                                        value = "IBA_ " + Integer.toString(response[9+(j+1)]<<8|response[9+(j)]&0xff );
                                    }break;
                                    case "Float32ABCD":
                                    {
                                        // A float spans this register and the next one. The last
                                        // register row has no following register in the frame and
                                        // shows the #BAD text.
                                        if (9 + j + 3 < response.length)
                                        {
                                            byte[] bytes = {response[9 + (j)], response[9 + (j + 1)], response[9 + (j + 2)], response[9 + (j + 3)]};
                                            float f = ByteBuffer.wrap(bytes).getFloat();
                                            value = "FABCD_ " + Float.toString(f);
                                        }
                                        else
                                            value = "F32ABCD__ #BAD";
                                    }break;

                                    case "Float32CDAB":
                                    {
                                        if (9 + j + 3 < response.length)
                                        {
                                            // Puts the next register's word first, so wire bytes
                                            // 0x00 0x00 0x3F 0x80 show 1.0.
                                            byte[] bytes = {response[9 + (j + 2)], response[9 + (j + 3)], response[9 + (j)], response[9 + (j + 1)]};
                                            float f = ByteBuffer.wrap(bytes).getFloat();
                                            value = "FCDAB_ " + Float.toString(f);
                                        }
                                        else
                                            value = "F32CDAB__ #BAD";
                                    }break;

                                    case "Float32DCBA":
                                    {
                                        if (9 + j + 3 < response.length)
                                        {
                                            // Reverses all four bytes before the big-endian read.
                                            byte[] bytes = {response[9 + (j + 3)], response[9 + (j + 2)], response[9 + (j + 1)], response[9 + (j)]};
                                            float f = ByteBuffer.wrap(bytes).getFloat();
                                            value = "FDCBA_ " + Float.toString(f);
                                        }
                                        else
                                            value = "F32DCBA__ #BAD";
                                    }break;

                                    case "Float32BADC":
                                    {
                                        if (9 + j + 3 < response.length)
                                        {
                                            // Swaps the bytes within each word, so wire bytes 0x80
                                            // 0x3F 0x00 0x00 show 1.0.
                                            byte[] bytes = {response[9 + (j + 1)], response[9 + (j)], response[9 + (j + 3)], response[9 + (j + 2)]};
                                            float f = ByteBuffer.wrap(bytes).getFloat();
                                            value = "FBADC_ " + Float.toString(f);
                                        }
                                        else
                                            value = "F32BADC__ #BAD";
                                    }break;

                                }
                                t2_3.setText(value);
                            }
                        }

                        // Reschedules itself every 1000 ms, even while no response is in the
                        // arguments, until onDestroy removes it.
                        handler.postDelayed(mTicker, 1000);
                    }

                };
                // The first pass runs one second after the view is built, so the cells stay empty
                // until then.
                handler.postDelayed(mTicker, 1000);
            }catch (RuntimeException e){
                e.printStackTrace();
                ToastMaker.showToast(getActivity().getApplicationContext(),("something went wrong\n"));
            }
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The ticker is only created when a response was passed in
        if (handler != null) {
            // Stops further passes that would otherwise keep writing into this fragment's view
            // after destruction.
            handler.removeCallbacks(mTicker);
        }
    }
}
