package com.galnotra.sdk.llhdiagnosis

/**
 * The log project the diagnosis results belong to. Every field may be null.
 */
class LLHDiagnosisCredential(
    val project: String?,
    val secretKey: String?,
    val endPoint: String?,
    val accessKeyId: String?,
    val accessKeySecret: String?
)
