package com.galnotra.sdk.presetdata;

/**
 * Modules whose requests carry game-supplied preset parameters.
 */
public enum LLHLogPresetDataType {
    ACCOUNT,
    PAY
}
