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

            // Returns the Byte decoded from the hex text. Any failure is logged and
            // gives null.
            return Utils.fromHexStringToByteArray(value.toString())[0];

        } catch (Exception e) {
            McbpLoggerInstance.getInstance().e(e, "JSON parsing error");
        }

        return null;
    }
}
