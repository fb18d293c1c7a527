/*
 * Carries frequency counts of ABAP versions and connector versions, taken from counter sets and
 * stored as maps so that Jackson writes them under fixed JSON keys.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;

public class SapVersionCounts {

	@JsonProperty("abapVersions")
	private final Map<String, Integer> abapVersions;

	@JsonProperty("connectorVersions")
	private final Map<String, Integer> connectorVersions;

	/**
	 * Neither argument may be null, since toMap is called on each.
	 */
	public SapVersionCounts(CounterSet<String> abapVersions, CounterSet<String> connectorVersions) {
		this.abapVersions = abapVersions.toMap();
		this.connectorVersions = connectorVersions.toMap();
	}
}
