package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Contains the summary of the {@link MergeRequest}s stored for a branch.
 * Also indicates, whether the branch is an 'other branch'
 */
public class MergeRequestsSummary implements Serializable {

	/**
	 * Changing the fields without bumping this value breaks deserialization of previously
	 * serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("total")
	private final int total;
	@JsonProperty("isOpen")
	private final boolean isOpen;
	@JsonProperty("isOther")
	private final boolean isOther;

	@SuppressWarnings("hiding")
	@JsonCreator
	public MergeRequestsSummary(
			@JsonProperty("total") int total, @JsonProperty("isOpen") boolean isOpen,
			@JsonProperty("isOther") boolean isOther
	) {
		this.total = total;
		this.isOpen = isOpen;
		this.isOther = isOther;
	}

	/** Returns the number of merge requests associated to the branch */
	public int getTotal() {
		return total;
	}

	/** Returns true, iff one or more merge requests associated to the branch are open */
	public boolean getIsOpen() {
		return isOpen;
	}

	/** Returns true, iff the branch is not the target branch of an open merge request */
	public boolean getIsOther() {
		return isOther;
	}
}
