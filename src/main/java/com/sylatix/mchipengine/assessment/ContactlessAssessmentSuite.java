/*
 * Appends a contactless context-matching check after the base constructor's six common transaction
 * checks.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.in.ContactlessContextMatchingCheck;

public class ContactlessAssessmentSuite extends AssessmentSuiteBase
{
  public ContactlessAssessmentSuite()
  {
    addTransactionAssessment(new ContactlessContextMatchingCheck());
  }
}
