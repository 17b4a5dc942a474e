/*
 * Builds a suite configured exactly like DsrpAssessmentSuite: the same six pre-assessment checks,
 * in the same order, plus the base class's six common transaction checks.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.pre.AmountWithinLimitCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CountryCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CurrencyCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionDateCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionTypeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.UnpredictableNumberCheck;

public class DsrpDe55AssessmentSuite extends AssessmentSuiteBase
{
  public DsrpDe55AssessmentSuite()
  {
    // Keeping this order matters because performAssessment keeps only the first occurrence of a
    // reason, so reordering changes the order of returned reasons.
    addPreAssessment(new AmountWithinLimitCheck());
    addPreAssessment(new CurrencyCodeCheck());
    addPreAssessment(new TransactionTypeCheck());
    addPreAssessment(new CountryCodeCheck());
    addPreAssessment(new UnpredictableNumberCheck());
    addPreAssessment(new TransactionDateCheck());
  }
}
