/*
 * Reads the check mapping table once in the constructor and answers rule-id lookups from it.
 * Subclasses supply the resource and the category name, and they may override the lookups.
 */
package com.melnevo.index.configuration.tools.message;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.Collection;
import java.util.Map;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Base class for message managers that use certain check mappings read from a TSV file.
 */
public abstract class TsvMessageManagerBase implements IMessageManager {
	protected final Map<String, CheckMapping> checkMappings;

	protected TsvMessageManagerBase(Resource mappingsFile) {
		this.checkMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile, true, true);
	}

	@Override
	public abstract String getFindingCategoryName();

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// An id that is not a key makes get return null and the field access throw
		// NullPointerException, so check hasRule first.
		return checkMappings.get(ruleId).group;
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		return checkMappings.get(ruleId).getReadableCheckName();
	}

	@Override
	public boolean hasRule(String ruleId) {
		return checkMappings.containsKey(ruleId);
	}

	public Collection<CheckMapping> getRules() {
		return checkMappings.values();
	}

	public Map<String, CheckMapping> getCheckMappings() {
		// Returns the same map that the lookups read, not a copy.
		return checkMappings;
	}
}
