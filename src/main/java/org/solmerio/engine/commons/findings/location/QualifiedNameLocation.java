package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * The location of a finding that is identified by a qualified name within an element, e.g. a block
 * in a model.
 */
public class QualifiedNameLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #qualifiedName}. */
	private static final String QUALIFIED_NAME_PROPERTY = "qualifiedName";

	/** The name of the JSON property holding {@link #abbreviated}. */
	private static final String ABBREVIATED_PROPERTY = "abbreviated";

	/** The name of the JSON property holding {@link #signalNames}. */
	private static final String SIGNAL_NAMES_PROPERTY = "signalNames";

	/** The qualified name of the located item. */
	@JsonProperty(QUALIFIED_NAME_PROPERTY)
	private final String qualifiedName;

	/** Whether {@link #qualifiedName} is an abbreviated form of the full name (e.g. only an id). */
	@JsonProperty(ABBREVIATED_PROPERTY)
	private final boolean abbreviated;

	/** The names of the signals at the located item. */
	@JsonProperty(SIGNAL_NAMES_PROPERTY)
	private final List<String> signalNames;

	/** Constructor for a location with a full qualified name and no signals. */
	public QualifiedNameLocation(String qualifiedName, String uniformPath) {
		this(qualifiedName, uniformPath, false);
	}

	/** Constructor for a location without signals. */
	public QualifiedNameLocation(String qualifiedName, String uniformPath, boolean abbreviated) {
		this(qualifiedName, uniformPath, abbreviated, List.of());
	}

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty(QUALIFIED_NAME_PROPERTY) String qualifiedName,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(ABBREVIATED_PROPERTY) boolean abbreviated,
			@JsonProperty(SIGNAL_NAMES_PROPERTY) List<String> signalNames) {
		super(uniformPath);
		this.qualifiedName = qualifiedName;
		this.abbreviated = abbreviated;
		this.signalNames = Objects.requireNonNullElse(signalNames, List.of());
	}

	/** Returns the qualified name of the located item. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** Returns whether the qualified name is an abbreviated form of the full name. */
	public boolean isAbbreviated() {
		return abbreviated;
	}

	/** Returns the names of the signals at the located item. */
	public List<String> getSignalNames() {
		return signalNames;
	}

	/** Returns the uniform path followed by the qualified name, e.g. <code>model.mdl:Sub/Block</code>. */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + qualifiedName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		QualifiedNameLocation location = (QualifiedNameLocation) other;
		return abbreviated == location.abbreviated && qualifiedName.equals(location.qualifiedName)
				&& signalNames.equals(location.signalNames);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), qualifiedName, abbreviated, signalNames);
	}
}
