/*
 * Declares an empty public class with no fields or methods.
 */
package com.mivavan.modbus_viewer;

public class Trash {
}
