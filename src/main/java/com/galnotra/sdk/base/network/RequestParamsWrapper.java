package com.galnotra.sdk.base.network;

import java.util.Map;

/**
 * Adds the common request fields to a request's own parameters.
 */
public interface RequestParamsWrapper {
    /** @return a new mutable map, never null */
    Map<String, String> wrapRequestParams(Map<String, String> params);
}
