/*
 * Turns a scrape of the default Prometheus registry into exposition text. Every data point gets a
 * shadow_mode label, plus an instance_name label when a name is given, and every metric name gets
 * the configured prefix. The public writePrometheusMetrics reads the prefix option and the
 * shadow-mode flag from the server option index. patchMetrics then maps each snapshot through the
 * label step and then the prefix step. Both steps rebuild snapshots through
 * rewriteMetricsFamilySamples, which applies one operator to each data point and another to the
 * whole family. Each snapshot and data point is reconstructed by type-specific branches covering
 * seven metric types; any other type throws UnsupportedOperationException. The patched snapshots
 * are written into a byte buffer and decoded as UTF-8.
 */
package com.melnevo.index.monitoring.prometheus;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.ShadowModeOption;

import io.prometheus.metrics.expositionformats.ExpositionFormatWriter;
import io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.prometheus.metrics.model.snapshots.CounterSnapshot;
import io.prometheus.metrics.model.snapshots.DataPointSnapshot;
import io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.prometheus.metrics.model.snapshots.HistogramSnapshot;
import io.prometheus.metrics.model.snapshots.InfoSnapshot;
import io.prometheus.metrics.model.snapshots.Labels;
import io.prometheus.metrics.model.snapshots.MetricMetadata;
import io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.prometheus.metrics.model.snapshots.MetricSnapshots;
import io.prometheus.metrics.model.snapshots.StateSetSnapshot;
import io.prometheus.metrics.model.snapshots.SummarySnapshot;
import io.prometheus.metrics.model.snapshots.UnknownSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Methods for generating {@link io.prometheus.metrics.model.snapshots.MetricSnapshots} from
 * {@link io.prometheus.metrics.model.registry.PrometheusRegistry} instances for export to metrics servers
 * such as Prometheus.
 */
public class PrometheusMetricsExportUtils {

	/**
	 * Label names attached by default. A data point that already has a label of the same name
	 * keeps its own value.
	 */
	private static final String METRICS_LABEL_INSTANCE_NAME = "instance_name";
	private static final String METRICS_LABEL_SHADOW_MODE = "shadow_mode";

	/** Writes all registered Prometheus metrics to a string using the given {@link ExpositionFormatWriter}. */
	public static String writePrometheusMetrics(ExpositionFormatWriter writer, String instanceName,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// This scrapes only the process-wide default registry; metrics held in other registries
		// are not exported.
		MetricSnapshots metrics = PrometheusRegistry.defaultRegistry.scrape();
		PrometheusMetricsOption metricsOption = ServerOptionRegistry.getInstance().getServerOption(
				PrometheusMetricsOption.OPTION_ID, PrometheusMetricsOption.class, serverOptionIndex);
		// The shadow-mode flag is read from the same option index and becomes the value of the
		// shadow_mode label.
		boolean shadowModeEnabled = ShadowModeOption.isShadowModeEnabled(serverOptionIndex);

		// The prefix comes from the stored option, which defaults to the environment variable or
		// "melnevo_".
		return writePrometheusMetrics(writer, instanceName, shadowModeEnabled, metricsOption.prefix, metrics);
	}

	/** Internal implementation of {@link #writePrometheusMetrics(ExpositionFormatWriter, String, ServerOptionIndex)} */
	private static String writePrometheusMetrics(ExpositionFormatWriter writer, String instanceName,
			boolean shadowModeEnabled, @Nullable String prefix, MetricSnapshots metrics) throws StorageException {
		// Patching happens before writing, so the writer only ever sees labelled and prefixed
		// snapshots.
		metrics = patchMetrics(metrics, instanceName, shadowModeEnabled, prefix);

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			writer.write(outputStream, metrics);
			// The whole buffer is decoded as UTF-8. Closing a ByteArrayOutputStream in
			// try-with-resources has no effect.
			return outputStream.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A writer IOException is rethrown as StorageException, so callers deal with a single
			// checked exception type here and for the option reads.
			throw new StorageException("Could not write metrics.", e);
		}
	}

	/**
	 * Patches the given {@link MetricSnapshots} with additional default labels and a prefix.
	 */
	private static MetricSnapshots patchMetrics(MetricSnapshots metrics, String instanceName, boolean shadowModeEnabled,
			@Nullable String prefix) {
		// Labels are added before the prefix. The two steps touch different parts, data points and
		// metadata, so each snapshot is rebuilt twice when a prefix is set and once when it is
		// not.
		List<MetricSnapshot> patchedMetrics = metrics.stream()
				.map(addMissingDefaultLabels(instanceName, shadowModeEnabled))
				.map(addPrefix(prefix))
				.toList();
		return new MetricSnapshots(patchedMetrics);
	}

	/**
	 * Returns a {@link java.util.function.UnaryOperator} that adds the given prefix to metric names. If the prefix is
	 * <code>null</code> or empty, the identity operator is returned.
	 */
	private static UnaryOperator<MetricSnapshot> addPrefix(@Nullable String prefix) {
		// Both null and "" give the identity operator, leaving names unchanged. An empty stored
		// prefix therefore turns prefixing off.
		if (StringUtils.isEmpty(prefix)) {
			return UnaryOperator.identity();
		}
		// Data points pass through unchanged. Only the metadata is replaced, and the existing data
		// points are reused in the rebuilt snapshot.
		return metricFamilySamples -> rewriteMetricsFamilySamples(metricFamilySamples, UnaryOperator.identity(),
				(family) -> metricSnapshotWithNewData(family,
						addPrefixToMetadata(family.getMetadata(), prefix), family.getDataPoints()));
	}

	/** Adds the given prefix to the name property of the given metric metadata. */
	private static MetricMetadata addPrefixToMetadata(MetricMetadata metadata, @Nullable String prefix) {
		// Only the name goes through ensureStartsWith with the prefix; help and unit are copied
		// over unchanged.
		return new MetricMetadata(StringUtils.ensureStartsWith(metadata.getName(), prefix), metadata.getHelp(),
				metadata.getUnit());
	}

	/**
	 * Returns a {@link java.util.function.UnaryOperator} that adds the given instance name and shadow mode
	 * default labels to every metric.
	 */
	private static UnaryOperator<MetricSnapshot> addMissingDefaultLabels(String instanceName, boolean shadowModeEnabled) {
		// Default labels are built once per call and shared by all data points. The family
		// operator is the identity, so names are untouched in this step.
		PairList<String, String> defaultLabels = getDefaultLabels(instanceName, shadowModeEnabled);
		// rewrite existing metrics to attach missing labels
		return metric -> rewriteMetricsFamilySamples(metric, (sample) -> rewriteDataPointSnapshot(sample, defaultLabels),
				UnaryOperator.identity());
	}

	/**
	 * Applies the given functions to rewrite the data points of the metrics and returns a new, rewritten
	 * {@link MetricSnapshot}.
	 */
	private static MetricSnapshot rewriteMetricsFamilySamples(MetricSnapshot original,
			UnaryOperator<DataPointSnapshot> sampleRewriter, UnaryOperator<MetricSnapshot> familyRewriter) {
		// The list is presized to the data point count, since exactly one rewritten point is added
		// per original point.
		List<DataPointSnapshot> samples = new ArrayList<>(original.getDataPoints().size());
		for (DataPointSnapshot sample : original.getDataPoints()) {
			samples.add(sampleRewriter.apply(sample));
		}
		// The intermediate snapshot keeps the original metadata. familyRewriter can then replace
		// that metadata, as addPrefix does.
		return familyRewriter.apply(metricSnapshotWithNewData(original, original.getMetadata(), samples));
	}

	/**
	 * Returns a new {@link MetricSnapshot} with the given data points.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static MetricSnapshot metricSnapshotWithNewData(MetricSnapshot original, MetricMetadata metadata,
			List<? extends DataPointSnapshot> samples) {
		// Dispatch is on the runtime type because each snapshot class has its own constructor. The
		// raw Collection cast skips element type checks, so the points must match the snapshot
		// kind. That holds here because they are rebuilt from the same original.
		if (original instanceof CounterSnapshot) {
			return new CounterSnapshot(metadata, (Collection) samples);
		} else if (original instanceof HistogramSnapshot) {
			return new HistogramSnapshot(metadata, (Collection) samples);
		} else if (original instanceof SummarySnapshot) {
			return new SummarySnapshot(metadata, (Collection) samples);
		} else if (original instanceof GaugeSnapshot) {
			return new GaugeSnapshot(metadata, (Collection) samples);
		} else if (original instanceof UnknownSnapshot) {
			return new UnknownSnapshot(metadata, (Collection) samples);
		} else if (original instanceof StateSetSnapshot) {
			return new StateSetSnapshot(metadata, (Collection) samples);
		} else if (original instanceof InfoSnapshot) {
			return new InfoSnapshot(metadata, (Collection) samples);
		}
		// Any snapshot class not listed above makes the whole export fail.
		throw new UnsupportedOperationException("Could not rewrite snapshot of class " + original.getClass());
	}

	/**
	 * Adds the given labels to the data point snapshot.
	 */
	private static DataPointSnapshot rewriteDataPointSnapshot(DataPointSnapshot original,
			PairList<String, String> defaultLabels) {
		// Only default labels the point lacks are collected. Filtering first keeps duplicate names
		// out of the merge below.
		PairList<String, String> toAdd = new PairList<>();
		for (Pair<String, String> labelPair : defaultLabels) {
			if (original.getLabels().contains(labelPair.getFirst())) {
				continue;
			}
			toAdd.add(labelPair);
		}
		// Example: defaults {instance_name=a, shadow_mode=false} applied to a point labelled
		// shadow_mode=true yields instance_name=a plus the point's own labels, with shadow_mode
		// still true.
		Labels newLabels = Labels.of(toAdd.extractFirstList(), toAdd.extractSecondList()).merge(original.getLabels());
		return dataPointSnapshotWithNewLabels(original, newLabels);
	}

	/**
	 * Returns a new {@link DataPointSnapshot} with the given labels.
	 */
	private static DataPointSnapshot dataPointSnapshotWithNewLabels(DataPointSnapshot original, Labels newLabels) {
		// This dispatch mirrors metricSnapshotWithNewData, but works on data point classes; each
		// branch rebuilds the point with only its labels replaced.
		if (original instanceof GaugeSnapshot.GaugeDataPointSnapshot gaugeDataPointSnapshot) {
			return getGaugeDataPointSnapshotWithNewLabels(newLabels, gaugeDataPointSnapshot);
		} else if (original instanceof CounterSnapshot.CounterDataPointSnapshot counterSnapshot) {
			return getCounterDataPointSnapshotWithNewLabels(newLabels, counterSnapshot);
		} else if (original instanceof InfoSnapshot.InfoDataPointSnapshot dataPointSnapshot) {
			return getInfoDataPointSnapshotWithNewLabels(newLabels, dataPointSnapshot);
		} else if (original instanceof StateSetSnapshot.StateSetDataPointSnapshot stateSetDataPointSnapshot) {
			return getStateSetDataPointSnapshotWithNewLabels(newLabels, stateSetDataPointSnapshot);
		} else if (original instanceof UnknownSnapshot.UnknownDataPointSnapshot unknownDataPointSnapshot) {
			return getUnknownDataPointSnapshotWithNewLabels(newLabels, unknownDataPointSnapshot);
		} else if (original instanceof SummarySnapshot.SummaryDataPointSnapshot summaryDataPointSnapshot) {
			return getSummaryDataPointSnapshotWithNewLabels(newLabels, summaryDataPointSnapshot);
		} else if (original instanceof HistogramSnapshot.HistogramDataPointSnapshot histogramDataPointSnapshot) {
			return getHistogramDataPointSnapshotWithNewLabels(newLabels, histogramDataPointSnapshot);
		}
		// A data point class not matched above fails the export, just as an unknown snapshot class
		// does.
		throw new UnsupportedOperationException("Could not rewrite data points of class " + original.getClass());
	}

	private static HistogramSnapshot.HistogramDataPointSnapshot getHistogramDataPointSnapshotWithNewLabels(
			Labels newLabels, HistogramSnapshot.HistogramDataPointSnapshot histogramDataPointSnapshot) {
		// Classic and native buckets, zero count and threshold, sum, exemplars, and both
		// timestamps are copied from the original; only the labels change.
		return new HistogramSnapshot.HistogramDataPointSnapshot(histogramDataPointSnapshot.getClassicBuckets(),
				histogramDataPointSnapshot.getNativeSchema(), histogramDataPointSnapshot.getNativeZeroCount(),
				histogramDataPointSnapshot.getNativeZeroThreshold(),
				histogramDataPointSnapshot.getNativeBucketsForPositiveValues(),
				histogramDataPointSnapshot.getNativeBucketsForNegativeValues(), histogramDataPointSnapshot.getSum(),
				newLabels, histogramDataPointSnapshot.getExemplars(),
				histogramDataPointSnapshot.getCreatedTimestampMillis(),
				histogramDataPointSnapshot.getScrapeTimestampMillis());
	}

	private static SummarySnapshot.SummaryDataPointSnapshot getSummaryDataPointSnapshotWithNewLabels(
			Labels newLabels, SummarySnapshot.SummaryDataPointSnapshot summaryDataPointSnapshot) {
		// Count, sum, quantiles, exemplars and both timestamps are copied; only the labels are
		// new.
		return new SummarySnapshot.SummaryDataPointSnapshot(summaryDataPointSnapshot.getCount(),
				summaryDataPointSnapshot.getSum(), summaryDataPointSnapshot.getQuantiles(), newLabels,
				summaryDataPointSnapshot.getExemplars(), summaryDataPointSnapshot.getCreatedTimestampMillis(),
				summaryDataPointSnapshot.getScrapeTimestampMillis());
	}

	private static UnknownSnapshot.UnknownDataPointSnapshot getUnknownDataPointSnapshotWithNewLabels(
			Labels newLabels, UnknownSnapshot.UnknownDataPointSnapshot unknownDataPointSnapshot) {
		// Value, exemplar and scrape timestamp are copied alongside the new labels.
		return new UnknownSnapshot.UnknownDataPointSnapshot(unknownDataPointSnapshot.getValue(), newLabels,
				unknownDataPointSnapshot.getExemplar(), unknownDataPointSnapshot.getScrapeTimestampMillis());
	}

	private static StateSetSnapshot.StateSetDataPointSnapshot getStateSetDataPointSnapshotWithNewLabels(Labels newLabels,
			StateSetSnapshot.StateSetDataPointSnapshot stateSetDataPointSnapshot) {
		// Each state's name and truth flag are copied into parallel arrays in stream order. The
		// AtomicInteger serves as a mutable index, because a local captured by the lambda must be
		// effectively final.
		int count = stateSetDataPointSnapshot.size();
		String[] names = new String[count];
		boolean[] bools = new boolean[count];
		AtomicInteger curr = new AtomicInteger();
		stateSetDataPointSnapshot.stream().forEach(state -> {
			int i = curr.getAndIncrement();
			names[i] = state.getName();
			bools[i] = state.isTrue();
		});
		return new StateSetSnapshot.StateSetDataPointSnapshot(names, bools, newLabels,
				stateSetDataPointSnapshot.getScrapeTimestampMillis());
	}

	private static InfoSnapshot.InfoDataPointSnapshot getInfoDataPointSnapshotWithNewLabels(Labels newLabels,
			InfoSnapshot.InfoDataPointSnapshot dataPointSnapshot) {
		// An info point carries only labels and a scrape timestamp, so nothing else needs copying.
		return new InfoSnapshot.InfoDataPointSnapshot(newLabels, dataPointSnapshot.getScrapeTimestampMillis());
	}

	private static CounterSnapshot.CounterDataPointSnapshot getCounterDataPointSnapshotWithNewLabels(Labels newLabels,
			CounterSnapshot.CounterDataPointSnapshot counterSnapshot) {
		// Value, exemplar, and created and scrape timestamps are copied alongside the new labels.
		return new CounterSnapshot.CounterDataPointSnapshot(counterSnapshot.getValue(), newLabels,
				counterSnapshot.getExemplar(), counterSnapshot.getCreatedTimestampMillis(),
				counterSnapshot.getScrapeTimestampMillis());
	}

	private static GaugeSnapshot.GaugeDataPointSnapshot getGaugeDataPointSnapshotWithNewLabels(Labels newLabels,
			GaugeSnapshot.GaugeDataPointSnapshot gaugeDataPointSnapshot) {
		// Rebuilt through the builder from the original value, the scrape timestamp and the new
		// labels.
		return GaugeSnapshot.GaugeDataPointSnapshot.builder()
				.value(gaugeDataPointSnapshot.getValue())
				.scrapeTimestampMillis(gaugeDataPointSnapshot.getScrapeTimestampMillis())
				.labels(newLabels)
				.build();
	}

	/**
	 * Returns default labels to add to the metrics.
	 */
	private static PairList<String, String> getDefaultLabels(String instanceName, boolean shadowModeEnabled) {
		PairList<String, String> defaultLabels = new PairList<>();
		// instance_name is added only for a non-empty name. shadow_mode is always added, as "true"
		// or "false".
		if (!StringUtils.isEmpty(instanceName)) {
			defaultLabels.add(METRICS_LABEL_INSTANCE_NAME, instanceName);
		}
		defaultLabels.add(METRICS_LABEL_SHADOW_MODE, Boolean.toString(shadowModeEnabled));
		return defaultLabels;
	}
}
