/*
 * Bundles the two objects a command handler needs for one command: the running transaction's
 * context, whose tag managers handlers read and write, and the engine, whose current state
 * handlers check before acting. Both are fixed at construction and only read afterwards.
 */
package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;

/**
 * What a command handler works with: the context of the running contactless transaction and the
 * engine holding its state.
 */
public class CommandContext {

    private final ContactlessTransactionContext mTransactionContext;
    private final ContactlessTransactionEngine mContactlessTransactionEngine;

    /**
     * ApduCommandHandlerFactory.getCommandHandler passes the instance it receives to the new
     * handler through setCommand.
     */
    public CommandContext(ContactlessTransactionContext transactionContext,
                          ContactlessTransactionEngine contactlessTransactionEngine) {
        mTransactionContext = transactionContext;
        mContactlessTransactionEngine = contactlessTransactionEngine;
    }

    public ContactlessTransactionContext getTransactionContext() {
        return mTransactionContext;
    }

    public ContactlessTransactionEngine getContactlessTransactionEngine() {
        return mContactlessTransactionEngine;
    }
}
