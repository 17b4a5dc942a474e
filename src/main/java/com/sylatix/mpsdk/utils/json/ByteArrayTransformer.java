package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import flexjson.transformer.AbstractTransformer;

/**
 * Byte array transformer. This implementation builds a hexadecimal string
 * representation of a byte array.
 */
public class ByteArrayTransformer extends AbstractTransformer {

    @Override
    public void transform(Object input) {

        // The input is cast and used with no null check, unlike NativeByteArrayTransformer.
        byte[] tmp = (byte[]) input;

        String s = ByteArray.of(tmp).toHexString();
        getContext().writeQuoted(s);
    }

    @Override
    public Boolean isInline() {
        // Not inline, so flexjson writes the field name and this transformer writes only the
        // value.
        return false;
    }
}
