package com.melnevo.index.testgap;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * All of the input parameters for the test info processor, bundled together to improve readability
 */
public class TestInfoProcessorParameters {

	/**
	 * Written at the scheduling commit and receives the merged last tested timestamps and
	 * partition update times.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex newLastTestedIndex;

	/**
	 * Holds per commit the mapping from method key to test origin commit, both read for parents
	 * and written for the scheduling commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MergedTestInfoIndex mergedTestInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/**
	 * One index per parent revision; its order has to match the distinct branch names of the
	 * parent commits in TestInfoMergeUtils.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodLastTestedIndex> oldLastTestedIndexes;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExtendedResourceTypeIndex extendedResourceTypeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** Maps the uniform paths to their code scopes, to look up the Test Gap Analysis enablement per path. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	/** Whether the Test Gap Analysis is enabled, per code scope; enabled unless the configuration says otherwise. */
	@StepParameter(value = "enable-tga", optional = true)
	private CodeScopeAware<Boolean> tgaEnablementPerCodeScope = CodeScopeAware.defaultCodeScopeWithValue(true);

	/**
	 * Changed keys of the method info index; their uniform paths decide which method infos are
	 * loaded for merging.
	 */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/**
	 * Empty constructor leaves all fields null, so they must be filled by injection before the
	 * getters are used.
	 */
	public TestInfoProcessorParameters() {
	}

	/**
	 * This constructor does not set repositoryLogIndex, so getRepositoryLogIndex returns null for
	 * instances built with it.
	 */
	@VisibleForTesting
	public TestInfoProcessorParameters(MethodLastTestedIndex newLastTestedIndex, MethodInfoIndex methodInfoIndex,
			List<MethodLastTestedIndex> oldLastTestedIndexes, MergedTestInfoIndex mergedTestInfoIndex,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
			ExtendedResourceTypeIndex extendedResourceTypeIndex, CommitDescriptorIndex commitDescriptorIndex,
			KeyDelta methodInfoDelta) {
		this.methodInfoIndex = methodInfoIndex;
		this.newLastTestedIndex = newLastTestedIndex;
		this.oldLastTestedIndexes = oldLastTestedIndexes;
		this.mergedTestInfoIndex = mergedTestInfoIndex;
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.extendedResourceTypeIndex = extendedResourceTypeIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.methodInfoDelta = methodInfoDelta;
	}

	public MethodLastTestedIndex getNewLastTestedIndex() {
		return newLastTestedIndex;
	}

	public MergedTestInfoIndex getMergedTestInfoIndex() {
		return mergedTestInfoIndex;
	}

	public NewlyCoveredMethodsIndex getNewlyCoveredMethodsIndex() {
		return newlyCoveredMethodsIndex;
	}

	public List<MethodLastTestedIndex> getOldLastTestedIndexes() {
		return oldLastTestedIndexes;
	}

	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	public KeyDelta getMethodInfoDelta() {
		return methodInfoDelta;
	}

	public ExtendedResourceTypeIndex getExtendedResourceTypeIndex() {
		return extendedResourceTypeIndex;
	}

	public CommitDescriptorIndex getCommitDescriptorIndex() {
		return commitDescriptorIndex;
	}

	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

	/** Returns the index that maps the uniform paths to their code scopes. */
	public CodeScopesMappingIndex getCodeScopesMappingIndex() {
		return codeScopesMappingIndex;
	}

	/** Returns per code scope whether the Test Gap Analysis is enabled. */
	public CodeScopeAware<Boolean> getTgaEnablementPerCodeScope() {
		return tgaEnablementPerCodeScope;
	}

	/** Returns whether any of the parent revisions' last tested indexes holds at least one partition. */
	public boolean anyParentPartitionExists() throws StorageException {
		for (MethodLastTestedIndex oldLastTestedIndex : oldLastTestedIndexes) {
			if (!oldLastTestedIndex.getPartitions().isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
