package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a code snippet
 */
@IndexValueClass(containedInBackup = true)
public class CodeSnippet implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These property names are the JSON keys. The class is contained in backups, so renaming a key
	 * breaks reading existing data.
	 */
	public static final String LOCATION_PROPERTY = "location";
	public static final String COMMIT_DESCRIPTOR_PROPERTY = "commit";
	public static final String FINDING_IDS_PROPERTY = "findingIds";
	public static final String TIME_CREATED_PROPERTY = "timeCreated";
	public static final String SHOULD_RENDER_FROM_FINDING_PROPERTY = "shouldRenderFromFinding";

	@JsonProperty(LOCATION_PROPERTY)
	private final TextRegionLocation location;

	@JsonProperty(COMMIT_DESCRIPTOR_PROPERTY)
	private final CommitDescriptor commit;

	@JsonProperty(FINDING_IDS_PROPERTY)
	private List<String> findingIds;

	@JsonProperty(TIME_CREATED_PROPERTY)
	private final long timeCreated;

	// Whether the code snippet should be rendered from its finding
	@JsonProperty(SHOULD_RENDER_FROM_FINDING_PROPERTY)
	private final boolean renderFromFinding;

	/**
	 * Creates a new code snippet.
	 *
	 * @param location            the location (file and line range) of the snippet
	 * @param commit              the commit the snippet refers to
	 * @param findingIds          the findings to which this snippet is attached.
	 * @param timeCreated         the system time it was created at.
	 * @param renderFromFinding   whether the snippet should be rendered from its finding
	 */
	@JsonCreator
	public CodeSnippet(@JsonProperty(LOCATION_PROPERTY) TextRegionLocation location,
					   @JsonProperty(COMMIT_DESCRIPTOR_PROPERTY) CommitDescriptor commit,
					   @JsonProperty(FINDING_IDS_PROPERTY) List<String> findingIds,
					   @JsonProperty(TIME_CREATED_PROPERTY) long timeCreated,
					   @JsonProperty(SHOULD_RENDER_FROM_FINDING_PROPERTY) boolean renderFromFinding) {
		this.location = location;
		this.commit = commit;
		// A null list, e.g. from JSON without findingIds, becomes an empty list. A non-null list
		// is stored as given, not copied, so callers share it.
		this.findingIds = new ArrayList<>();
		if (findingIds != null) {
			this.findingIds = findingIds;
		}

		this.timeCreated = timeCreated;
		this.renderFromFinding = renderFromFinding;
	}

	/** Getter for {@link #location}. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Getter for {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Getter for {@link #findingIds}. */
	public List<String> getFindingIds() {
		// Returns the internal list itself, so changes made by callers also change this snippet,
		// including its equality and hash.
		return findingIds;
	}

	/** Getter for {@link #timeCreated}. */
	public long getTimeCreated() {
		return timeCreated;
	}

	/** Getter for {@link #renderFromFinding}. */
	public boolean shouldRenderFromFinding() {
		return renderFromFinding;
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals, including findingIds, which can be changed after
		// construction.
		return Objects.hash(location, commit, findingIds, timeCreated, renderFromFinding);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		CodeSnippet otherCodeSnippet = (CodeSnippet) o;

		return Objects.equals(location, otherCodeSnippet.getLocation())
				&& Objects.equals(commit, otherCodeSnippet.getCommit())
				&& Objects.equals(findingIds, otherCodeSnippet.getFindingIds())
				&& Objects.equals(timeCreated, otherCodeSnippet.getTimeCreated())
				&& Objects.equals(renderFromFinding, otherCodeSnippet.shouldRenderFromFinding());
	}
}
