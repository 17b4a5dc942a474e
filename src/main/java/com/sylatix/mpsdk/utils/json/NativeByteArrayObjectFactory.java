package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

/**
 * Native byte array object factory. This implementation builds a native byte array from its
 * hexadecimal string representation.
 */
public class NativeByteArrayObjectFactory implements ObjectFactory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType,
            Class targetClass) {

        try {
            // The ByteArray is unwrapped to a plain byte[]. A parse failure or null value is
            // logged and null is returned.
            return ByteArray.of(value.toString()).getBytes();
        } catch (Exception e) {

            McbpLoggerInstance.getInstance().e(e, "JSON parsing error");
        }

        return null;
    }
}
