package com.melnevo.core.analysis.configuration.model.option.merge_request_badge;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Interface for the badge entries. */
@IndexValueClass
public interface IBadgeConfigurationEntry {
}
