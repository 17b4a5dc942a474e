package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

/**
 * ByteArray object factory. This implementation builds a {@link ByteArray}
 * object from its hexadecimal string representation.
 */
public class ByteArrayObjectFactory implements ObjectFactory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {

        // A parse failure, or a null value failing on toString, is logged and the field gets null
        // instead of an exception.
        try {
            return ByteArray.of(value.toString());
        } catch (Exception e) {
            McbpLoggerInstance.getInstance().e(e,"JSON parsing error");
        }

        return null;
    }
}
