/*
 * Derives a metric by scaling another metric's value by a fixed factor, using the two-argument
 * double calculation of its base class.
 */
package com.melnevo.core.metrics.source;

import org.solmerio.engine.index.shared.CodeScopeName;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class NormalizationMetricSource extends DoubleCalculatorMetricSourceBase {

	private static final long serialVersionUID = 1L;
	private final double normalizationFactor;

	public NormalizationMetricSource(int metricOffset, double normalizationFactor) {
		// The same offset is given twice, so arg2 repeats arg1 and is ignored; e.g. factor 0.5 and
		// value 8 give 4.0.
		super(metricOffset, metricOffset);
		this.normalizationFactor = normalizationFactor;
	}

	@Override
	@NonNull
	protected Double calculateValue(double arg1, double arg2, @Nullable CodeScopeName codeScopeName) {
		return normalizationFactor * arg1;
	}

}
