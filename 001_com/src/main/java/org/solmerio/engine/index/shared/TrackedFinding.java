package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A finding that is tracked over a series of commits.
 * <p>
 * IMPORTANT: instances of this class must not be serialized via default Java
 * serialization; any attempt to do so results in an exception.
 */
@IndexValueClass(containedInBackup = true)
public class TrackedFinding extends IndexFinding implements Comparable<TrackedFinding> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
	protected static final String ID_PROPERTY = "id";
	protected static final String BIRTH_PROPERTY = "birth";
	protected static final String DEATH_PROPERTY = "death";

	/** Partition this finding is from. */
	@JsonIgnore
	private final String findingIndexPartition;

	/**
	 * Unique ID that identifies subsequent occurrences of a finding across
	 * different commits.
	 */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** The commit, at which this finding was seen the first time. */
	@JsonProperty(BIRTH_PROPERTY)
	private final CommitDescriptor birth;

	/**
	 * The commit, at which this finding was seen the last time. Doesn't exist,
	 * if the finding is still alive.
	 */
	@JsonProperty(DEATH_PROPERTY)
	private @Nullable CommitDescriptor death;

	/**
	 * Creates an alive tracked finding from the given finding, using the
	 * fallback code scope name if the finding has none.
	 */
	public TrackedFinding(
			IndexFinding finding,
			String id,
			CommitDescriptor birth,
			String findingIndexPartition,
			CodeScopeName codeScopeNameFallback
	) {
		// A null death commit marks the finding as alive.
		this(finding, id, birth, findingIndexPartition, null, codeScopeNameFallback);
	}

	/**
	 * Creates a tracked finding from the given finding, using the fallback code
	 * scope name if the finding has none.
	 */
	public TrackedFinding(
			IndexFinding finding,
			String id,
			CommitDescriptor birth,
			String findingIndexPartition,
			CommitDescriptor death,
			CodeScopeName codeScopeNameFallback
	) {
		super(finding);
		this.id = id;
		this.birth = birth;
		this.findingIndexPartition = findingIndexPartition;
		this.death = death;
		// codeScopeName is the inherited field filled by super(finding). The fallback is used only
		// when the finding has none; if both are null this throws NullPointerException.
		if (codeScopeName == null) {
			this.codeScopeName =
					Objects.requireNonNull(
							codeScopeNameFallback,
							"Original finding did not have a code scope name configured, and no fallback value provided."
					);
		}
	}

	/** Convenience copy constructor. */
	public TrackedFinding(TrackedFinding other) {
		// Unlike the JSON constructor, the copy keeps the finding index partition.
		super(other);
		this.id = other.id;
		this.birth = other.birth;
		this.death = other.death;
		this.findingIndexPartition = other.findingIndexPartition;
	}

	/** Creates a new {@link TrackedFinding} with the given properties. */
	@JsonCreator
	public TrackedFinding(
			@JsonProperty("groupName") String groupName,
			@JsonProperty("categoryName") String categoryName,
			@JsonProperty("message") String message,
			@JsonProperty("location") ElementLocation location,
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(BIRTH_PROPERTY) CommitDescriptor birth,
			@JsonProperty(DEATH_PROPERTY) CommitDescriptor death,
			@JsonProperty("codeScopeName") CodeScopeName codeScopeName
	) {
		super(groupName, categoryName, message, location);
		this.id = id;
		this.birth = birth;
		this.death = death;
		// Instances read from JSON carry no partition, so getFindingIndexPartition returns null
		// for them.
		this.findingIndexPartition = null;
		// JSON input must supply a code scope name; no fallback exists on this path.
		this.codeScopeName = Objects.requireNonNull(codeScopeName, "codeScopeName");
	}

	public String getId() {
		return id;
	}

	/**
	 * Overriding the code scope name is not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	@Deprecated
	public void setCodeScopeName(CodeScopeName codeScopeName) {
		// The code scope name is fixed at construction, which lets getCodeScopeName promise a
		// non-null value.
		throw new UnsupportedOperationException("Overwriting the code scope is not supported");
	}

	@JsonGetter("codeScopeName")
	@Override
	public @NonNull CodeScopeName getCodeScopeName() {
		return Objects.requireNonNull(super.getCodeScopeName());
	}

	public String toStringWithId() {
		return super.toString() + " (" + id + ")";
	}

	public CommitDescriptor getBirthCommit() {
		return birth;
	}

	/**
	 * Returns the finding index partition this finding was part of.
	 */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	public CommitDescriptor getDeathCommit() {
		return death;
	}

	/**
	 * Updates the death commit of this finding. Can be used to mark a finding as dead if it had been classified as alive before.
	 */
	public void setDeathCommit(CommitDescriptor death) {
		this.death = death;
	}

	/**
	 * Returns whether the finding is still alive.
	 */
	public boolean isAlive() {
		return death == null;
	}

	@Override
	public int compareTo(TrackedFinding other) {
		// Ordering by id only, consistent with equals and hashCode.
		return id.compareTo(other.id);
	}

	public String getQualifiedGroupName() {
		return getCategoryName() + "/" + getGroupName();
	}

	/**
	 * {@link Comparator} for {@link TrackedFinding}s. The ordering is defined
	 * first by path and then, for text region locations, by start and end line.
	 */
	public static class TrackedFindingComparator implements Comparator<TrackedFinding> {

		@Override
		public int compare(TrackedFinding f1, TrackedFinding f2) {
			String p1 = f1.getLocation().getUniformPath();
			String p2 = f2.getLocation().getUniformPath();

			// Qualified name locations are compared by their string form instead of the uniform
			// path.
			if (f1.getLocation() instanceof QualifiedNameLocation) {
				p1 = f1.getLocation().toString();
			}
			if (f2.getLocation() instanceof QualifiedNameLocation) {
				p2 = f2.getLocation().toString();
			}
			int pathComparison = p1.compareTo(p2);
			if (pathComparison != 0) {
				return pathComparison;
			}
			if ((f1.getLocation() instanceof TextRegionLocation) && f2.getLocation() instanceof TextRegionLocation) {
				TextRegionLocation l1 = (TextRegionLocation) f1.getLocation();
				TextRegionLocation l2 = (TextRegionLocation) f2.getLocation();
				// With equal paths, text regions order by start line, then by end line.
				int startDiff = l1.getRawStartLine() - l2.getRawStartLine();
				if (startDiff == 0) {
					return l1.getRawEndLine() - l2.getRawEndLine();
				}
				return startDiff;
			}
			// Reached when only one location is a text region. Two non-text locations with the
			// same path compare as equal.
			if (f1.getLocation() instanceof TextRegionLocation) {
				// We put text locations in front of other locations.
				return -1;
			}
			if (f2.getLocation() instanceof TextRegionLocation) {
				return 1;
			}
			return 0;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TrackedFinding that = (TrackedFinding) o;
		// Two findings with the same id are equal even if their commits, messages or locations
		// differ.
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * Default serialization is not supported for this class.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Blocks Java serialization, which would otherwise be inherited from the superclass.
		SerializationUtils.unsupportedWriteObject(out, "TrackedFinding should not be serialized via default serialization");
	}

	/**
	 * @see #writeObject(ObjectOutputStream)
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in, "TrackedFinding should not be deserialized via default serialization");
	}

	/**
	 * Builder for tracked findings based on either an {@link IndexFinding} or a
	 * {@link TrackedFinding}.
	 */
	public static class Builder {
		private IndexFinding originalIndexFinding;
		private TrackedFinding originalTrackedFinding;

		private String id;
		private String findingIndexPartition;
		private CommitDescriptor birthCommit;
		private CommitDescriptor deathCommit;
		private CodeScopeName codeScopeNameFallback;

		private Builder() { }

		/**
		 * Starts building a tracked finding based on the original {@link IndexFinding}.
		 */
		public static Builder from(IndexFinding indexFinding) {
			Builder builder = new Builder();
			builder.originalIndexFinding = indexFinding;
			return builder;
		}

		/**
		 * Starts building a tracked finding based on the original {@link TrackedFinding}.
		 */
		public static Builder from(TrackedFinding trackedFinding) {
			Builder builder = new Builder();
			builder.originalTrackedFinding = trackedFinding;
			// The code scope name is not copied here; it comes from the original finding through
			// the constructor.
			builder.id = trackedFinding.id;
			builder.findingIndexPartition = trackedFinding.findingIndexPartition;
			builder.birthCommit = trackedFinding.birth;
			builder.deathCommit = trackedFinding.death;
			return builder;
		}

		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		public Builder withFindingIndexPartition(String findingIndexPartition) {
			this.findingIndexPartition = findingIndexPartition;
			return this;
		}

		public Builder withBirthCommit(CommitDescriptor birthCommit) {
			this.birthCommit = birthCommit;
			return this;
		}

		public Builder withDeathCommit(CommitDescriptor deathCommit) {
			this.deathCommit = deathCommit;
			return this;
		}

		public Builder withCodeScopeNameFallback(CodeScopeName codeScopeNameFallback) {
			this.codeScopeNameFallback = codeScopeNameFallback;
			return this;
		}

		public TrackedFinding build() {
			// Each factory method sets exactly one original, so the index finding is used when
			// present and the tracked finding otherwise.
			IndexFinding originalFinding = Optional.ofNullable(originalIndexFinding).orElse(originalTrackedFinding);
			// The code scope fallback is not checked here; the constructor requires it only when
			// the original finding has no code scope name.
			Preconditions.checkNotNull(id);
			Preconditions.checkNotNull(birthCommit);
			Preconditions.checkNotNull(findingIndexPartition);
			return new TrackedFinding(originalFinding, id, birthCommit, findingIndexPartition, deathCommit, codeScopeNameFallback);
		}
	}
}
