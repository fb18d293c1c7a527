package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable class for reporting of x-clones.
 */
public class ExternalXCloneClass implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The unique ID of the clone class. */
	@JsonProperty("id")
	private final int id;

	/** The length of the matched clone. */
	@JsonProperty("length")
	private final int length;

	/** The clones within the primary project. */
	@JsonProperty("internalClones")
	private final List<ExternalXClone> internalClones;

	/** The clones within the external repository. */
	@JsonProperty("externalClones")
	private final List<ExternalXClone> externalClones;

	/**
	 * Instances are stored in the index through Java serialization, so every field and list
	 * element must stay serializable; the lists are kept as passed, without a copy.
	 */
	public ExternalXCloneClass(int id, int length, List<ExternalXClone> internalClones,
			List<ExternalXClone> externalClones) {
		this.id = id;
		this.length = length;
		this.internalClones = internalClones;
		this.externalClones = externalClones;
	}

	public int getId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	public List<ExternalXClone> getInternalClones() {
		return internalClones;
	}

	public List<ExternalXClone> getExternalClones() {
		return externalClones;
	}
}
