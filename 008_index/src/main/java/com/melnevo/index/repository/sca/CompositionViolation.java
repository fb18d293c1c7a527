package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A violation caused by a vulnerability in one or more components of a build.
 */
@IndexValueClass(containedInBackup = true)
public class CompositionViolation implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String BUILD_PROPERTY = "build";
	private static final String ID_PROPERTY = "id";
	private static final String VULNERABILITY_ID_PROPERTY = "vulnerabilityId";
	private static final String COMPONENTS_PROPERTY = "components";
	private static final String SUMMARY_PROPERTY = "summary";
	private static final String SEVERITY_PROPERTY = "severity";
	private static final String TYPE_PROPERTY = "type";
	public static final String SECURITY_TYPE_VALUE = "security";
	private static final String UPDATED_PROPERTY = "updated";
	private static final String TS_ACCOUNT_IDENTIFIER_PROPERTY = "tsAccountIdentifier";
	private static final String WATCHER_NAME_PROPERTY = "watcherName";
	private static final String EXTERNAL_PROJECT_KEY_PROPERTY = "externalProjectKey";
	/**
	 * Joins the parts of the id; a build name or vulnerability id containing this sequence makes
	 * the parts ambiguous when split.
	 */
	public static final String ID_PART_SEPARATOR = "#-#";

	/**
	 * Unique identifier for this evaluation result. It is a combination of {@link #vulnerabilityId},
	 * {@link #build}, and {@link #components}.
	 */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/**
	 * The vulnerability identifier of the vulnerability contained in the violation.
	 */
	@JsonProperty(VULNERABILITY_ID_PROPERTY)
	private final String vulnerabilityId;

	/**
	 * The build from which this dependency was imported.
	 */
	@JsonProperty(BUILD_PROPERTY)
	private final NameWithVersion build;

	/**
	 * The build components that are associated with this evaluation result.
	 */
	@JsonProperty(COMPONENTS_PROPERTY)
	private final List<BuildComponent> components;

	/**
	 * The short summary of the vulnerability. May be <code>null</code>.
	 */
	@JsonProperty(SUMMARY_PROPERTY)
	public final String summary;

	/**
	 * The severity of the vulnerability. May be <code>null</code>.
	 */
	@JsonProperty(SEVERITY_PROPERTY)
	public final String severity;

	/**
	 * The type of the evaluation result, e.g. {@value SECURITY_TYPE_VALUE}.
	 */
	@JsonProperty(TYPE_PROPERTY)
	public final String type;

	/**
	 * The timestamp when the violation was last updated.
	 */
	@JsonProperty(UPDATED_PROPERTY)
	public final String updated;

	@JsonProperty(TS_ACCOUNT_IDENTIFIER_PROPERTY)
	public final String tsAccountIdentifier;

	@JsonProperty(WATCHER_NAME_PROPERTY)
	public final String watcherName;

	@JsonProperty(EXTERNAL_PROJECT_KEY_PROPERTY)
	public final String externalProjectKey;

	@JsonCreator
	public CompositionViolation(@JsonProperty(BUILD_PROPERTY) NameWithVersion build,
								@JsonProperty(VULNERABILITY_ID_PROPERTY) String vulnerabilityId,
								@JsonProperty(SUMMARY_PROPERTY) String summary,
								@JsonProperty(SEVERITY_PROPERTY) String severity,
								@JsonProperty(TYPE_PROPERTY) String type,
								@JsonProperty(UPDATED_PROPERTY) String updated,
								@JsonProperty(WATCHER_NAME_PROPERTY) String watcherName,
								@JsonProperty(TS_ACCOUNT_IDENTIFIER_PROPERTY) String tsAccountIdentifier,
								@JsonProperty(COMPONENTS_PROPERTY) List<BuildComponent> components,
								@JsonProperty(EXTERNAL_PROJECT_KEY_PROPERTY) String externalProjectKey) {
		this.vulnerabilityId = vulnerabilityId;
		this.build = build;
		this.summary = summary;
		this.severity = severity;
		this.type = type;
		this.updated = updated;
		this.tsAccountIdentifier = tsAccountIdentifier;
		this.watcherName = watcherName;
		this.components = components;
		this.externalProjectKey = externalProjectKey;
		// The id is derived here, so build and components must not be null or construction fails
		// with a NullPointerException. Example: build "app", components named b (id 7) and a (id
		// 3), vulnerability "CVE-1" give "app#-#3-7#-#CVE-1". Only the build name enters the id,
		// not its version.
		this.id = build.name() + ID_PART_SEPARATOR + formatComponentsForId(components) + ID_PART_SEPARATOR +
				vulnerabilityId;
	}

	private static String formatComponentsForId(List<BuildComponent> components) {
		// Components are sorted by name, not by componentId, so the same set in any input order
		// yields the same id. An empty list yields an empty middle part, as in "app#-##-#CVE-1".
		return components.stream().sorted(Comparator.comparing(BuildComponent::name))
				.map(BuildComponent::componentId)
				.collect(Collectors.joining("-"));
	}

	public NameWithVersion getBuild() {
		return build;
	}

	public String getVulnerabilityId() {
		return vulnerabilityId;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns a read-only view; callers cannot alter the components that the id was computed from.
	 */
	public UnmodifiableList<BuildComponent> getComponents() {
		return CollectionUtils.asUnmodifiable(components);
	}

	/**
	 * Compares exactly and is case-sensitive; a null type yields false.
	 */
	public boolean isSecurityViolation() {
		return SECURITY_TYPE_VALUE.equals(type);
	}

	@Override
	public String toString() {
		// The id doubles as the string form, so log output shows the build, component and
		// vulnerability key.
		return id;
	}

}
