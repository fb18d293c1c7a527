package eu.galriro.check.simulink.simulink.phases;

import static eu.galriro.check.simulink.simulink.phases.ReferencedItem.EReferencedItemType.DICTIONARY_SIMPLE_FILE_NAME;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.simulink.simulink.phases.ReferencedItem.EReferencedItemType;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Extracted value object which represents a reference between two Simulink files.
 */
@IndexValueClass
public final class SimulinkFileReference implements IExtractedValue<String>, Serializable {

    /** Uniform path (original). */
    private final String uniformPath;
    /**
     * The qualified name of the source block. This is only set for references that are extracted from library blocks,
     * and not the full model. As blocks can be contained in other blocks, the source is not assumed to be a top-level
     * block in the current file,
     */
    private final @Nullable String sourceBlockQualifiedName;
    /** The extracted value. */
    private final ReferencedItem value;

    /** Creates a {@link SimulinkFileReference} for reference to another Simulink model file. */
    public static SimulinkFileReference modelFile(String uniformPath, String sourceBlockQualifiedName,
            String targetSimpleFileName) {
        return new SimulinkFileReference(
                uniformPath,
                sourceBlockQualifiedName,
                new ReferencedItem(EReferencedItemType.MODEL_FILE,
                        targetSimpleFileName));
    }

    /**
     * Creates a {@link SimulinkFileReference} to a {@link EReferencedItemType#BLOCK_IN_LIBRARY} .
     */
    public static SimulinkFileReference libraryBlock(String uniformPath, String sourceBlockQualifiedName,
            String targetBlockQualifiedName) {
        return new SimulinkFileReference(
                uniformPath,
                sourceBlockQualifiedName,
                new ReferencedItem(
                        ReferencedItem.EReferencedItemType.BLOCK_IN_LIBRARY,
                        targetBlockQualifiedName));
    }

    /** Reference to a simulink model file with a specific simple name. */
    public static SimulinkFileReference modelSimpleFile(String uniformPath, String targetBlockQualifiedName) {
        return new SimulinkFileReference(
                uniformPath,
                null,
                new ReferencedItem(
                        EReferencedItemType.MODEL_SIMPLE_FILE_NAME,
                        targetBlockQualifiedName));
    }

    /** Creates a {@link SimulinkFileReference} to a data dictionary with a specific simple name. */
    public static SimulinkFileReference dataDictionary(String uniformPath, String targetBlockQualifiedName) {
        return new SimulinkFileReference(
                uniformPath,
                null,
                new ReferencedItem(
                        ReferencedItem.EReferencedItemType.DATA_DICTIONARY,
                        targetBlockQualifiedName));
    }

    /** Reference to the simple file name of a data dictionary file. */
    public static SimulinkFileReference dictionarySimpleFile(String uniformPath, String targetBlockQualifiedName) {
        return new SimulinkFileReference(
                uniformPath,
                null,
                new ReferencedItem(
                        DICTIONARY_SIMPLE_FILE_NAME,
                        targetBlockQualifiedName));
    }

    /** Factory method creating a {@link SimulinkFileReference} instance. */
    public static SimulinkFileReference reference(String uniformPath, String sourceBlockQualifiedName,
            EReferencedItemType type,
            String targetBlockQualifiedName) {
        return new SimulinkFileReference(
                uniformPath,
                sourceBlockQualifiedName,
                new ReferencedItem(
                        type,
                        targetBlockQualifiedName));
    }

    /**
     * Returns a {@link SimulinkFileReference} with the given {@link EReferencedItemType} and target.
     */
    public static SimulinkFileReference reference(String uniformPath, ReferencedItem referencedItem) {
        return new SimulinkFileReference(uniformPath, null, referencedItem);
    }

    /**
     * Constructor is made private, so that the API is defined by the static factory methods.
     */
    private SimulinkFileReference(String uniformPath, @Nullable String refBlockQualifiedName, ReferencedItem value) {
        // The value is not null-checked here; the factories always pass a newly built item except
        // reference(String, ReferencedItem).
        this.uniformPath = Objects.requireNonNull(uniformPath);
        this.sourceBlockQualifiedName = refBlockQualifiedName;
        this.value = value;
    }

    public String getUniformPath() {
        return uniformPath;
    }

    public String getValue() {
        // The storage string is the key for inverted lookups, so it must match
        // ReferencedItem.toStorageString of the queried item.
        return value.toStorageString();
    }

    @Override
    public String getAdditionalInformation() {
        return "";
    }

    /** Returns the {@link ReferencedItem} of this reference. */
    public ReferencedItem getReferenceItem() {
        return value;
    }

    /**
     * The qualified name of the source block. This is only set for references that are extracted from library blocks,
     * and not the full model. As blocks can be contained in other blocks, the source is not assumed to be a top-level
     * block in the current file.
     */
    public @Nullable String getSourceBlockQualifiedName() {
        return sourceBlockQualifiedName;
    }

    /**
     * Returns {@code true} if the parent of the source block has the given name.
     */
    public boolean hasSourceWithParentBlockName(@Nullable String qualifiedNameOfParentBlock) {
        if (qualifiedNameOfParentBlock != null && sourceBlockQualifiedName != null) {
            // The parent is everything before the last slash, e.g. "M/Sub/Gain" gives "M/Sub";
            // without a slash, the whole name is compared.
            String sourceBlockParentName = StringUtils.removeLastPart(sourceBlockQualifiedName, '/');
            return sourceBlockParentName.equals(qualifiedNameOfParentBlock);
        }

        return false;
    }

    /** Returns whether the object has a certain type. */
    public boolean hasTargetWithType(EReferencedItemType type) {
        return value.getType() == type;
    }

    /**
     * Checks whether the reference has a target with the given name.
     */
    public boolean hasTargetWithName(String targetName) {
        return value.getTarget().equals(targetName);
    }

    @Override
    public String toString() {
        if (sourceBlockQualifiedName != null) {
            return uniformPath + "(" + sourceBlockQualifiedName + ") > " + value.toStorageString();
        }

        return uniformPath + " > " + value.toStorageString();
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
        SimulinkFileReference otherItem = (SimulinkFileReference) other;
        // The source block is part of identity, so the same target referenced from two blocks in
        // one file gives two distinct references.
        return Objects.equals(uniformPath, otherItem.uniformPath)
                && Objects.equals(sourceBlockQualifiedName, otherItem.sourceBlockQualifiedName)
                && Objects.equals(value, otherItem.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniformPath, sourceBlockQualifiedName, value);
    }
}
