/*
 * Keeps, per uniform path, the Simulink file references extracted from a model, stored through a
 * value index of serializable wrapper objects. addOrUpdateModel first clears the path's entry and
 * only then writes the newly extracted references, so a null model leaves the path with no entry.
 * Reads return an empty list for unknown paths, and getAllFileReferences concatenates every stored
 * list.
 */
package com.melnevo.index.simulink.subsystems;

import eu.galriro.check.simulink.simulink.phases.SimulinkFileReference;
import eu.galriro.check.simulink.simulink.utils.SimulinkPhaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkModel;

@Index(name = SimulinkFileReferenceIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SimulinkFileReferenceIndex implements IProjectIndex {

	// Referenced by the @Index annotation, so the index registers under this name.
	public static final String INDEX_NAME = "simulink-file-reference";

	public SimulinkFileReferenceIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	// Maps a uniform path to the wrapper holding that model's reference list.
	private final ValueIndex<SimulinkFileReferenceInfo> delegate;

	public List<SimulinkFileReference> getFileReferences(String uniformPath) throws StorageException {
		SimulinkFileReferenceInfo fileReferenceInfo = delegate.getValue(uniformPath);
		// A path that was never stored, or was removed, yields an empty list rather than null.
		if (fileReferenceInfo == null) {
			return Collections.emptyList();
		}
		return fileReferenceInfo.getFileReferences();
	}

	/** Returns a flattened list with all {@link SimulinkFileReference}s that are stored in this index. */
	public List<SimulinkFileReference> getAllFileReferences() throws StorageException {
		List<SimulinkFileReference> simulinkFileReferences = new ArrayList<>();
		// Keys are dropped and only the stored values are flattened; references are not
		// deduplicated across paths.
		for (SimulinkFileReferenceInfo fileReferenceInfo : delegate.getAllEntries().extractSecondList()) {
			simulinkFileReferences.addAll(fileReferenceInfo.getFileReferences());
		}
		return simulinkFileReferences;
	}

	public void removeFileReferences(List<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Stores the file references of the given model, or only deletes the
	 * existing ones if {@code model} is null.
	 */
	public void addOrUpdateModel(String uniformPath, @Nullable SimulinkModel model) throws StorageException {
		// Clearing first means a null model, or a model without references, leaves no stale entry
		// behind.
		removeFileReferences(List.of(uniformPath));
		if (model == null) {
			return;
		}
		List<SimulinkFileReference> references = SimulinkPhaseUtils.extractReferencesForModel(model);

		// The wrapper is stored even when the extracted list is empty.
		delegate.setValue(uniformPath, new SimulinkFileReferenceInfo(references));
	}
}
