package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.apduprocessing.commands.ApduCommandHandlerBase;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the handler of a command by its instruction byte. Handlers register their class once, from
 * their static initializer; a new handler instance serves each command.
 */
public final class ApduCommandHandlerFactory {

    private static final Map<Byte, Class<? extends ApduCommandHandlerBase>> sHandlers = new HashMap<>();

    private ApduCommandHandlerFactory() {
    }

    public static synchronized void registerCommand(byte ins, Class<? extends ApduCommandHandlerBase> handlerClass) {
        sHandlers.put(ins, handlerClass);
    }

    /**
     * @throws MChipContactlessTransactionIncidentException WRONG_LENGTH when the APDU has no
     *         instruction byte, INSTRUCTION_NOT_SUPPORTED when no handler is registered for it.
     */
    public static ApduCommandHandlerBase<?> getCommandHandler(byte[] apdu, CommandContext commandContext)
            throws MChipEngineException {
        if (apdu == null || apdu.length <= Iso7816.INS_OFFSET) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_LENGTH);
        }
        Class<? extends ApduCommandHandlerBase> handlerClass;
        synchronized (ApduCommandHandlerFactory.class) {
            handlerClass = sHandlers.get(apdu[Iso7816.INS_OFFSET]);
        }
        if (handlerClass == null) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.INSTRUCTION_NOT_SUPPORTED);
        }
        ApduCommandHandlerBase<?> handler;
        try {
            handler = handlerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR,
                    "Cannot create " + handlerClass.getSimpleName());
        }
        handler.setCommand(apdu, commandContext);
        return handler;
    }
}
