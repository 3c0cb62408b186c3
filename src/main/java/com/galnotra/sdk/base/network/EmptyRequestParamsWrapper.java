package com.galnotra.sdk.base.network;

import java.util.HashMap;
import java.util.Map;

/** Adds nothing: a mutable copy of the parameters. */
public class EmptyRequestParamsWrapper implements RequestParamsWrapper {
    @Override
    public Map<String, String> wrapRequestParams(Map<String, String> params) {
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }
}
