package com.sylatix.mpsdk.utils.json;

import flexjson.JSONSerializer;

/**
 * Serializes objects of one class to JSON: byte arrays are written as hex strings, null values are
 * left out and no "class" entries are written. Arrays and nested objects are written in full.
 *
 * @param <T> type of the serialized objects
 */
public class JsonUtils<T> {

    private final Class<T> mType;

    public JsonUtils(Class<T> type) {
        mType = type;
    }

    public String toJsonString(T object) {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");
        serializer.transform(new NativeByteArrayTransformer(), byte[].class);
        serializer.transform(new SuppressNullTransformer(), Void.TYPE);
        return serializer.deepSerialize(mType.cast(object));
    }
}
