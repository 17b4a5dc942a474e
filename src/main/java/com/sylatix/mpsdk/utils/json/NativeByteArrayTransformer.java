package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import flexjson.transformer.AbstractTransformer;

/**
 * Native byte array transformer. This implementation builds a hexadecimal string representation of
 * a native byte array.
 */
public class NativeByteArrayTransformer extends AbstractTransformer {

    @Override
    public void transform(Object input) {

        // A null input writes no value at all. A non-null input is written as a quoted hex string.
        if (input != null) {

            byte[] tmp = (byte[]) input;

            String s = ByteArray.of(tmp).toHexString();
            getContext().writeQuoted(s);
        }
    }

    @Override
    public Boolean isInline() {
        return false;
    }
}
