/*
 * Fixed-capacity parallel int and name arrays; add writes at size, throwing
 * ArrayIndexOutOfBoundsException once full.
 */
package com.jalvilix.gstompercommon;

class IntStringList {
    String[] names;
    int[] values;
    int size;

    IntStringList(int size) {
        names = new String[size];
        values = new int[size];
    }

    void add(int value, String name) {
        values[size] = value;
        names[size] = name;
        size++;
    }
}
