package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.Utils;

import flexjson.transformer.AbstractTransformer;

import java.util.Locale;

/**
 * Byte transformer. This implementation builds a hexadecimal string representation of a byte.
 */
public class ByteTransformer extends AbstractTransformer {

    @Override
    public void transform(Object input) {

        // Unboxing throws NullPointerException when the input is null.
        byte tmp = (Byte) input;
        // The single byte is wrapped in an array to reuse the array hex conversion, then
        // uppercased.
        String s = Utils.fromByteArrayToHexString(new byte[]{tmp}).toUpperCase(Locale.ENGLISH);
        getContext().writeQuoted(s);
    }

    @Override
    public Boolean isInline() {
        return false;
    }
}
