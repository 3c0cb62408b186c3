/*
 * Carries the optional player whose uid and channel fill those fields of each diagnosis result.
 */
package com.galnotra.sdk.llhdiagnosis

class LLHDiagnosisConfiguration(val userInfo: LLHDiagnosisUserInfo?)
