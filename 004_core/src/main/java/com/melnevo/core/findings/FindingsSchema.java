package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Can be used to abstract away differences in the names (categories and groups) and existence of particular finding
 * types (both via an independent mapping stored here). A schema consists of mapping entries that define a concrete
 * mapped category and group for a given finding type.
 */
@IndexValueClass
public class FindingsSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Mapping from finding type IDs to mapped entries. */
	private final Map<String, FindingsSchemaEntry> mappings = new HashMap<>();

	/**
	 * Returns the {@link FindingsSchemaEntry} for the given typeId.
	 */
	private FindingsSchemaEntry getMapping(String findingTypeId) {
		return mappings.get(findingTypeId);
	}

	/** Adds a mapped entry for the finding type of the given finding descriptor. */
	public void addMapping(String findingTypeId, FindingDescriptor findingDescriptor) {
		mappings.put(findingTypeId, new FindingsSchemaEntry(findingDescriptor));
	}

	/** Returns whether the given finding type is enabled. */
	public boolean isEnabled(String findingTypeId) {
		// Throws a NullPointerException for a type id with no mapping, unlike adaptFinding, which
		// returns null.
		return getMapping(findingTypeId).getFindingEnablement().isEnabled();
	}

	/**
	 * Adapts the category, group and assessment of the given finding based on the schema. Returns null if the finding
	 * type is not mapped or is switched off.
	 */
	public IndexFinding adaptFinding(IndexFinding finding) {
		// Types without an entry are treated as not present in the schema and are dropped by
		// returning null.
		FindingsSchemaEntry mapping = getMapping(finding.getTypeId());
		if (mapping == null) {
			return null;
		}

		ETrafficLightColor color = finding.getAssessment();
		// RED and YELLOW override the finding's own assessment, AUTO keeps it, OFF and UNDECIDED
		// drop the finding.
		switch (mapping.getFindingEnablement()) {
		case RED:
			color = ETrafficLightColor.RED;
			break;
		case YELLOW:
			color = ETrafficLightColor.YELLOW;
			break;
		case AUTO:
			break;
		case OFF:
		case UNDECIDED:
			return null;
		default:
			CCSMAssert.fail("Unknown finding enablement: " + mapping.getFindingEnablement());
		}

		// A copy is returned so the input finding keeps its original category, group and
		// assessment.
		IndexFinding result = new IndexFinding(finding);
		result.setCategoryName(mapping.getCategory());
		result.setGroupName(mapping.getGroup());
		result.setAssessment(color);

		return result;
	}

	/**
	 * Returns the ids of all enabled finding types.
	 */
	public List<String> getEnabledFindingTypeIds() {
		List<String> enabledFindingTypes = new ArrayList<>();
		for (Entry<String, FindingsSchemaEntry> entry : mappings.entrySet()) {
			if (entry.getValue().getFindingEnablement().isEnabled()) {
				enabledFindingTypes.add(entry.getKey());
			}
		}
		return enabledFindingTypes;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		mappings.forEach((key, value) -> builder.append(key).append(" -> ").append(value).append("\n"));
		return builder.toString();
	}

}
