/*
 * Custom Prometheus metric that reports, for each label combination, how many distinct values were
 * observed within a sliding time window. labelValues creates or reuses one DataPoint per list of
 * label values in a concurrent map, and callers feed it through observe. observe records the
 * latest time each value was seen. At collect time each DataPoint drops entries older than the
 * interval and reports the remaining count as a gauge sample, with the constant and per-point
 * labels merged. The interval comes from the builder and is shared by all data points, and the
 * gauge's set and increment methods throw, so observe is the only input.
 */
package com.melnevo.index.monitoring.prometheus;

import io.prometheus.metrics.config.PrometheusProperties;
import io.prometheus.metrics.core.datapoints.GaugeDataPoint;
import io.prometheus.metrics.core.metrics.MetricWithFixedMetadata;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A special gauge that counts the number of unique things observed during a given interval.
 * Use {@link #labelValues} to get a data point into which to report observations individually.
 * The {@link UniqueObservationGauge.DataPoint#get()} method then returns the number of distinct observed values over a predefined observation window.
 */
public class UniqueObservationGauge<T> extends MetricWithFixedMetadata {

	/**
	 * Keyed by the list of label values. Lists compare by content, so the same values always map
	 * to the same DataPoint.
	 */
	private final ConcurrentMap<List<String>, DataPoint<T>> data = new ConcurrentHashMap<>();
	/**
	 * Must be set through Builder.interval before build, because DataPoint.get compares every
	 * observation's age against it.
	 */
	private final Duration interval;

	private UniqueObservationGauge(UniqueObservationGauge.Builder<T> builder) {
		super(builder);
		this.interval = builder.interval;
	}

	public static <T> UniqueObservationGauge.Builder<T> builder() {
		// Uses the global PrometheusProperties and forbids no extra label names.
		return new UniqueObservationGauge.Builder<>(PrometheusProperties.get());
	}

	@Override
	public MetricSnapshot collect() {
		// An unlabelled gauge with no data point yet gets its single data point created here, so
		// it reports a 0 sample instead of none.
		if (labelNames.length == 0 && data.isEmpty()) {
			labelValues();
		}
		List<Labels> labels = new ArrayList<>(data.size());
		List<UniqueObservationGauge.DataPoint<T>> metricData = new ArrayList<>(data.size());
		for (Map.Entry<List<String>, UniqueObservationGauge.DataPoint<T>> entry : this.data.entrySet()) {
			// The key list has exactly labelNames.length entries, which labelValues enforces, so
			// the array is filled completely.
			String[] labelValues = entry.getKey().toArray(new String[labelNames.length]);
			labels.add(this.constLabels.merge(labelNames, labelValues));
			metricData.add(entry.getValue());
		}
		// labels and metricData were filled in the same loop, so index i pairs each label set with
		// its own data point.
		return collect(labels, metricData);
	}

	private MetricSnapshot collect(List<Labels> labels, List<UniqueObservationGauge.DataPoint<T>> metricData) {
		List<GaugeSnapshot.GaugeDataPointSnapshot> samples = new ArrayList<>(metricData.size());
		for (int i = 0; i < labels.size(); i++) {
			// Each get prunes expired observations, so every scrape also frees memory for values
			// no longer seen.
			samples.add(metricData.get(i).collect(labels.get(i)));
		}
		return new GaugeSnapshot(getMetadata(), samples);
	}

	public UniqueObservationGauge.DataPoint<T> labelValues(String... labelValues) {
		// For example, a gauge with two label names called with one value fails with "Expected 2
		// label values, but got 1.".
		if (labelValues.length != labelNames.length) {
			if (labelValues.length == 0) {
				throw new IllegalArgumentException(this.getClass().getSimpleName() + " " + getMetadata().getName() + " was created with label names, so you must call labelValues(...) when using it.");
			}
			throw new IllegalArgumentException("Expected " + labelNames.length + " label values, but got " + labelValues.length + ".");
		}
		// computeIfAbsent is atomic on the concurrent map, so simultaneous first calls for the
		// same labels share one DataPoint.
		return data.computeIfAbsent(Arrays.asList(labelValues), l -> newDataPoint());
	}

	private UniqueObservationGauge.DataPoint<T> newDataPoint() {
		return new UniqueObservationGauge.DataPoint<>(interval);
	}

	public static class Builder<T> extends MetricWithFixedMetadata.Builder<UniqueObservationGauge.Builder<T>, UniqueObservationGauge<T>> {
		private Duration interval;

		private Builder(PrometheusProperties config) {
			super(Collections.emptyList(), config);
		}

		protected Builder(List<String> illegalLabelNames, PrometheusProperties properties) {
			super(illegalLabelNames, properties);
		}


		/**
		 * The window length used by every DataPoint of the built gauge.
		 */
		public UniqueObservationGauge.Builder<T> interval(Duration interval) {
			this.interval = interval;
			return self();
		}

		@Override
		public UniqueObservationGauge<T> build() {
			return new UniqueObservationGauge<>(this);
		}

		@Override
		protected UniqueObservationGauge.Builder<T> self() {
			return this;
		}
	}

	public static class DataPoint<T> implements GaugeDataPoint {
		/**
		 * Maps each observed value to the last time it was seen. Repeated observations refresh the
		 * time and do not raise the count, so values need consistent equals and hashCode.
		 */
		private final ConcurrentMap<T, Instant> observations = new ConcurrentHashMap<>();
		private final Duration interval;

		private DataPoint(Duration interval) {
			this.interval = interval;
		}

		public void observe(T observation) {
			observations.put(observation, Instant.now());
		}

		@Override
		public void inc(double amount) {
			throw new UnsupportedOperationException("This datapoint can not be incremented. Use observe instead.");
		}

		@Override
		public void incWithExemplar(double amount, Labels labels) {
			throw new UnsupportedOperationException("This datapoint can not be incremented. Use observe instead.");
		}

		@Override
		public void set(double value) {
			throw new UnsupportedOperationException("This datapoint can not be set. Use observe instead.");
		}

		@Override
		public double get() {
			// An entry is dropped only when its age is strictly greater than the interval. With a
			// 5-minute interval, A seen at 0:00 and again at 3:00 and B seen at 4:00 give 2 at
			// 7:00, while at 8:30 only B is within the window and the result is 1.
			observations.values().removeIf(entry -> Duration.between(entry, Instant.now()).compareTo(interval) > 0);
			return observations.size();
		}

		@Override
		public void setWithExemplar(double value, Labels labels) {
			throw new UnsupportedOperationException("This datapoint can not be set. Use observe instead.");
		}

		private GaugeSnapshot.GaugeDataPointSnapshot collect(Labels labels) {
			// Reports the pruned count with no exemplar.
			return new GaugeSnapshot.GaugeDataPointSnapshot(get(), labels, null);
		}
	}
}
