package com.melnevo.index.resource.preprocessor;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stores computed path-dependent profile defines for single translation units, keyed by uniform path.
 */
@Index(name = CppPathDependentProfileDefinesIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED}, valueClasses = {MacroDefinition.class})
public class CppPathDependentProfileDefinesIndex implements IProjectIndex {

    // Name under which the @Index annotation registers this index.
    public static final String INDEX_NAME = "cpp-path-dependent-profile-defines";

    /**
     * The delegate. Value is an {@link ArrayList} of {@link MacroDefinition}.
     */
    private final ValueIndex<ArrayList<MacroDefinition>> delegate;

    /**
     * Create index.
     */
    public CppPathDependentProfileDefinesIndex(IStore store) {
        // Values are serialized as whole lists; COMPRESSED and BRANCHED in the @Index options
        // apply to this store.
        delegate = ValueIndex.forSerializable(store);
    }

    /**
     * Returns the stored path-dependent profile-defines override for a translation unit, or <code>null</code> if
     * none exists.
     */
    public @Nullable List<MacroDefinition> getDefines(@NonNull String uniformPath) throws StorageException {
        // Null is the only sign that no override was stored; an empty list is a valid stored
        // override with no defines.
        return delegate.getValue(uniformPath);
    }

    /**
     * Stores a path-dependent profile-defines override for a translation unit.
     * The value is copied into an {@link ArrayList}.
     */
    public void setDefines(@NonNull String uniformPath, @NonNull List<MacroDefinition> defines)
            throws StorageException {
        // Copying into an ArrayList matches the declared value type of the delegate, so any List
        // implementation the caller passes can be stored.
        delegate.setValue(uniformPath, new ArrayList<>(defines));
    }

    /**
     * Removes the override for each of the given uniform paths.
     */
    public void removeDefines(@NonNull Collection<String> uniformPaths) throws StorageException {
        // Paths with no stored override may be passed; onDeletedElements and the
        // non-path-dependent case both remove without checking first.
        delegate.removeValues(uniformPaths);
    }
}
