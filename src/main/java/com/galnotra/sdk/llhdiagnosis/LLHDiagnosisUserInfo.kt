package com.galnotra.sdk.llhdiagnosis

/**
 * The player the diagnosis results are sent for.
 */
class LLHDiagnosisUserInfo(val uid: String?, val channel: String?)
