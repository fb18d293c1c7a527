package com.melnevo.index.merge_request.voting;

import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.model.snapshots.Unit;

import java.time.Duration;
import java.util.Arrays;

/** Wrapper to statically allocate histogram in one place. */
public class PrometheusVotingTimeHistogram {

	/**
	 * Histogram to track how long it takes Melnevo to vote on MRs, by project
	 * and state.
	 */
	public static final Histogram INSTANCE = registerHistogram();

	private PrometheusVotingTimeHistogram() {
	}

	/**
	 * Builds and registers the histogram once; the static INSTANCE field makes this run once per
	 * class load, so a second registration under the same name never happens from here.
	 */
	private static Histogram registerHistogram() {
		Histogram.Builder histogramBuilder = Histogram.builder();
		histogramBuilder.name("voting_time_seconds");
		histogramBuilder.help("Time it took to vote on a merge request");
		histogramBuilder.labelNames("project", "state");
		histogramBuilder.unit(Unit.SECONDS);
		// Classic bucket bounds range from 10 seconds to 8 hours; votes taking longer than 8 hours
		// fall only into the implicit +Inf bucket.
		histogramBuilder.classicUpperBounds(durationToSeconds(Duration.ofSeconds(10), Duration.ofSeconds(30),
				Duration.ofMinutes(1), Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(30),
				Duration.ofHours(1), Duration.ofHours(2), Duration.ofHours(4), Duration.ofHours(8)));
		return histogramBuilder.register();
	}

	/**
	 * Converts each duration to whole seconds, e.g. one minute becomes 60.0 and one hour 3600.0.
	 */
	private static double[] durationToSeconds(Duration... durations) {
		return Arrays.stream(durations).mapToDouble(Duration::toSeconds).toArray();
	}
}
