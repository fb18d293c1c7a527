/*
 * Describes one type of finding imported from an external system: a type id, an optional display
 * name, a description and an enablement, mapped to JSON under the same property names. Identity
 * rests on the type id. The name falls back to the type id whenever it is unset or empty, and
 * getName, validateIdentifiers and the three-argument constructor all rely on that fallback.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.ServiceUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Description for findings from external import systems like SonarQube.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalFindingsDescription implements Serializable {

	private static final long serialVersionUID = 1;

	private static final String NAME_PROPERTY = "name";

	private static final String TYPE_ID_PROPERTY = "typeId";

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String ENABLEMENT_PROPERTY = "enablement";

	@JsonProperty(NAME_PROPERTY)
	private @Nullable String name;

	@JsonProperty(TYPE_ID_PROPERTY)
	private final String typeId;

	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	@JsonProperty(ENABLEMENT_PROPERTY)
	private final EFindingEnablement enablement;

	@JsonCreator
	public ExternalFindingsDescription(@JsonProperty(TYPE_ID_PROPERTY) String typeId,
									   @JsonProperty(NAME_PROPERTY) String name,
									   @JsonProperty(DESCRIPTION_PROPERTY) String description,
									   @JsonProperty(ENABLEMENT_PROPERTY) EFindingEnablement enablement) {
		this.typeId = typeId;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	public ExternalFindingsDescription(String typeId, String description, EFindingEnablement enablement) {
		// Passes typeId as the name as well, so getName returns the type id even before any
		// setName call.
		this(typeId, typeId, description, enablement);
	}

	public String getDescription() {
		return description;
	}

	public String getTypeId() {
		return typeId;
	}

	public EFindingEnablement getEnablement() {
		return enablement;
	}

	@Override
	public String toString() {
		// The name is left out, so two descriptions that differ only in name print the same.
		return "ExternalFindingDescription[" + typeId + ", " + enablement + ", '" + description + "']";
	}

	@Override
	public int hashCode() {
		// hashCode and equals both use only typeId, so renaming through setName does not change a
		// description's identity in a set or map.
		return typeId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalFindingsDescription)) {
			return false;
		}

		ExternalFindingsDescription other = (ExternalFindingsDescription) obj;
		return other.typeId.equals(typeId);
	}

	public String getName() {
		// Example: with name null or "" and typeId "java:S100", the result is "java:S100"; with
		// name "Naming", the result is "Naming".
		if (!StringUtils.isEmpty(name)) {
			return name;
		}
		return typeId;
	}

	public void setName(@Nullable String name) {
		this.name = name;
	}

	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getTypeId(), "Type id").ifPresent(errorMessageJoiner::add);
		// Validates getName rather than the raw field, so an unset name is checked as the type id.
		// Messages are joined with ", ", and an empty Optional means both checks passed.
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name").ifPresent(errorMessageJoiner::add);
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}
}
