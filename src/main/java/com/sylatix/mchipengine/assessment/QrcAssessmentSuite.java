/*
 * Builds a suite with four pre-assessments: amount limit, currency, country and date. It leaves
 * out the transaction-type and unpredictable-number checks found in the Dsrp suites.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.pre.AmountWithinLimitCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CountryCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CurrencyCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionDateCheck;

public class QrcAssessmentSuite extends AssessmentSuiteBase
{
  public QrcAssessmentSuite()
  {
    addPreAssessment(new AmountWithinLimitCheck());
    addPreAssessment(new CurrencyCodeCheck());
    addPreAssessment(new CountryCodeCheck());
    addPreAssessment(new TransactionDateCheck());
  }
}
