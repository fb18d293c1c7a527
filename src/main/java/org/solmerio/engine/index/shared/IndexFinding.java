package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A finding as stored in the findings index: a {@link DetachedFinding} plus its type id (category
 * and group name), the timestamp of the analysis it comes from and its code scope. Findings the
 * server computes itself ("real-time" findings) carry no analysis timestamp (0); findings from
 * external uploads carry the timestamp of the upload's commit.
 */
@IndexValueClass(containedInBackup = true)
public class IndexFinding extends DetachedFinding {

	private static final long serialVersionUID = 1L;

	/** Separates category and group name in the {@linkplain #getTypeId() type id}. */
	public static final String TYPE_ID_SEPARATOR = "/";

	/** Orders findings in a stable way by location, type id and message. */
	public static final Comparator<IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing(IndexFinding::getLocationString).thenComparing(IndexFinding::getTypeId)
			.thenComparing(IndexFinding::getMessage);

	/** The timestamp of the analysis this finding comes from; 0 for real-time findings. */
	@JsonProperty("analysisTimestamp")
	private long analysisTimestamp;

	/** The type id, see {@link #getTypeId()}. */
	@JsonProperty("typeId")
	private String typeId;

	/** The code scope this finding belongs to; null if not (yet) known. */
	@JsonProperty("codeScopeName")
	protected @Nullable CodeScopeName codeScopeName;

	/** Constructor for a real-time finding whose type id is made from the category and group name. */
	@JsonCreator
	public IndexFinding(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(CATEGORY_NAME_PROPERTY) String categoryName, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(LOCATION_PROPERTY) ElementLocation location) {
		super(groupName, categoryName, message, location);
		this.typeId = makeFindingTypeId(categoryName, groupName);
	}

	/**
	 * Creates an index finding from a copy of the given finding, with the given analysis timestamp and
	 * a type id made from the finding's category and group name.
	 */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		this(finding, analysisTimestamp, makeFindingTypeId(finding.getCategoryName(), finding.getGroupName()));
	}

	/** Creates an index finding from a copy of the given finding, with the given timestamp and type id. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp, String typeId) {
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
		this.typeId = typeId;
	}

	/** Copy constructor; keeps timestamp, type id and code scope. */
	public IndexFinding(IndexFinding other) {
		this(other, other.analysisTimestamp, other.typeId);
		this.codeScopeName = other.codeScopeName;
	}

	/** Returns a real-time index finding (without analysis timestamp) made from a copy of the given finding. */
	public static IndexFinding asRealtimeFinding(DetachedFinding finding) {
		return new IndexFinding(finding, 0);
	}

	/**
	 * Makes a finding type id from a category and a group name, e.g. <code>Redundancy/Clone</code>.
	 * Prefer {@link #getTypeId()} when a finding is at hand.
	 */
	public static String makeFindingTypeId(String category, String group) {
		return category + TYPE_ID_SEPARATOR + group;
	}

	/**
	 * Returns the type id, made from category and group name when the finding was created; renaming
	 * the category or group later does not change it.
	 */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the timestamp of the analysis this finding comes from; 0 for real-time findings. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the timestamp of the analysis this finding comes from. */
	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns whether the server computed this finding itself, i.e. it has no analysis timestamp. */
	@JsonIgnore
	public boolean isRealTime() {
		return analysisTimestamp <= 0;
	}

	/** Returns the code scope this finding belongs to, or null if not known. */
	public @Nullable CodeScopeName getCodeScopeName() {
		return codeScopeName;
	}

	/** Sets the code scope this finding belongs to. */
	public void setCodeScopeName(CodeScopeName codeScopeName) {
		this.codeScopeName = codeScopeName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		IndexFinding finding = (IndexFinding) other;
		return analysisTimestamp == finding.analysisTimestamp && Objects.equals(typeId, finding.typeId)
				&& Objects.equals(codeScopeName, finding.codeScopeName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), typeId, analysisTimestamp);
	}
}
