package com.sylatix.mpsdk.remotemanagement.api.input;

import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;

/**
 * A CMS-D call waiting to be run: which API and its input.
 */
public class Message {

    private final CmsDApiNames name;
    private final CmsDApiInput cmsDApiInput;

    public Message(CmsDApiNames name, CmsDApiInput cmsDApiInput) {
        this.name = name;
        this.cmsDApiInput = cmsDApiInput;
    }

    /**
     * A call without input of its own.
     */
    public Message(CmsDApiNames name) {
        this(name, new CmsDApiInput());
    }

    public CmsDApiNames getName() {
        return name;
    }

    public CmsDApiInput getCmsDApiInput() {
        return cmsDApiInput;
    }
}
