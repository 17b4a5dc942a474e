package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.assessment.checks.in.AuthenticationCheck;
import com.sylatix.mchipengine.assessment.checks.in.ConsentGivenCheck;
import com.sylatix.mchipengine.assessment.checks.in.CredentialsAccessibleCheck;
import com.sylatix.mchipengine.assessment.checks.in.CredentialsAvailabilityCheck;
import com.sylatix.mchipengine.assessment.checks.in.TransactionConditionsAllowedCheck;
import com.sylatix.mchipengine.assessment.checks.in.TransitTransactionCheck;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * An assessment suite composes of pre-assessment and transaction-assessment, and begins
 * by adding the common transaction-assessment checks to its base queue.
 */
public abstract class AssessmentSuiteBase
{
  /**
   * Only subclasses fill this list, so a suite that adds no pre-assessment gets an empty reason
   * list from performPreAssessments.
   */
  private List<AssessmentCheck> mPreAssessments = new ArrayList<AssessmentCheck>();
  private List<AssessmentCheck> mTransactionAssessments = new ArrayList<AssessmentCheck>();

  AssessmentSuiteBase()
  {
    // The base constructor runs before any subclass constructor, so these six common checks always
    // come first in the transaction queue, ahead of checks a subclass adds.
    addTransactionAssessment(new AuthenticationCheck());
    addTransactionAssessment(new ConsentGivenCheck());
    addTransactionAssessment(new CredentialsAccessibleCheck());
    addTransactionAssessment(new CredentialsAvailabilityCheck());
    addTransactionAssessment(new TransactionConditionsAllowedCheck());
    addTransactionAssessment(new TransitTransactionCheck());
  }

  /**
   * Adds a check to be performed before the rest of the transaction processing.
   * 
   * @param pAssessmentCheck object to add.
   */
  void addPreAssessment(AssessmentCheck pAssessmentCheck)
  {
    // Nulls and duplicates are not filtered, so a check added twice also runs twice.
    mPreAssessments.add(pAssessmentCheck);
  }

  /**
   * Adds a check to be performed during the transaction processing.
   * 
   * @param pAssessmentCheck
   *          object to add.
   */
  void addTransactionAssessment(AssessmentCheck pAssessmentCheck)
  {
    mTransactionAssessments.add(pAssessmentCheck);
  }

  /**
   * Perform the pre-assessments.
   * 
   * @param pTransactionContext
   *          the transaction context to query.
   * @return the list of reasons found for the decision.
   */
  public List<Reason> performPreAssessments(TransactionContext pTransactionContext)
      throws MChipEngineException
  {
    return performAssessment(mPreAssessments, pTransactionContext);
  }

  /**
   * Perform the transaction assessments.
   * 
   * @param pTransactionContext
   *          the transaction context to query.
   * @return the list of reasons found for the decision.
   */
  public List<Reason> performTransactionAssessments(TransactionContext pTransactionContext)
      throws MChipEngineException
  {
    return performAssessment(mTransactionAssessments, pTransactionContext);
  }

  /**
   * Perform the assessments given in pChecks.
   * 
   * @param pChecks
   *          list of checks to be performed.
   * @param pTransactionContext
   *          the transaction context to query.
   * @return the list of reasons found for the decision.
   */
  private List<Reason> performAssessment(List<AssessmentCheck> pChecks,
                                         TransactionContext pTransactionContext)
      throws MChipEngineException
  {
    // Checks run in list order, and reasons keep the order in which they are first reported. An
    // empty check list gives an empty list, never null.
    List<Reason> assessmentResult = new ArrayList<Reason>();
    for (AssessmentCheck check : pChecks)
    {
      // If a check throws, the exception propagates, the later checks do not run and no partial
      // result is returned.
      List<Reason> reasons = check.performCheck(pTransactionContext);
      // Add the reasons into the assessment result, if they are not already present
      // The purpose of this is to prevent having the same reason twice.
      for (Reason reason : reasons)
      {
        // Uses Reason equality. The linear scan is fine for a handful of reasons.
        if (!assessmentResult.contains(reason))
        {
          assessmentResult.add(reason);
        }
      }
    }
    return assessmentResult;
  }
}
