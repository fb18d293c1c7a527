/*
 * Serializable value stored per path by the file reference index; it keeps the given list instance
 * without copying it and returns that same instance.
 */
package com.melnevo.index.simulink.subsystems;

import eu.galriro.check.simulink.simulink.phases.SimulinkFileReference;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class SimulinkFileReferenceInfo implements Serializable {

	private final List<SimulinkFileReference> fileReferences;

	/* package */ SimulinkFileReferenceInfo(List<SimulinkFileReference> fileReferences) {
		this.fileReferences = fileReferences;
	}

	public List<SimulinkFileReference> getFileReferences() {
		return fileReferences;
	}
}
