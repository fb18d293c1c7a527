/*
 * Holds the five Security Code Scan check IDs to delete, as an unmodifiable set.
 */
package com.melnevo.index.migration;

import java.util.HashSet;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Removes SecurityCodeScan checks that don't exist anymore.
 */
public class MigrationVersion163RemoveDeletedSecurityCodeScanChecks {

	/**
	 * All five IDs also appear in the version 160 group map, where each is assigned "Potential
	 * Injection".
	 */
	public static final UnmodifiableSet<String> SECURITY_CODE_SCAN_CHECKS_TO_DELETE =
			CollectionUtils.asUnmodifiable(new HashSet<>() {{
				add("SCS0014");
				add("SCS0020");
				add("SCS0025");
				add("SCS0035");
				add("SCS0036");
			}});

}
