/*
 * Stand-in for the Apptimize SDK's dynamic variable (see Apptimize.java): a variable is declared by
 * name with its default; with no experiment running, its value is that default.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

public final class ApptimizeVar<T> {

    private final String mName;
    private final T mDefaultValue;

    private ApptimizeVar(String name, T defaultValue) {
        mName = name;
        mDefaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<>(name, defaultValue);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<>(name, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<>(name, defaultValue);
    }

    public static ApptimizeVar<List<Integer>> createListOfIntegers(String name, List<Integer> defaultValue) {
        return new ApptimizeVar<>(name, defaultValue);
    }

    public static ApptimizeVar<Map<String, Integer>> createMapOfIntegers(String name, Map<String, Integer> defaultValue) {
        return new ApptimizeVar<>(name, defaultValue);
    }

    /** No experiment is running for {@code mName}: the variable's default. */
    public T value() {
        return mDefaultValue;
    }
}
