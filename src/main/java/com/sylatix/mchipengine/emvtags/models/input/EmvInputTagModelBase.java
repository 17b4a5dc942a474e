/*
 * Base for input tag models: each subclass names its tag, and its setValue override stores the raw
 * bytes here and then sets the typed value derived from them.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

public abstract class EmvInputTagModelBase<T> {

    /**
     * Typed value; null until a subclass sets it.
     */
    protected T mValue;

    protected MChipByteArray mRawValue;

    public abstract MChipByteArray getTag();

    public T getValue() {
        return mValue;
    }

    public void setValue(MChipByteArray value) throws InvalidInputException {
        mRawValue = MChipByteArray.of(value);
    }

    protected void setProtectedValue(T value) {
        mValue = value;
    }

    public MChipByteArray getRawValue() {
        return mRawValue;
    }

    @Override
    public String toString() {

        // Logs the raw bytes as hex and returns only the simple class name; a raw value must have
        // been set, since a null mRawValue would throw here.
        MChipLoggerInstance.getInstance().d("[%s: %s]", getClass().getSimpleName(), mRawValue.toHexString());
        return getClass().getSimpleName();
    }
}
