package com.galnotra.sdk.llhdiagnosis

/**
 * The log project the diagnosis results belong to.
 */
class LLHDiagnosisCredential(
    val project: String?,
    secretKey: String?,
    endPoint: String?,
    accessKeyId: String?,
    accessKeySecret: String?
)
