/*
 * Adds no checks, so performPreAssessments returns an empty list here.
 */
package com.sylatix.mchipengine.assessment;

public class DsrpUcafAssessmentSuite extends AssessmentSuiteBase
{
}
