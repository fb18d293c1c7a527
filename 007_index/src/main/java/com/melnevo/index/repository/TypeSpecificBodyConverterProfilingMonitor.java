package com.melnevo.index.repository;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.rest.client.converter.IBodyConverterProfilingMonitor;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

/** {@link IProfilingMonitor} that delegates directly to a set of types. */
public class TypeSpecificBodyConverterProfilingMonitor implements IBodyConverterProfilingMonitor {

	/** The delegate to profile with. */
	private final IProfilingMonitor profilingMonitor;
	/** The types to profile. */
	private final Set<Type> typesToProfile;

	/**
	 * Creates a monitor that forwards start/stop-profile calls directly to the given {@link IProfilingMonitor} for the
	 * given types.
	 */
	public TypeSpecificBodyConverterProfilingMonitor(IProfilingMonitor profilingMonitor,
			Collection<Type> typesToProfile) {
		this.profilingMonitor = profilingMonitor;
		// The copy keeps later changes to the caller's collection from affecting which types are
		// profiled.
		this.typesToProfile = Set.copyOf(typesToProfile);
	}

	@Override
	public void startProfiling(Type type, String profilingSectionName) {
		// Calls for other types are dropped, so start and stop stay paired only for types in the
		// set.
		if (typesToProfile.contains(type)) {
			profilingMonitor.startProfiling(profilingSectionName);
		}
	}

	@Override
	public void stopProfiling(Type type, String profilingSectionName) {
		if (typesToProfile.contains(type)) {
			profilingMonitor.stopProfiling(profilingSectionName);
		}
	}

}
