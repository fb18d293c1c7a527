/*
 * Builds the SAP connection table for the system info view: a header row followed by one row per
 * connection state, each row ending in a full sync cell. buildFullSyncCell chooses one of the four
 * EFullSyncState values from the connection's export mode and timing. It pairs that state with the
 * timestamp that fits it.
 */
package com.melnevo.index.system_info;

import com.melnevo.index.repository.sap.abapsystem.SapConnectionState;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapSynchronizeTriggerBase;
import com.melnevo.index.system_info.SystemInfoEntry.SystemInfoEntryValue.FullSyncStateValue;
import com.melnevo.index.system_info.SystemInfoEntry.SystemInfoEntryValue.StringValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * System Info Fragment which lists the states of the SAP system connections.
 */
@IndexValueClass
public class SapConnectionStateInfoFragment extends SystemInfoFragmentBase {
	private static final long serialVersionUID = 1L;

	private final List<SapConnectionState> connectionStates;

	/**
	 * Constructor
	 *
	 * @param sapConnectionStates list of states of each connection.
	 */
	public SapConnectionStateInfoFragment(List<SapConnectionState> sapConnectionStates) {
		super(Long.MAX_VALUE);
		this.connectionStates = sapConnectionStates;
	}

	@Override
	public String getFragmentCaption() {
		return "SAP System Connections (" + connectionStates.size() + ")";
	}

	@Override
	public int getFragmentOrder() {
		return 4;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();

		// The header row holds the column captions; each row below supplies its values in the same
		// order, keyed by the connection config ID.
		result.add(SystemInfoEntry.ofList("ID",
				List.of(new StringValue("Connector"), new StringValue("ABAP Version"), new StringValue("Fetch Active"),
						new StringValue("SNC Active"), new StringValue("Full Sync"))));
		for (SapConnectionState connectionState : connectionStates) {
			result.add(SystemInfoEntry.ofList(connectionState.sapConnectionConfigId(),
					List.of(new StringValue(connectionState.melnevoExporterVersion()),
							new StringValue(connectionState.abapVersion()),
							new StringValue(Boolean.toString(connectionState.connectionEnabled())),
							new StringValue(Boolean.toString(connectionState.sncEnabled())),
							buildFullSyncCell(connectionState))));
		}

		return result;
	}

	private static FullSyncStateValue buildFullSyncCell(SapConnectionState connectionState) {
		// Stays null when no full sync has completed, so inactive cells may carry no timestamp.
		Long lastCompletionTimestamp = null;
		if (connectionState.lastFullSyncCompletionTime() != null) {
			lastCompletionTimestamp = connectionState.lastFullSyncCompletionTime().toEpochMilli();
		}

		// Connections without async export use synchronized mode. A running export found for this
		// config ID yields ACTIVE_SYNCHRONIZED with its start time; otherwise the cell is
		// INACTIVE_SYNCHRONIZED with the last completion time.
		if (!connectionState.asyncExportEnabled()) {
			Instant syncStartTime =
					AbapSynchronizeTriggerBase.getRunningSyncExportStartTime(connectionState.sapConnectionConfigId());
			if (syncStartTime != null) {
				return new FullSyncStateValue(syncStartTime.toEpochMilli(), EFullSyncState.ACTIVE_SYNCHRONIZED);
			} else {
				return new FullSyncStateValue(lastCompletionTimestamp, EFullSyncState.INACTIVE_SYNCHRONIZED);
			}
		} else if (connectionState.asyncExportScheduleTime() == null) {
			return new FullSyncStateValue(lastCompletionTimestamp, EFullSyncState.INACTIVE_BACKGROUND);
		} else {
			return new FullSyncStateValue(connectionState.asyncExportScheduleTime().toEpochMilli(),
					EFullSyncState.ACTIVE_BACKGROUND);
		}
	}
}
