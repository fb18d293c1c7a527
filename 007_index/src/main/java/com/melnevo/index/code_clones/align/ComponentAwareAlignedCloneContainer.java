/*
 * Stores clone classes in a two-level map keyed first by a clone's component and then by the
 * clone, so equal clones in different components keep separate classes. Newly created clones take
 * their origin's component, so they land in the same bucket when stored.
 */
package com.melnevo.index.code_clones.align;

import com.google.common.base.Preconditions;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

import java.util.Collection;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.jspecify.annotations.NonNull;

/**
 * An implementation of the {@link IAlignedCloneContainer} which keeps {@link CloneClass}s separate based on the
 * component of the individual {@link Clone}s.
 */
public class ComponentAwareAlignedCloneContainer implements IAlignedCloneContainer {

    /**
     * The outer key is the component string and the inner key is the clone itself.
     */
    private final TwoDimHashMap<String, Clone, CloneClass> alignedCloneClasses;

    public ComponentAwareAlignedCloneContainer() {
        this.alignedCloneClasses = new TwoDimHashMap<>();
    }

    @Override
    public CloneClass getCloneClass(@NonNull Clone clone) {
        // A clone without a component cannot be keyed, so a null component throws
        // NullPointerException here instead of reaching the map.
        Preconditions.checkNotNull(clone.getComponent());
        return alignedCloneClasses.getValue(clone.getComponent(), clone);
    }

    @Override
    public void putCloneClass(@NonNull Clone clone, CloneClass cloneClass) {
        Preconditions.checkNotNull(clone.getComponent());
        alignedCloneClasses.putValue(clone.getComponent(), clone, cloneClass);
    }

    @Override
    public Collection<CloneClass> getAllCloneClasses() {
        return alignedCloneClasses.getValues();
    }

    @Override
    public Clone createCompatibleNewClone(@NonNull Clone originClone, @NonNull TextRegionLocation location,
                                          int startUnitIndexInElement, int lengthInUnits) {
        Preconditions.checkNotNull(originClone.getComponent());
        // Only the component is taken from the origin clone, so putCloneClass files the new clone
        // in the origin's component bucket. The first constructor argument is left null.
        return new Clone(null, location, originClone.getComponent(), startUnitIndexInElement, lengthInUnits);
    }

}
