package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import java.util.List;

/**
 * The engine's advice on a transaction, with the reasons that led to it.
 */
public interface AdviceAndReasons {

    Advice getAdvice();

    List<Reason> getReasons();
}
