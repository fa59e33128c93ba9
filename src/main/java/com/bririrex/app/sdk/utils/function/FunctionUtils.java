package com.bririrex.app.sdk.utils.function;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Which camera models (normalized model names, or "app" for the app itself) have an optional
 * function such as "function_support_2k": a model has it only when it is listed for it. The
 * app carries no per-model lists, so the table is empty: every function reads as not
 * supported and the callers take their fallback paths. Lists go in supportedModels, by function.
 */
public class FunctionUtils {
    private static final Map<String, List<String>> supportedModels = Collections.emptyMap();

    public static boolean isSupprotFunction(String model, String function) {
        List<String> models = supportedModels.get(function);
        return model != null && models != null && models.contains(model);
    }

    public static boolean isNotSupprotFunction(String model, String function) {
        return !isSupprotFunction(model, function);
    }
}
