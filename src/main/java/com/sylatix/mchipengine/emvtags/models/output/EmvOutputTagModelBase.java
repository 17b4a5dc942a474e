package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

/**
 * Base class defining an EMV tag to be sent to the terminal.
 *
 * @param <T> value type of the object, can be a byte array, byte, etc.
 */
public abstract class EmvOutputTagModelBase<T> {
    /**
     * Each subclass constructor must assign this value; until then it is null. The byte-array
     * subclasses return this field itself from getValue().
     */
    protected T mValue;
    /**
     * The logger is taken once, when the instance is created.
     */
    protected MChipLogger mLogger = MChipLoggerInstance.getInstance();

    /**
     * Getter for the object's value.
     *
     * @return mValue
     * @throws InvalidInputException  if mValue is null.
     * @throws InvalidLengthException if tag length does not match TLV's specifications.
     * @throws InvalidTagException    if tag is null.
     */
    public abstract MChipByteArray getValue() throws InvalidInputException, InvalidLengthException, InvalidTagException;
}
