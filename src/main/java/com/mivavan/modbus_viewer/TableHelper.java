/*
 * Builds Modbus coil and register tables inside a TableLayout, where each row holds a position
 * cell beside a value cell, and opens popups from those cells. tableRead uses the state set
 * through the setters, while tableHexDecode, tableBool and tableReg take their range and text size
 * as arguments. Pressing Send in a tableRead popup fills the shared 12-byte reqWrite frame and
 * raises send. A caller reads these through getSend and getReqWrite and clears the flag with
 * setSend. A choice in a tableHexDecode popup likewise leaves its result in dataType and indx,
 * read through getDataType and getIndx.
 */
package com.mivavan.modbus_viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TableHelper {

    /**
     * The activity is used only to find the main_content view that anchors each popup, while every
     * view is built with the application context kept in context.
     */
    private Activity activity;
    private Context context;
    /**
     * Range and text size used by tableRead and its popups, plus the register value from the last
     * F03 send. With the defaults, tableRead builds a single row at address 1.
     */
    private int strtAddr = 1, quantity = 1, TextSize = 20, valueF06;
    private int SlaveID = 1;
    /**
     * Decides how tableRead value cells behave. Only the exact F01 and F03 strings make a cell
     * clickable, and the field is read again when a popup opens and again when Send is pressed.
     */
    private String Function_pref = "F01 coil status (0x)";
    /**
     * Holds the most recently opened popup. Every dismiss call below acts on this field, so it
     * closes whichever popup was opened last.
     */
    private PopupWindow mPopupWindow;
    /**
     * Coil value for the F01 frame: 0xFF when the popup checkbox is checked and 0x00 otherwise. It
     * goes into byte 10 while byte 11 stays 0x00, giving 0xFF00 for on and 0x0000 for off, as
     * Modbus function 05 expects.
     */
    private byte byteOnOff;
    /**
     * Raised by the popup's Send button and left raised until setSend changes it.
     */
    private boolean send = false;
    /**
     * One frame reused for every send, with the MBAP header in bytes 0 to 6 followed by function,
     * address and value. getReqWrite returns this same array, so a later Send overwrites what an
     * earlier reader holds.
     */
    private byte[] reqWrite = new byte[12];
    /**
     * Address of the last tableHexDecode row in which a radio choice was made.
     */
    private int indx;
    /**
     * Decoding chosen in a tableHexDecode popup, which stays UInt16AB until a choice is made.
     */
    private String dataType = "UInt16AB";

    public TableHelper(Activity activity, Context context) {
        this.activity = activity;
        // Only the application context is stored, so the views, inflater and resources below all
        // come from it.
        this.context = context.getApplicationContext();

    }

    public void setStrtAddr(int strtAddr) {
        this.strtAddr = strtAddr;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setTextSize(int size) {
        this.TextSize = size;
    }

    public void setSlaveID(int SlaveID) {
        this.SlaveID = SlaveID;
    }

    public void setFunction_pref(String Function_pref) {
        this.Function_pref = Function_pref;
    }

    public boolean getSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public byte[] getReqWrite() {
        return reqWrite;
    }

    /**
     * Appends one row per address from strtAddr to strtAddr + quantity - 1, so strtAddr 5 with
     * quantity 3 gives rows 5, 6 and 7. A quantity of zero or less adds nothing, and rows already
     * in the table are kept.
     */
    public void tableRead(TableLayout tableLayout) {

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setStretchAllColumns(true);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.bringToFront();

        for (int i = this.strtAddr; i < this.strtAddr + this.quantity; i++) {
            TableRow tr = new TableRow(this.context);
            tr.setLayoutParams(params);

            TextView textViewPos = new TextView(this.context);
            textViewPos.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell_pos));
            textViewPos.setHeight(DataType.spToPx(40, this.context));
            textViewPos.setTextColor(Color.parseColor("#000000"));
            textViewPos.setText(String.format(this.context.getResources().getString(R.string.Count), i));
            textViewPos.setGravity(Gravity.CENTER);
            textViewPos.setPadding(2, 2, 2, 2);
            textViewPos.setTextSize(this.TextSize);
            textViewPos.setWidth(DataType.spToPx(80, this.context));
            // Copied into a final local so the listeners created in this iteration keep this row's
            // address.
            final int finalI = i;

            TextView textViewVal = new TextView(this.context);
            textViewVal.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell));
            textViewVal.setHeight(DataType.spToPx(40, this.context));
            textViewVal.setTextColor(Color.parseColor("#000000"));
            textViewVal.setGravity(Gravity.CENTER);
            textViewVal.setPadding(30, 2, 2, 2);
            textViewVal.setTextSize(this.TextSize);
            // The value cell's id is its address, so the cell for address i can be found with
            // findViewById(i).
            textViewVal.setId(finalI);
            textViewVal.setWidth(DataType.spToPx(200, this.context));
            textViewVal.setClickable(true);

            // Only these two functions get a write popup, and any other Function_pref value leaves
            // the value cell without a click handler.
            if (this.Function_pref.equals("F01 coil status (0x)")
                    || this.Function_pref.equals("F03 holding registers (4x)")) {
                textViewVal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        // A fresh popup is inflated on each click and replaces mPopupWindow. Its
                        // width is the display width minus 16 sp converted to pixels.
                        View customView = inflater.inflate(R.layout.popup_write_tcp, null);
                        mPopupWindow = new PopupWindow(
                                customView,
                                Tools.displayWidth(context) - DataType.spToPx(16, context),
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mPopupWindow.setElevation(5.0f);
                        }

                        TextView txtPop = customView.findViewById(R.id.textViewPosPopUp);
                        CheckBox cheBox = customView.findViewById(R.id.checkBoxBytePopUp);
                        EditText editText = customView.findViewById(R.id.editTextValPopUp);

                        Button exit = customView.findViewById(R.id.buttonExitPopUp);
                        Button send = customView.findViewById(R.id.buttonSendPopUp);

                        txtPop.setText(String.format(context.getString(R.string.Count), finalI));
                        txtPop.setTextSize(TextSize);
                        editText.setTextSize(TextSize);

                        // Function_pref is read when the cell is clicked rather than when the row
                        // was built, so a later setFunction_pref changes which editor appears.
                        if (Function_pref.equals("F01 coil status (0x)")) {
                            cheBox.setVisibility(View.VISIBLE);
                            editText.setVisibility(View.GONE);

                            cheBox.setTextSize(TextSize);
                            cheBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (cheBox.isChecked()) {
                                        cheBox.setText(context.getResources().getString(R.string.True));
                                        byteOnOff = (byte) 0xFF;
                                    } else {
                                        cheBox.setText(context.getResources().getString(R.string.False));
                                        byteOnOff = 0x00;
                                    }
                                }
                            });
                            // performClick toggles the box and runs the listener above, so
                            // byteOnOff is set from that toggled state. The next two lines then
                            // show the box checked with the True label.
                            cheBox.performClick();
                            cheBox.setChecked(true);
                            cheBox.setText(context.getResources().getString(R.string.True));
                        } else if (Function_pref.equals("F03 holding registers (4x)")) {
                            editText.setVisibility(View.VISIBLE);
                            cheBox.setVisibility(View.GONE);

                            editText.setTextSize(TextSize);
                        }

                        exit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPopupWindow.dismiss();
                            }
                        });
                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The local Button named send shadows the field, so the flag has
                                // to be reached through TableHelper.this.
                                TableHelper.this.send = true;
                                if (Function_pref.equals("F01 coil status (0x)")) {
                                    // Write Single Coil frame: transaction id 0x0005, protocol id
                                    // 0, and a length of 6 that counts the unit, the function and
                                    // four data bytes. The row number is sent unchanged as the
                                    // address, so address 300 puts 0x01 and 0x2C in bytes 8 and 9.
                                    reqWrite[0] = (byte) 0x00;
                                    reqWrite[1] = (byte) 0x05;
                                    reqWrite[2] = (byte) 0x00;
                                    reqWrite[3] = (byte) 0x00;
                                    reqWrite[4] = (byte) 0x00;
                                    reqWrite[5] = (byte) 0x06;//length
                                    reqWrite[6] = (byte) SlaveID;//unit
                                    reqWrite[7] = (byte) 0x05;//function
                                    reqWrite[8] = (byte) (finalI >> 8);
                                    reqWrite[9] = (byte) (finalI);
                                    reqWrite[10] = byteOnOff;
                                    reqWrite[11] = (byte) 0x00;
                                } else if (Function_pref.equals("F03 holding registers (4x)")) {
                                    // An empty field or a lone minus sends 0.
                                    String text = editText.getText().toString();
                                    // Any other text that fails to parse also lands in the catch,
                                    // and without a leading minus it becomes Integer.MAX_VALUE and
                                    // then 32000.
                                    if (!text.isEmpty() && !text.equals("-")) {
                                        try {
                                            valueF06 = Integer.valueOf(text);
                                        } catch (NumberFormatException e) {
                                            // Past the int range: the limit of its sign below.
                                            valueF06 = text.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                                        }
                                    } else {
                                        valueF06 = 0;
                                    }

                                    // Clamps to -32000..32000 so the value fits a signed 16-bit
                                    // register. For example, 40000 becomes 32000 and is sent as
                                    // 0x7D 0x00, while -5 stays -5 and is sent as 0xFF 0xFB in
                                    // two's complement.
                                    if (valueF06 > 32000) {
                                        valueF06 = 32000;
                                    }
                                    if (valueF06 < -32000) {
                                        valueF06 = -32000;
                                    }
                                    // Write Single Register frame with the same layout as the coil
                                    // frame, except that the transaction id and function are 0x06
                                    // and the clamped value fills bytes 10 and 11.
                                    reqWrite[0] = (byte) 0x00;
                                    reqWrite[1] = (byte) 0x06;
                                    reqWrite[2] = (byte) 0x00;
                                    reqWrite[3] = (byte) 0x00;
                                    reqWrite[4] = (byte) 0x00;
                                    reqWrite[5] = (byte) 0x06;//length
                                    reqWrite[6] = (byte) SlaveID;//unit
                                    reqWrite[7] = (byte) 0x06;//function
                                    reqWrite[8] = (byte) (finalI >> 8);
                                    reqWrite[9] = (byte) (finalI);
                                    reqWrite[10] = (byte) (valueF06 >> 8);
                                    reqWrite[11] = (byte) valueF06;
                                }

                                // The popup closes once the frame is built, and send stays true
                                // for the caller to pick up.
                                mPopupWindow.dismiss();
                            }
                        });
                        // The popup is made focusable so its EditText can take keyboard input.
                        mPopupWindow.setFocusable(true);
                        mPopupWindow.update();
                        mPopupWindow.showAtLocation((View) activity.findViewById(R.id.main_content),
                                Gravity.CENTER, 0, 0);
                        // Dimming runs after showAtLocation because it edits the layout parameters
                        // of the shown popup window.
                        Tools.popupGrayBackground(mPopupWindow);
                    }
                });
            }
            tr.addView(textViewPos);
            tr.addView(textViewVal);
            tableLayout.addView(tr);
        }
    }

    /**
     * Builds decoder rows for the given range without touching the strtAddr, quantity or TextSize
     * fields. The cells get ids here but no text.
     */
    public void tableHexDecode(TableLayout tableLayout, int strtAddr, int quantity, int TextSize) {

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setStretchAllColumns(true);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.bringToFront();

        for (int i = strtAddr; i < strtAddr + quantity; i++) {
            TableRow tr = new TableRow(this.context);
            tr.setLayoutParams(params);

            TextView textViewPos = new TextView(this.context);
            // The position cell's id is i and the value cell's id is i + 1000. These ids stay
            // distinct as long as the range covers at most 1000 addresses.
            textViewPos.setId(i);
            textViewPos.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell_pos));
            textViewPos.setHeight(DataType.spToPx(40, this.context));
            textViewPos.setTextColor(Color.parseColor("#000000"));
            textViewPos.setGravity(Gravity.CENTER);
            textViewPos.setPadding(2, 2, 2, 2);
            textViewPos.setTextSize(TextSize);
            textViewPos.setWidth(DataType.spToPx(80, this.context));

            final int finalI = i;
            TextView textViewVal = new TextView(this.context);
            textViewVal.setId(i + 1000);
            textViewVal.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell));
            textViewVal.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textViewVal.setPadding(15, 2, 2, 2);
            textViewVal.setTextSize(TextSize);
            textViewVal.setHeight(DataType.spToPx(40, this.context));
            textViewVal.setWidth(DataType.spToPx(200, this.context));
            textViewVal.setTextColor(Color.parseColor("#000000"));
            textViewVal.setClickable(true);

            // Each row gets its own listener, which captures finalI so that a choice records this
            // row's address in indx.
            final View.OnClickListener showPopUp = new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    View customView = inflater.inflate(R.layout.popup_datatype_decoder_tcp, null);
                    mPopupWindow = new PopupWindow(
                            customView,
                            Tools.displayWidth(context) - DataType.spToPx(16, context),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mPopupWindow.setElevation(5.0f);
                    }

                    Button savePopItem = customView.findViewById(R.id.buttonPopupDTExit);
                    savePopItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPopupWindow.dismiss();
                        }
                    });

                    RadioGroup radioPopUp = customView.findViewById(R.id.radioGroupHexDecoderDT);
                    // Each recognised radio button stores its decoding name in dataType and closes
                    // the popup. After the switch, indx is set to this row whatever checkedId was.
                    radioPopUp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.radioButtonBinary:
                                    dataType = "Binary";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonInt16AB:
                                    dataType = "Int16AB";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonInt16BA:
                                    dataType = "Int16BA";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonUInt16AB:
                                    dataType = "UInt16AB";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonUInt16BA:
                                    dataType = "UInt16BA";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonFloat32ABCD:
                                    dataType = "Float32ABCD";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonFloat32BADC:
                                    dataType = "Float32BADC";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonFloat32CDAB:
                                    dataType = "Float32CDAB";
                                    mPopupWindow.dismiss();
                                    break;
                                case R.id.radioButtonFloat32DCBA:
                                    dataType = "Float32DCBA";
                                    mPopupWindow.dismiss();
                                    break;
                            }
                            indx = finalI;
                        }
                    });

                    mPopupWindow.setFocusable(true);
                    mPopupWindow.update();
                    mPopupWindow.showAtLocation((View) activity.findViewById(R.id.main_content), Gravity.CENTER, 0, 0);
                    Tools.popupGrayBackground(mPopupWindow);
                }
            };
            // Compares the value id i + 1000 with strtAddr + 1005, so only rows from strtAddr + 6
            // onward open the decoder. With strtAddr 10, rows 10 to 15 stay unclickable and row 16
            // is the first that opens it.
            if (textViewVal.getId() > strtAddr + 5 + 1000) {
                textViewVal.setOnClickListener(showPopUp);
            }
            tr.addView(textViewPos);
            tr.addView(textViewVal);
            tableLayout.addView(tr);
        }
    }

    public String getDataType() {
        return dataType;
    }

    public int getIndx() {
        return indx;
    }

    /**
     * Builds one row per address with a CheckBox as the value cell, its id set to the address. No
     * listener is attached here.
     */
    public void tableBool(TableLayout tableLayout, int strtAddr, int quantity, int textSize) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setStretchAllColumns(true);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.bringToFront();

        for (int i = strtAddr; i < strtAddr + quantity; i++) {
            TableRow tr = new TableRow(this.context);
            tr.setLayoutParams(params);
            TextView textViewPos = new TextView(this.context);
            textViewPos.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell_pos));
            textViewPos.setHeight(DataType.spToPx(40, this.context));
            textViewPos.setTextColor(Color.parseColor("#000000"));
            textViewPos.setText(String.format(this.context.getResources().getString(R.string.Count), i));
            textViewPos.setGravity(Gravity.CENTER);
            textViewPos.setPadding(2, 2, 2, 2);
            textViewPos.setTextSize(textSize);


            CheckBox chBox = new CheckBox(this.context);
            chBox.setId(i);
            chBox.setHeight(DataType.spToPx(40, this.context));
            chBox.setWidth(DataType.spToPx(200, this.context));
            chBox.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell));
            chBox.setGravity(Gravity.CENTER);
            chBox.setPadding(0, 2, 2, 2);
            chBox.setTextSize(textSize);
            chBox.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

            tr.addView(textViewPos);
            tr.addView(chBox);
            tableLayout.addView(tr);
        }
    }

    /**
     * Builds one row per address with an EditText value cell whose id is the address. Its input
     * type accepts digits with an optional sign, and the keyboard shows a Done action.
     */
    public void tableReg(TableLayout tableLayout, int strtAddr, int quantity, int textSize) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setStretchAllColumns(true);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.bringToFront();

        for (int i = strtAddr; i < strtAddr + quantity; i++) {
            TableRow tr = new TableRow(this.context);
            tr.setLayoutParams(params);
            TextView textViewPos = new TextView(this.context);
            textViewPos.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell_pos));
            textViewPos.setHeight(DataType.spToPx(40, this.context));
            textViewPos.setTextColor(Color.parseColor("#000000"));
            textViewPos.setText(String.format(this.context.getResources().getString(R.string.Count), i));
            textViewPos.setGravity(Gravity.CENTER);
            textViewPos.setPadding(2, 2, 2, 2);
            textViewPos.setTextSize(textSize);

            EditText editText = new EditText(this.context);
            editText.setId(i);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cell));
            editText.setGravity(Gravity.CENTER);
            editText.setPadding(2, 2, 2, 2);
            editText.setTextSize(textSize);
            editText.setHeight(DataType.spToPx(40, this.context));
            editText.setWidth(DataType.spToPx(200, this.context));

            tr.addView(textViewPos);
            tr.addView(editText);
            tableLayout.addView(tr);
        }
    }
}
