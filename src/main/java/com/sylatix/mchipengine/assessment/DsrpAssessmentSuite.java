/*
 * Builds a suite whose pre-assessment queue holds six checks: amount limit, currency, transaction
 * type, country, unpredictable number and date. Its transaction queue keeps only the base class's
 * six common checks.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.pre.AmountWithinLimitCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CountryCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CurrencyCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionDateCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionTypeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.UnpredictableNumberCheck;

public class DsrpAssessmentSuite extends AssessmentSuiteBase
{
  public DsrpAssessmentSuite()
  {
    // Insertion order is run order, and a reason repeated by a later check is dropped, so the
    // reason list follows this sequence.
    addPreAssessment(new AmountWithinLimitCheck());
    addPreAssessment(new CurrencyCodeCheck());
    addPreAssessment(new TransactionTypeCheck());
    addPreAssessment(new CountryCodeCheck());
    addPreAssessment(new UnpredictableNumberCheck());
    addPreAssessment(new TransactionDateCheck());
  }
}
