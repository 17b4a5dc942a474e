/*
 * Remembers the authorized amount, currency code and alternate-AID flag from an earlier tap so
 * that later processing can read them. The state is set once in the constructor and only read
 * afterwards. toString logs the three values at debug level and returns a fixed label. It calls
 * toString on both models, so it throws NullPointerException if either model was null.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

public class PreviousTapContext {

  private AuthorizedAmountModel mAuthorizedAmountModel;
  private TransactionCurrencyCodeModel mCurrencyCodeModel;
  private boolean isAlternateAid;

  public PreviousTapContext(AuthorizedAmountModel authorizedAmountModel,
      TransactionCurrencyCodeModel currencyCodeModel, boolean isAlternateAid) {
    this.mAuthorizedAmountModel = authorizedAmountModel;
    this.mCurrencyCodeModel = currencyCodeModel;
    this.isAlternateAid = isAlternateAid;
  }

  /**
   * Returns stored amount authorized
   */
  public AuthorizedAmountModel getAuthorizedAmountModel() {
    return mAuthorizedAmountModel;
  }

  /**
   * Returns stored currency code
   */
  public TransactionCurrencyCodeModel getCurrencyCodeModel() {
    return mCurrencyCodeModel;
  }

  /**
   * Returns Whether first tap was using alternate AID
   */
  public boolean isAlternateAid() {
    return isAlternateAid;
  }

  public String toString() {
    MChipLogger logger = MChipLoggerInstance.getInstance();

    logger.d(mAuthorizedAmountModel.toString());
    logger.d(mCurrencyCodeModel.toString());
    // The flag is logged as the text "true" or "false".
    logger.d(String.valueOf(isAlternateAid));

    return "PreviousTapContext";
  }
}
