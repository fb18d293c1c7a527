package eu.galriro.check.simulink.simulink.phases;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An item referenced by a Simulink model.
 */
@IndexValueClass
public final class ReferencedItem implements Serializable {
    /**
     * Changing {@link #serialVersionUID} will result in problems during the loading of index files. Therefore, it
     * should only be changed if it is actually necessary.
     */
    private static final long serialVersionUID = 1L;

    /** The type of this reference. */
    private final EReferencedItemType type;
    /** The target of this reference. */
    private final String target;

    /**
     * Creates a {@link ReferencedItem} with the given {@link #type} and {@link #target}.
     */
    public ReferencedItem(EReferencedItemType type, String target) {
        this.type = Objects.requireNonNull(type);
        this.target = Objects.requireNonNull(target);
    }

    /** Converts this to a string object, for being accessed from index files. */
    public String toStorageString() {
        // The key is prefixed without a separator, so the target may contain any characters,
        // including colons, and fromStorageString recovers it by stripping that same key.
        return type.storageKey + target;
    }

    /** Returns the target of this referenced item. */
    public String getTarget() {
        return target;
    }

    /** Returns the {@link EReferencedItemType} of the reference. */
    public EReferencedItemType getType() {
        return type;
    }

    /** Recreates a {@link ReferencedItem} from a stored string. */
    public static ReferencedItem fromStorageString(String storedString) {
        // The first key that is a prefix wins, in declaration order. No key is a prefix of
        // another, so the order does not change the result today; a new key that prefixes an
        // existing one would break round-tripping.
        for (EReferencedItemType type : EReferencedItemType.values()) {
            if (!storedString.startsWith(type.storageKey)) {
                continue;
            }

            return new ReferencedItem(type, StringUtils.stripPrefix(storedString, type.storageKey));
        }

        // When assertions only log, null is returned for a string with no known key, so callers
        // must handle null.
        CCSMAssert.fail("Could not load stored ReferenceItem from string " + storedString);
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        ReferencedItem otherItem = (ReferencedItem) other;
        // Both fields are non-null from the constructor, so Objects.equals here never sees null.
        return Objects.equals(target, otherItem.target) && Objects.equals(type, otherItem.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, type);
    }

    /** Different possible types of references to other files. */
    @IndexValueClass
    public enum EReferencedItemType {
        /** The referenced model is a data dictionary. */
        DATA_DICTIONARY("SLDD_NAME:", "Data dictionary"),

        /** The referenced item is a library block. */
        BLOCK_IN_LIBRARY("LIB_BLOCK:", "Library block"),

        /** The referenced item is a Simulink file. */
        MODEL_FILE("MODEL_NAME:", "Model file"),

        /** The name of the simulink model. */
        MODEL_SIMPLE_FILE_NAME("MODEL_SIMPLE_FILE_NAME:", "Simple model file"),

        /** The name of the simulink data dictionary. */
        DICTIONARY_SIMPLE_FILE_NAME("DICTIONARY_SIMPLE_FILE_NAME:", "Dictionary file name");

        /** This key is used for storing a {@link EReferencedItemType} to disk. */
        private final String storageKey;
        /** Name for formatting. */
        private final String displayName;

        /**
         * The storage keys are written into index files; changing one makes previously stored
         * references unreadable.
         */
        private EReferencedItemType(String storageKey, String displayName) {
            this.storageKey = storageKey;
            this.displayName = displayName;
        }

        /** Returns a display name for this type for use in other checks. */
        public String getDisplayName() {
            return displayName;
        }
    }
}
