package com.melnevo.core.ai.applef7e;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.options.AiHttpHeader;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A dynamic HTTP header: The value to send in HTTP header {@code name} for an AI request is resolved via
 * {@code projectProperty}, the value of the same-named project property of the project the request runs for. That
 * value selects an external account through {@code mappings}; the password of that account is the value sent for this
 * header.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public record AppleF7eAccountHeader(@JsonProperty String name, @JsonProperty String projectProperty,
									@JsonProperty List<AppleF7eAccountMapping> mappings)
		implements Serializable {

	private static final long serialVersionUID = 1L;

	public AppleF7eAccountHeader {
		// Trimming here means the stored name is always what validate checks and what the resolver
		// sends, so surrounding whitespace never reaches the header.
		name = StringUtils.emptyIfNull(name).trim();
		projectProperty = StringUtils.emptyIfNull(projectProperty).trim();
		// List.copyOf makes the record immutable and rejects null elements; a null list becomes an
		// empty one, which validate then reports.
		mappings = List.copyOf(CollectionUtils.emptyIfNull(mappings));
	}

	/**
	 * Checks whether this definition is self-consistent: a sendable name, a project property to read, at least one
	 * mapping and well-formed mappings. Whether the referenced external accounts exist is checked at request time, as
	 * accounts are managed separately.
	 *
	 * @return a description of the first problem found or <code>null</code> if valid
	 */
	@Nullable
	public String validate() {
		String nameProblem = AiHttpHeader.validateName(name);
		if (nameProblem != null) {
			return nameProblem;
		}
		if (projectProperty.isEmpty()) {
			return "Header '" + name + "' names no project property.";
		}
		// An empty list is rejected up front because findExternalAccount could never return an
		// account.
		if (mappings.isEmpty()) {
			return "Header '" + name + "' has no mapping to an external account, so it would always fail.";
		}
		for (AppleF7eAccountMapping mapping : mappings) {
			String mappingProblem = mapping.validate();
			if (mappingProblem != null) {
				return "Header '" + name + "': " + mappingProblem;
			}
		}
		return null;
	}

	/**
	 * @return the external account selected for the given property value or an empty optional, if no mapping matches
	 */
	public Optional<String> findExternalAccount(String propertyValue) {
		// Mappings are tried in list order and the first match wins, so a broad regular expression
		// placed early shadows later, more specific entries.
		return mappings.stream().filter(mapping -> mapping.matches(propertyValue)).findFirst()
				.map(AppleF7eAccountMapping::getExternalAccount);
	}

}
