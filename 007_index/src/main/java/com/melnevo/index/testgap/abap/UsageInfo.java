/*
 * Pairs a method's location and associated method info, which MethodInfoBase holds, with an
 * execution count that is set at construction and only read afterwards.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoBase;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A Tuple of ABAP method and its usage count in tests
 */
public class UsageInfo extends MethodInfoBase {
    private final long executionCount;

    public UsageInfo(String uniformPath, OffsetBasedRegion region, long executionCount, AssociatedMethodInfo methodInfo) {
        super(uniformPath, region, methodInfo);
        this.executionCount = executionCount;
    }

    public long getExecutionCount() {
        return executionCount;
    }
}
