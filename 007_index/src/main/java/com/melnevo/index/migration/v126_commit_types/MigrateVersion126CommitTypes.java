/*
 * Rewrites each external analysis commit info in the "external-analysis-results" store so that it
 * records which kinds of result the commit holds. As values are migrated, migrateValue parses each
 * value's serialized class names, maps them to result types and caches the set under the value's
 * reference key, returning the bytes unchanged. Then postProcessMigratedValues finds the entry
 * under the commit key and gathers the reference keys of the migrated and deduplicated values it
 * was given. It unions their cached types and replaces the old commit info with a new one carrying
 * that set. The shared concurrent cache links the two steps.
 */
package com.melnevo.index.migration.v126_commit_types;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v126_commit_types.migrated.V126EExternalAnalysisResultType;
import com.melnevo.index.migration.v126_commit_types.migrated.V126ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This job goes through all commits of all branches, looking for external analysis result types being exchanged
 * and adds them as commit info to the database.
 */
@ThreadSafe
public class MigrateVersion126CommitTypes extends BranchBasedStoreBatchMigratorBase {

	/** The key under which the commit info is stored. */
	private static final byte[] EXTERNAL_ANALYSIS_COMMIT_KEY = StringUtils.stringToBytes("#-#commit#-#");

	/** This utility is used to map all sorts of unique names to correct (migrated) classes. */
	private final ClassNameMigrator classNameMigrator;

	/** Result types found per reference key of a migrated value. */
	private final ConcurrentMap<ByteArrayWrapper, Set<V126EExternalAnalysisResultType>> cache;

	/** Initialize the migrator. */
	public MigrateVersion126CommitTypes() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V126, true);

		this.classNameMigrator = new ClassNameMigrator();
		// Keyed by ByteArrayWrapper because raw byte arrays compare by identity as map keys; a
		// concurrent map lets parallel migrateValue calls fill it at once.
		this.cache = new ConcurrentHashMap<>();

		// we need to write the migrated class
		this.classNameMigrator.registerUnmigratedClass(
				"com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V101ExternalAnalysisCommitInfo.class);
		// The same name is registered as unmigrated and as migrated, so deserializing old bytes
		// yields the V101 class that the post-processing casts to, while serializing writes the
		// V126 class under that name.
		this.classNameMigrator.registerMigratedClass(
				"com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V126ExternalAnalysisCommitInfo.class);

		// Registered so that the enum constants inside the newly written commit info also have a
		// class mapping.
		this.classNameMigrator.registerMigratedClass(
				"com.melnevo.index.external.status.EExternalAnalysisResultType",
				V126EExternalAnalysisResultType.class);

		// all other classes are read-only
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.CommitDescriptor", MigrateV42CommitDescriptor.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);
		this.classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta", V48KeyDelta.class);
		this.classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey",
				V48StorageKey.class);
		this.classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ByteArrayWrapper",
				V48ByteArrayWrapper.class);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		// A later value with the same reference key replaces the earlier set rather than merging
		// with it.
		cache.put(new ByteArrayWrapper(CommitLayeringBranchingLayer.createReferenceKey(value)),
				extractTypes(value));
		// The bytes stay as they are; only the commit info entry is rewritten, in the
		// post-processing step.
		return value;
	}

	/** {@inheritDoc} */
	@Override
	protected void postProcessMigratedValues(PairList<byte[], byte[]> migratedValues,
			PairList<byte[], byte[]> deduplicatedMigratedValues) throws StorageException {

		// A linear scan, so it finds the first pair whose key equals the commit key byte for byte.
		int commitKeyIndex = findCommitKeyIndex(migratedValues);
		if (commitKeyIndex == -1) {
			// no commit info among the migrated values
			return;
		}

		V101ExternalAnalysisCommitInfo commitInfo = (V101ExternalAnalysisCommitInfo) classNameMigrator
				.deserialize(migratedValues.getSecond(commitKeyIndex));
		Set<V126EExternalAnalysisResultType> types = EnumSet.noneOf(V126EExternalAnalysisResultType.class);

		// collect all references and their types
		List<ByteArrayWrapper> references = new ArrayList<>();
		// Each migrated value is turned into its reference key the same way migrateValue keyed the
		// cache, so both sides look up matching keys.
		for (byte[] value : migratedValues.getSecondList()) {
			references.add(new ByteArrayWrapper(CommitLayeringBranchingLayer.createReferenceKey(value)));
		}
		// Deduplicated entries are used as reference keys directly, without passing through
		// createReferenceKey.
		for (byte[] reference : deduplicatedMigratedValues.getSecondList()) {
			references.add(new ByteArrayWrapper(reference));
		}
		for (ByteArrayWrapper reference : references) {
			Set<V126EExternalAnalysisResultType> typesForRef = cache.get(reference);
			// Null means migrateValue never cached this key, and such a reference adds no type.
			// The EnumSet merges duplicates, so two values that both map to TEST_RESULTS still
			// give one entry.
			if (typesForRef != null) {
				types.addAll(typesForRef);
			}
		}

		// store the migrated object
		migratedValues.setSecond(commitKeyIndex,
				classNameMigrator.serialize(new V126ExternalAnalysisCommitInfo(commitInfo, types)));
	}

	/** Extracts a set of {@link V126EExternalAnalysisResultType} from this value by querying serialized class names. */
	private Set<V126EExternalAnalysisResultType> extractTypes(byte[] value) throws StorageException {
		Set<V126EExternalAnalysisResultType> types = EnumSet.noneOf(V126EExternalAnalysisResultType.class);

		List<SerializedClass> classEntities = getSerializedClasses(value);
		for (SerializedClass classEntity : classEntities) {
			// Lookup is by fully qualified class name. For example, a value holding
			// ExternalAnalysisResultLineCoverage and ExternalAnalysisResultFindings entities gives
			// {TEST_COVERAGE, FINDINGS}, while helper classes not in the map return null and are
			// skipped.
			V126EExternalAnalysisResultType type = V126EExternalAnalysisResultType.RESULT_TO_TYPE_MAPPING.get(classEntity.getName());
			if (type != null) {
				types.add(type);
			}
		}

		return types;
	}

	/** Parses the serialized value and returns its class entities. */
	private static List<SerializedClass> getSerializedClasses(byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			return entityPool.getClassEntities();
		} catch (IOException e) {
			// Wrapping the parse failure in StorageException passes it through the checked
			// exception these migrator methods declare.
			throw new StorageException(e);
		}
	}

	/** Returns the index where {@link #EXTERNAL_ANALYSIS_COMMIT_KEY} is placed in the pair list */
	private int findCommitKeyIndex(PairList<byte[], byte[]> migratedValues) {
		for (int i = 0; i < migratedValues.size(); i++) {
			// Arrays.equals compares contents, whereas equals on a byte array would only match the
			// same instance.
			if (Arrays.equals(EXTERNAL_ANALYSIS_COMMIT_KEY, migratedValues.getFirst(i))) {
				return i;
			}
		}
		// A sentinel that tells the caller there is no commit info to rewrite.
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}
}
