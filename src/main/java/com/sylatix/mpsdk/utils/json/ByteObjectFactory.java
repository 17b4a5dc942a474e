package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public class ByteObjectFactory implements ObjectFactory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {

        try {

            // Returns a byte[] decoded from the hex text, not a Byte. Any failure is logged and
            // gives null.
            return Utils.fromHexStringToByteArray(value.toString());

        } catch (Exception e) {
            McbpLoggerInstance.getInstance().e(e, "JSON parsing error");
        }

        return null;
    }
}
