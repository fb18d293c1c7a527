package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.engine.index.shared.CodeScopeName;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;

import java.util.Map;

/**
 * Defines how the value of an external tool check option is read and written.
 * The values are stored in one {@code Map<String,Object>}, keyed by the fully
 * qualified ID of the option.
 */
public class ExternalToolCheckOptionDescriptor implements IConfigOptionDescriptorBehaviour {

	private final EToolCheckOptionType type;
	private final Map<String, Object> valueByOptionsId;
	private final String fullQualifiedID;

	/** Constructor. */
	public ExternalToolCheckOptionDescriptor(Map<String, Object> valueByOptionsId, String fullQualifiedID,
			EToolCheckOptionType type) {
		this.valueByOptionsId = valueByOptionsId;
		this.fullQualifiedID = fullQualifiedID;
		this.type = type;
	}

	/** {@inheritDoc} */
	@Override
	public Object retrieveValue(CodeScopeName codeScopeName) {
		// The code scope is ignored, so all scopes share one value per fully qualified ID.
		return valueByOptionsId.get(fullQualifiedID);
	}

	/** {@inheritDoc} */
	@Override
	public void storeValue(Object value, CodeScopeName codeScopeName) {
		// Writes directly into the shared map passed in at construction, so the stored value is
		// visible to every holder of that map.
		valueByOptionsId.put(fullQualifiedID, value);
	}

	/** {@inheritDoc} */
	@Override
	public String getTypeName() {
		return type.getTypeName();
	}
}
