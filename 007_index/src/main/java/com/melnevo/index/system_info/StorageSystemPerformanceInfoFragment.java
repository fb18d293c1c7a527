/*
 * Turns a list of OperationMonitor rate snapshots, supplied at construction and stored as given,
 * into three entries per rate: operations per second, keys per second and average operation time.
 * Entries follow the list's order and are labelled with each rate's name as a prefix.
 */
package com.melnevo.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class StorageSystemPerformanceInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1;

	/** Default update interval in milliseconds */
	public static final long UPDATE_INTERVAL_MILLIS = 5000;

	private final List<OperationMonitor.OperationRates> rates;

	public StorageSystemPerformanceInfoFragment(List<OperationMonitor.OperationRates> rates) {
		// With a five-second interval the base class treats the fragment as outdated ten seconds
		// after creation, so it must be re-inserted at least that often to stay visible.
		super(UPDATE_INTERVAL_MILLIS);
		this.rates = rates;
	}

	@Override
	public String getFragmentCaption() {
		return "Storage System Performance";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		ArrayList<SystemInfoEntry> result = new ArrayList<>();
		for (OperationMonitor.OperationRates rate : rates) {
			result.add(new SystemInfoEntry(rate.getName() + " operations per second",
					rate.getOperationsPerSecond()));
			result.add(new SystemInfoEntry(rate.getName() + " keys per second", rate.getKeysPerSecond()));
			// The average arrives in seconds and is scaled to milliseconds, e.g. 0.0025 becomes
			// 2.5.
			result.add(new SystemInfoEntry(rate.getName() + " average operation time (ms)",
					rate.getAverageOperationSeconds() * 1000));
		}
		return result;
	}
}
