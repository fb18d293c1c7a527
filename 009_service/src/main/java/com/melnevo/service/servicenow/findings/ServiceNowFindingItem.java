package com.melnevo.service.servicenow.findings;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.jspecify.annotations.Nullable;

/** An internal model representing a finding in the ServiceNow context. */
public record ServiceNowFindingItem(TrackedFinding finding, @Nullable FindingBlacklistInfo blacklistInfo,
									List<String> discoveredOnBranches) {
}
