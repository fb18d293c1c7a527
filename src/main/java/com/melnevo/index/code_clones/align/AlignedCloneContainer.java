package com.melnevo.index.code_clones.align;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * An {@link IAlignedCloneContainer} for clones detected without regard to components: equal clones belong to the same
 * aligned clone class.
 */
public class AlignedCloneContainer implements IAlignedCloneContainer {

	/** The aligned clone classes by their clones. */
	private final Map<Clone, CloneClass> alignedCloneClasses = new LinkedHashMap<>();

	@Override
	public CloneClass getCloneClass(Clone clone) {
		return alignedCloneClasses.get(clone);
	}

	@Override
	public void putCloneClass(Clone clone, CloneClass cloneClass) {
		alignedCloneClasses.put(clone, cloneClass);
	}

	@Override
	public Collection<CloneClass> getAllCloneClasses() {
		return new LinkedHashSet<>(alignedCloneClasses.values());
	}

	@Override
	public Clone createCompatibleNewClone(Clone originClone, TextRegionLocation location, int startUnitIndexInElement,
			int lengthInUnits) {
		return new Clone(null, location, null, startUnitIndexInElement, lengthInUnits);
	}
}
