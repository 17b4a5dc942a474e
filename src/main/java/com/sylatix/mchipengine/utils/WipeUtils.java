/*
 * Clears data in place. Byte arrays are overwritten with zeros, and Wipeable objects, arrays of
 * them and iterables of them are cleared by calling wipe() on each.
 */
package com.sylatix.mchipengine.utils;

public enum WipeUtils {
    ;

    public static void wipe(byte[] array) {
        // Every overload ignores a null argument.
        if (array == null) return;
        for (int i = 0, l = array.length; i < l; i++) {
            array[i] = 0;
        }
    }

    public static void wipe(Wipeable wipeable) {
        if (wipeable == null) return;
        wipeable.wipe();
    }

    public static void wipe(Wipeable[] vararg) {
        if (vararg == null) return;
        for (Wipeable mw : vararg) {
            mw.wipe();
        }
    }

    public static void wipe(Iterable<? extends Wipeable> list) {
        if (list == null) return;
        for (Wipeable mc : list) {
            mc.wipe();
        }
    }
}
