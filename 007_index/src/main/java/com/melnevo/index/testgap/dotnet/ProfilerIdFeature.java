package com.melnevo.index.testgap.dotnet;

import com.melnevo.index.testgap.UniqueSingleKeyFeatureBase;
import com.melnevo.index.testgap.dotnet.traces.DotNetTraceUtils;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Profiler id &lt;-&gt; feature mapping for .Net
 */
public class ProfilerIdFeature extends UniqueSingleKeyFeatureBase {

	/** The constructor. */
	public ProfilerIdFeature(String assemblyName, String methodToken) {
		super(DotNetTraceUtils.createMethodKey(assemblyName, methodToken));
	}

	/** The name of the assembly this profiler id feature is from. */
	public String getAssemblyName() {
		// Assumes the key contains ':' separators as built by createMethodKey; the assembly is the
		// first part and the token the last.
		return StringUtils.getFirstParts(methodKey, 1, ':');
	}

	/** Returns the method token. */
	public String getMethodToken() {
		return StringUtils.getLastPart(methodKey, ':');
	}
}
