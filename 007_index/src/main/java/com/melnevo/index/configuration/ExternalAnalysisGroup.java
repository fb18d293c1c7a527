/*
 * Holds a named group whose membership is decided by a regular expression over finding ids, read
 * from and written to JSON under the properties groupName and mapping. Identity rests on the group
 * name alone. contains compiles the mapping on first use and caches it, so a malformed mapping
 * throws PatternSyntaxException only at that call, not at construction.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.ServiceUtils;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Grouping key for an {@link ExternalFindingsDescription}.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisGroup implements Serializable {
	private static final long serialVersionUID = 1;

	private static final String GROUP_NAME_PROPERTY = "groupName";
	private static final String MAPPING_PROPERTY = "mapping";

	@JsonProperty(GROUP_NAME_PROPERTY)
	private final String groupName;

	@JsonProperty(MAPPING_PROPERTY)
	private final String mapping;

	/**
	 * Cache of the compiled mapping. It is transient, so it is null again after Java
	 * deserialization and is rebuilt on the next contains call.
	 */
	private transient @Nullable Pattern compiledMapping;

	@JsonCreator
	public ExternalAnalysisGroup(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
								 @JsonProperty(MAPPING_PROPERTY) String mapping) {
		this.groupName = groupName;
		this.mapping = mapping;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getMapping() {
		return mapping;
	}

	/**
	 * Returns <code>true</code> if the condition of this group is fulfilled for the given finding in this group.
	 */
	public boolean contains(String findingId) {
		if (compiledMapping == null) {
			compiledMapping = Pattern.compile(mapping);
		}
		// matches() requires the whole id to fit the pattern: with mapping "S1.*", the id "S100"
		// is in the group but "xS1" is not.
		return compiledMapping.matcher(findingId).matches();
	}

	@Override
	public int hashCode() {
		// hashCode and equals use only groupName, so two groups with the same name but different
		// mappings are equal and collapse to one entry in a set or map.
		return groupName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalAnalysisGroup)) {
			return false;
		}

		ExternalAnalysisGroup other = (ExternalAnalysisGroup) obj;
		return other.groupName.equals(groupName);
	}

	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getGroupName(), "Group name")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMapping(), "Mapping pattern")
				.ifPresent(errorMessageJoiner::add);
		// Both checks always run, so every problem is reported. With two failures the result is
		// the two messages joined as "first, second"; an empty Optional means both checks passed.
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}

}
