/*
 * Factory that creates an empty tag model; each model's getBuilder supplies one that calls its
 * private constructor.
 */
package com.sylatix.mchipengine.emvtags.models.input;

public interface ModelBuilder<T> {
    EmvInputTagModelBase<T> newInstance();
}
