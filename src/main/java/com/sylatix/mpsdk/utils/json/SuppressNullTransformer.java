package com.sylatix.mpsdk.utils.json;

import flexjson.transformer.AbstractTransformer;

/**
 * Suppress null transformer. This implementation does nothing and prevent JSON output of null
 * values.
 */
public class SuppressNullTransformer extends AbstractTransformer {

    @Override
    public Boolean isInline() {
        // Inline means this transformer owns the field name, so writing nothing drops both name
        // and value.
        return true;
    }

    @Override
    public void transform(Object value) {
        // nothing
    }
}
