/*
 * Builds a system-info table of SAP connection states: a header row that names the columns, then
 * one row per state, keyed by its config ID, whose four values are rendered as a single bracketed
 * string.
 */
package com.melnevo.index.system_info;

import com.melnevo.index.repository.sap.abapsystem.SapConnectionState;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Displays the state of connections to SAP systems. */
@IndexValueClass
public class SapConnectionStateInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private final List<SapConnectionState> connectionStates;

	public SapConnectionStateInfoFragment(List<SapConnectionState> sapConnectionStates) {
		super(Long.MAX_VALUE);
		this.connectionStates = sapConnectionStates;
	}

	@Override
	public String getFragmentCaption() {
		return "SAP System Connections";
	}

	@Override
	public int getFragmentOrder() {
		return 4;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();

		// The header uses the same List.toString format as the data rows, giving "[Connector, ABAP
		// Version, Fetch Active, SNC Active]".
		result.add(new SystemInfoEntry("ID", List.of("Connector", "ABAP Version", "Fetch Active", "SNC Active").toString()));

		for (SapConnectionState state : connectionStates) {
			// List.of throws NullPointerException if either version is null; the two flags render
			// as, for example, "[…, …, true, false]".
			result.add(new SystemInfoEntry(state.sapConnectionConfigId(),
						List.of(state.melnevoExporterVersion(), state.abapVersion(),
								Boolean.toString(state.connectionEnabled()), Boolean.toString(state.sncEnabled())).toString()));
		}

		return result;
	}
}
