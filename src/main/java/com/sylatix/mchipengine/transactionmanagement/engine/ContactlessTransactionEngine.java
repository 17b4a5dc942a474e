/*
 * Runs a contactless transaction one command APDU at a time. Each command is handed to a handler
 * chosen by ApduCommandHandlerFactory, with a CommandContext holding the context and this engine.
 * A countdown timer is stopped when a command arrives and restarted after the response is built.
 * If it runs out, the wallet callback is told no APDU arrived in time. The selection state is only
 * stored and logged here; onTransactionEnding discards the timer.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.ApduCommandHandlerFactory;
import com.sylatix.mchipengine.apduprocessing.CommandContext;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipCountdownTimer;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

public class ContactlessTransactionEngine extends TransactionEngine {

    public enum State {
        NOT_SELECTED,
        SELECTED,
        INITIATED
    }

    private ContactlessTransactionContext mTransactionContext;
    private State mCurrentState = State.NOT_SELECTED;
    private MChipLogger mLogger;
    private MChipCountdownTimer mBetweenApduTimer;

    /**
     * Passed to MChipCountdownTimer together with the 2000 ms timeout below.
     */
    private static long APDU_INACTIVITY_INTERVAL_MS = 1000;
    private static int APDU_INACTIVITY_TIMEOUT_MS = 2000;

    public ContactlessTransactionEngine(TransactionContext transactionContext) {
        // Throws ClassCastException unless the context is a ContactlessTransactionContext.
        mTransactionContext = (ContactlessTransactionContext) transactionContext;
        mLogger = MChipLoggerInstance.getInstance();
        mBetweenApduTimer = new MChipCountdownTimer("BetweenApduTimer",
                APDU_INACTIVITY_TIMEOUT_MS,
                APDU_INACTIVITY_INTERVAL_MS,
                new MChipCountdownTimer.CountdownTimerCallback() {
                    @Override
                    public void onComplete() {
                        // The callback is read when the timer completes, so it must be set on the
                        // context by then.
                        mTransactionContext.getMChipEngineCallback().onNotReceivedApduWithinTimeLimit();
                    }
                });
    }

    @Override
    public TransactionContext getTransactionContext() {
        return mTransactionContext;
    }

    @Override
    public boolean checkPreConditions() {
        return true;
    }

    public byte[] processApdu(byte[] commandApdu) throws MChipEngineException {
        // Cancelled first so the time spent handling this command is not counted as inactivity.
        if (mBetweenApduTimer != null) {
            mBetweenApduTimer.cancel();
        }
        CommandContext commandContext = new CommandContext(mTransactionContext, this);
        // If the handler throws, the exception propagates and the timer is not restarted.
        ResponseApdu responseApdu = ApduCommandHandlerFactory.getCommandHandler(commandApdu, commandContext).execute();
        // The null check matters because onTransactionEnding clears the timer. After that,
        // responses are still returned but no timeout is armed.
        if (mBetweenApduTimer != null) {
            mBetweenApduTimer.start();
        }
        return responseApdu.getBytes();
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(State state) {
        mCurrentState = state;
        mLogger.i("Set engine state: %s", state.toString());
    }

    @Override
    public void onTransactionEnding() {
        super.onTransactionEnding();

        if (mBetweenApduTimer != null) {
            mBetweenApduTimer.cancel();
            // Nulling the timer keeps later processApdu calls from starting it again.
            mBetweenApduTimer = null;
        }
    }
}
