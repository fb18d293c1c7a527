package com.melnevo.core.metrics.source;

import org.solmerio.engine.index.shared.CodeScopeName;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Metric source calculating a division of two numeric metrics. It can optionally take a set of
 * {@link CodeScopeName}s for which the metric is not calculated.
 */
@IndexValueClass
public class DivisionMetricSource extends DoubleCalculatorMetricSourceBase {

    /** Serial version UID */
    private static final long serialVersionUID = 1;

    /**
     * The value that is stored for the metric value in case the denominator is zero.
     */
    private final double defaultValueIfDenominatorZero;

    /**
     * A set of code scopes for which this metric is not calculated.
     */
    private final Set<CodeScopeName> codeScopesWithDisabledDivisionMetric;

    /** Constructor. */
    public DivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero,
                                Set<CodeScopeName> codeScopesWithDisabledDivisionMetric) {
        super(numeratorOffset, denominatorOffset);
        this.defaultValueIfDenominatorZero = defaultValueIfDenominatorZero;
        this.codeScopesWithDisabledDivisionMetric = codeScopesWithDisabledDivisionMetric;
    }

    /** {@inheritDoc} */
    @Override
    protected @Nullable Double calculateValue(double arg1, double arg2, @Nullable CodeScopeName codeScopeName) {
        // A disabled scope yields null, which takes precedence over the zero-denominator default.
        if (codeScopeName != null && codeScopesWithDisabledDivisionMetric.contains(codeScopeName)) {
            // The metric is disabled for this code scope
            return null;
        }
        // A zero denominator gives the configured default instead of infinity or NaN. Example: 6/0
        // with default 0 stores 0; 6/3 stores 2.
        if (arg2 == 0) {
            return defaultValueIfDenominatorZero;
        }
        return arg1 / arg2;
    }
}
