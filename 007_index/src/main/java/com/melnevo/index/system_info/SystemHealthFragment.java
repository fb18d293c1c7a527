/*
 * Runs every ESystemHealthCheck once against the index layer when constructed and stores the
 * results as ready-made entries. Later calls to convertToKeyValuePairs return that fixed snapshot
 * without rechecking. Order 0 puts it first among fragments sorted by order.
 */
package com.melnevo.index.system_info;

import com.melnevo.core.index.IndexLayer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class SystemHealthFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1;

	private final List<SystemInfoEntry> systemInfoEntries = new ArrayList<>();

	/**
	 * If any check throws, construction fails and no fragment with partial results is created.
	 */
	public SystemHealthFragment(long updateIntervalMillis, IndexLayer indexLayer) throws StorageException {
		super(updateIntervalMillis);

		for (ESystemHealthCheck systemHealthCheck : ESystemHealthCheck.values()) {
			Pair<EHealthCheckStatus, String> status = systemHealthCheck.performCheck(indexLayer);
			systemInfoEntries.add(createSystemInfoEntry(systemHealthCheck, status));
		}
	}

	private static SystemInfoEntry createSystemInfoEntry(ESystemHealthCheck systemHealthCheck,
														 Pair<EHealthCheckStatus, String> status) {
		// Status name followed by the message in parentheses, e.g. status "OK" with message "disk
		// 40% full" gives "OK (disk 40% full)".
		return new SystemInfoEntry(systemHealthCheck.getReadableName(),
				status.getFirst().getReadableName() + " (" + status.getSecond() + ")");
	}

	@Override
	public String getFragmentCaption() {
		return "System Health";
	}

	@Override
	public int getFragmentOrder() {
		return 0;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Returns the internal list itself, so a caller that modifies it changes this fragment's
		// entries.
		return systemInfoEntries;
	}
}
