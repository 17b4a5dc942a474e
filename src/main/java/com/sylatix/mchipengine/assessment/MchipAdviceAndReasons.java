/*
 * Pairs an advice with its list of reasons as the wallet-facing assessment result. The constructor
 * stores both values as passed, with no null check and no copy of the list, and the getters return
 * those same references. toString writes the contents to the debug log instead of returning them.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;

import java.util.List;

public class MchipAdviceAndReasons implements AdviceAndReasons
{
  private Advice mAdvice;
  private List<Reason> mReasons;

  /**
   * MchipAdviceAndReasons initializes a new instance of the
   * {@link com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons} object
   */
  public MchipAdviceAndReasons(Advice pAdvice, List<Reason> pReasons)
  {
    mAdvice = pAdvice;
    mReasons = pReasons;
  }

  /**
   * @see com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons#getAdvice()
   */
  @Override
  public Advice getAdvice()
  {
    return mAdvice;
  }

  /**
   * @see com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons#getReasons()
   */
  @Override
  public List<Reason> getReasons()
  {
    return mReasons;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Each toString call writes three debug lines through the shared logger, so string conversion
    // has a logging side effect.
    MChipLogger logger = MChipLoggerInstance.getInstance();
    logger.d("Assessment result: ");
    logger.d("[Advice=%s", mAdvice);
    logger.d("Reasons=%s]", mReasons);
    // Returns a fixed label, so the advice and reasons appear only in the log output above.
    return "MchipAdviceAndReasons";
  }
}
