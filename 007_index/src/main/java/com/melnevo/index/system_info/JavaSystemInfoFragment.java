/*
 * Captures a one-time snapshot of the running JVM when it is constructed: vendor, name and
 * version, system properties, VM arguments with password values masked, and heap sizes in MiB. It
 * also records the SAP JCo version when that library is loaded. convertToKeyValuePairs turns the
 * snapshot into display entries, and the memory getters feed the MEMORY_SETTINGS health check.
 */
package com.melnevo.index.system_info;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** {@link SystemInfoFragmentBase} for fetching information about the Java VM the server runs on. */
@IndexValueClass
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	/**
	 * The fragment is serializable and is stored as an index value, so this version id guards the
	 * stored form.
	 */
	private static final long serialVersionUID = 1L;

	private static final String PASSWORD_VM_ARGUMENT_INDICATOR = "Password=";

	private final String description;
	private final String version;
	private final String javaHome;
	private final String workingDirectory;
	private final String vmArguments;
	private final String userName;
	private final String defaultCharset;
	private final long maxMemory;
	private final long usedMemory;
	private final long totalMemory;
	private final double usedMemoryPercent;
	private final String sapJcoVersion;

	/** Constructor which fills members from JRE System properties. */
	public JavaSystemInfoFragment() {
		super(Long.MAX_VALUE);

		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		// Built from the runtime MX bean and also used by getJvmNameAndVersion and toJavaInfo.
		description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();

		version = System.getProperty("java.version");
		javaHome = System.getProperty("java.home");
		vmArguments = getSanitizedVmArguments();
		userName = System.getProperty("user.name");
		workingDirectory = System.getProperty("user.dir");
		defaultCharset = Charset.defaultCharset().name();

		Runtime runtime = Runtime.getRuntime();

		// Memory values are kept in MiB. Used memory is the allocated heap minus its free part.
		maxMemory = byteToMegabyte(runtime.maxMemory());
		usedMemory = byteToMegabyte(runtime.totalMemory() - runtime.freeMemory());
		// The percentage is computed from the MiB values after usedMemory is set. 100.0 forces
		// floating-point division, so 512 of 2048 MiB gives 25.0.
		usedMemoryPercent = 100.0 * usedMemory / maxMemory;
		totalMemory = byteToMegabyte(runtime.totalMemory());

		// The JCo version is read only when the library is loaded. Otherwise the text "not loaded"
		// is stored.
		if (JcoReflectionUtils.isJCoLibraryLoaded()) {
			sapJcoVersion = JcoUtils.getJcoVersion();
		} else {
			sapJcoVersion = "not loaded";
		}
	}

	/**
	 * Returns the VM arguments as a string, where secrets (passwords) are sanitized if passed as arguments.
	 */
	private static String getSanitizedVmArguments() {
		// Masks each input argument on its own and then joins them with single spaces.
		return StringUtils.concat(
				CollectionUtils.map(
						ManagementFactory.getRuntimeMXBean().getInputArguments(),
						JavaSystemInfoFragment::sanitizeVmArgument),
				" ");
	}

	private static String sanitizeVmArgument(String vmArgument) {
		// Everything after the first "Password=" is replaced, so "-Ddb.Password=secret" becomes
		// "-Ddb.Password=*****". Arguments without the marker stay unchanged.
		int passwordIndex = vmArgument.indexOf(PASSWORD_VM_ARGUMENT_INDICATOR);
		if (passwordIndex != -1) {
			return vmArgument.substring(0, passwordIndex + PASSWORD_VM_ARGUMENT_INDICATOR.length()) + "*****";
		}
		return vmArgument;
	}

	/** Returns the max memory in megabyte. */
	public long getMaxMemory() {
		return maxMemory;
	}

	/** Returns the currently used memory in megabyte. */
	public long getUsedMemory() {
		return usedMemory;
	}

	/** Returns the currently total memory in megabyte. */
	public long getTotalMemory() {
		return totalMemory;
	}

	/** Transforms a value given in bytes to megabyte. */
	private static long byteToMegabyte(long bytes) {
		return ByteUnit.BYTES.toMebiBytes(bytes);
	}

	/** Returns the JVM version, name and installation directory as text. */
	public String toJavaInfo() {
		return "JVM Version: " + version + "\n" + "JVM name: " + description + "\n"
				+ "Installation directory: " + javaHome + "\n";
	}

	@Override
	public String getFragmentCaption() {
		return "Java VM";
	}

	@Override
	public int getFragmentOrder() {
		// Its position among the system info fragments when they are ordered for display.
		return 1;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("JVM version", version));
		result.add(new SystemInfoEntry("JVM name", description));
		result.add(new SystemInfoEntry("Installation directory", javaHome));
		result.add(new SystemInfoEntry("JVM arguments", vmArguments));
		result.add(new SystemInfoEntry("User name", userName));
		result.add(new SystemInfoEntry("JVM working directory", workingDirectory));
		result.add(new SystemInfoEntry("SAP JCo version", sapJcoVersion));
		result.add(new SystemInfoEntry("Default charset", defaultCharset));
		// The stored MiB values are passed with the MEBIBYTES unit so that convertToGB can render
		// them in gigabytes.
		result.add(new SystemInfoEntry("Maximum memory", SystemLoadFragment.convertToGB(maxMemory, ByteUnit.MEBIBYTES)));
		result.add(new SystemInfoEntry("Total memory", SystemLoadFragment.convertToGB(totalMemory, ByteUnit.MEBIBYTES)));
		// The used memory entry shows GB together with the formatted percentage and also passes
		// the raw percentage as a separate value.
		result.add(new SystemInfoEntry("Used memory",
				SystemLoadFragment.convertToGB(usedMemory, ByteUnit.MEBIBYTES) + " ("
						+ SystemInfoEntry.FORMAT.format(usedMemoryPercent) + " %)",
				usedMemoryPercent));
		return result;
	}

	/**
	 * Returns the JVM description (vendor, VM name and VM version) followed by the Java version.
	 */
	public String getJvmNameAndVersion() {
		return description + " " + version;
	}

}
