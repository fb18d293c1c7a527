/*
 * Captures the operating system's manufacturer, family and version once, at construction, from an
 * OSHI OperatingSystem and exposes them as three display entries and a one-line description.
 * Passing Long.MAX_VALUE as the interval makes the base class treat it as not updated daily, so
 * isUpToDate always returns true and it stays visible without being re-inserted.
 */
package com.melnevo.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

import oshi.software.os.OperatingSystem;

/**
 * Displays general information about the operating system.
 */
@IndexValueClass
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1;

	private final String vendor;
	private final String name;
	private final String version;

	/** Constructor */
	public OperatingSystemInfoFragment(OperatingSystem os) {
		super(Long.MAX_VALUE);
		vendor = os.getManufacturer();
		name = os.getFamily();
		version = os.getVersionInfo().getVersion();
	}

	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	@Override
	public int getFragmentOrder() {
		// Order 3 places it after the health fragment's 0 and before fragments keeping the default
		// of 10.
		return 3;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("Vendor", vendor));
		result.add(new SystemInfoEntry("Name", name));
		result.add(new SystemInfoEntry("Version", version));
		return result;
	}

	/** Returns a description of the OS. */
	public String getDescription() {
		// Fields are joined with single spaces, so a null field shows as the text "null".
		return vendor + " " + name + " " + version;
	}

}
