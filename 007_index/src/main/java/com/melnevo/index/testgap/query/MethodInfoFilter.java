package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfo;

/** Decides which methods are relevant for a test gap query. */
public interface MethodInfoFilter {

    /**
     * The default filter delegates to MethodInfo.isRelevantForTgaTreemap, which must accept the
     * same two arguments.
     */
    MethodInfoFilter DEFAULT = MethodInfo::isRelevantForTgaTreemap;
    /**
     * This filter accepts every method, including test code.
     */
    MethodInfoFilter INCLUDE_ALL = (methodInfo, isTestCode) -> true;
    /**
     * This filter accepts every non-trivial method, including test code.
     */
    MethodInfoFilter INCLUDE_NON_TRIVIAL_AND_TESTS = (methodInfo, isTestCode) -> !methodInfo.isTrivial();

    boolean isRelevantMethod(AssociatedMethodInfo methodInfo, boolean isTestCode);
}
