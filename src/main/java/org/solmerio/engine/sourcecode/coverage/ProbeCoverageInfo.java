package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.jspecify.annotations.Nullable;

/** Probe based coverage (e.g. MC/DC) of a single file: the list of its coverage probes. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProbeCoverageInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The coverage probes of the file. */
	@JsonProperty("probes")
	private final ArrayList<CoverageProbeBase> probes = new ArrayList<>();

	/**
	 * Whether the coverage was uploaded, i.e. measured. Otherwise, the probes were derived from the source code and only
	 * tell what is coverable.
	 */
	@JsonProperty("uploaded")
	private final boolean uploaded;

	/** Creates an info without probes. */
	public ProbeCoverageInfo(boolean uploaded) {
		this.uploaded = uploaded;
	}

	/** Creates an info with the given probes. */
	@JsonCreator
	public ProbeCoverageInfo(@JsonProperty("uploaded") boolean uploaded,
			@JsonProperty("probes") @Nullable List<CoverageProbeBase> probes) {
		this(uploaded);
		if (probes != null) {
			this.probes.addAll(probes);
		}
	}

	/** See {@link #probes}. */
	public List<CoverageProbeBase> getProbes() {
		return probes;
	}

	/** Returns the number of coverable items of all probes. */
	public int getCoverableCount() {
		return probes.stream().mapToInt(CoverageProbeBase::getCoverableCount).sum();
	}

	/** Returns the number of covered items of all probes. */
	public int getCoveredCount() {
		return probes.stream().mapToInt(CoverageProbeBase::getCoveredCount).sum();
	}

	/**
	 * Merges the coverage of the other info into this one. If this info has no probes, it takes over the probes of the
	 * other one (as copies). If both have probes that pairwise measure the same items, the coverage of the other probes is added
	 * to these probes. Otherwise, the probes cannot be merged safely: this info stays unchanged and {@code false} is
	 * returned.
	 */
	public boolean mergeWith(ProbeCoverageInfo other) {
		if (probes.isEmpty()) {
			// copied, so that adding further coverage leaves the other info unchanged
			probes.addAll(SerializationUtils.clone(other.probes));
			return true;
		}
		if (probes.size() != other.probes.size()) {
			return false;
		}
		for (int i = 0; i < probes.size(); i++) {
			if (!probes.get(i).measuresSameAs(other.probes.get(i))) {
				return false;
			}
		}
		for (int i = 0; i < probes.size(); i++) {
			probes.get(i).addCoverage(other.probes.get(i));
		}
		return true;
	}
}
