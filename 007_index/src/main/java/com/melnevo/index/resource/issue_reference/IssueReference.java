package com.melnevo.index.resource.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Reference to a form of artifact that can be assessed in Melnevo's
 * traceability feature.
 */
@IndexValueClass
public class IssueReference implements Serializable {

	/**
	 * Instances are both serialized and written as JSON, so field renames must keep the property
	 * constants below unchanged or stored data no longer maps back.
	 */
	private static final long serialVersionUID = 1L;
	private static final String ID_PROPERTY = "id";
	private static final String TYPE_PROPERTY = "type";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String COMMENT_OFFSETS_WITH_REGIONS = "commentOffsetsWithRegions";
	/**
	 * Melnevo ID of the issue. See {@link MelnevoIssueId} for more
	 * details.
	 */
	@JsonProperty(ID_PROPERTY)
	private MelnevoIssueId id;

	/**
	 * Type as defined by an enum. See {@link EIssueReferenceType} for more
	 * details.
	 */
	@JsonProperty(TYPE_PROPERTY)
	private EIssueReferenceType type;

	/**
	 * Uniform path of the file the issue is referenced in.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * Pairs of comment offsets and the regions of the {@link IssueReference}
	 * found at them.
	 */
	@JsonProperty(COMMENT_OFFSETS_WITH_REGIONS)
	private final PairList<Integer, OffsetBasedRegion> commentOffsetsWithRegions = new PairList<>();

	/**
	 * Jackson builds instances through this constructor; the region list is not a constructor
	 * parameter and starts empty, so regions reach a new instance only through addRegion.
	 */
	@JsonCreator
    public IssueReference(@JsonProperty(ID_PROPERTY) MelnevoIssueId id,
                          @JsonProperty(TYPE_PROPERTY) EIssueReferenceType type,
                          @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.id = id;
		this.type = type;
		this.uniformPath = uniformPath;
	}

	/**
	 * Gets the {@link EIssueReferenceType} of the issueReference.
	 *
	 * @return The {@link EIssueReferenceType} of the issueReference.
	 */
	public EIssueReferenceType getType() {
		return type;
	}

	/**
	 * Gets the {@link PairList} of comment offsets with the regions.
	 *
	 * @return The {@link PairList} of regions.
	 */
	public PairList<Integer, OffsetBasedRegion> getRegion() {
		// Returns the same live list as getCommentOffsetsWithRegions; changes made through either
		// are visible in this reference.
		return commentOffsetsWithRegions;
	}

	/**
	 * Gets the {@link PairList} of comment offsets with the regions.
	 *
	 * @return The {@link PairList} of regions.
	 */
	public PairList<Integer, OffsetBasedRegion> getCommentOffsetsWithRegions() {
		return commentOffsetsWithRegions;
	}

	/** Returns the Melnevo ID for the underlying artifact. */
	public MelnevoIssueId getId() {
		return id;
	}

	/**
	 * Returns the uniform path under which the reference was found.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Adds a commentOffset and the corresponding {@link OffsetBasedRegion}.
	 */
	public void addRegion(int commentOffset, OffsetBasedRegion region) {
		// Duplicate offsets are not merged; each call appends another pair, so one comment offset
		// can carry several regions.
		commentOffsetsWithRegions.add(commentOffset, region);
	}

	@Override
	public String toString() {
		// Regions are left out, so two references that differ only in their regions print the
		// same.
		return "Id: " + id + " Type: " + type + " Uniform Path: " + uniformPath;
	}
}
