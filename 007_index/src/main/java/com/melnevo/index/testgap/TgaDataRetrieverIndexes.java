/*
 * Bundles the indexes that test gap data retrieval reads from into one holder whose fields cannot
 * be reassigned. The first constructor takes every index except the merge-base method info index,
 * which it leaves null. The second constructor reuses all indexes of an existing holder and sets
 * only that merge-base index.
 */
package com.melnevo.index.testgap;

import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

import org.checkerframework.checker.nullness.qual.Nullable;

public class TgaDataRetrieverIndexes {

	private final MethodIssueIndex methodIssueIndex;
	private final MethodInfoIndex methodInfoIndex;
	/**
	 * Stays null for holders built by the first constructor, so the getter's callers must handle a
	 * missing merge-base index.
	 */
	private final @Nullable MethodInfoIndex mergeBaseMethodInfoIndex;
	private final MethodLastTestedIndex methodLastTestedIndex;
	private final ExtendedResourceTypeIndex extendedResourceTypeIndex;
	private final MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex;
	private final ContainerIndex containerIndex;
	private final CodeScopesMappingIndex codeScopesMappingIndex;

	public TgaDataRetrieverIndexes(MethodIssueIndex methodIssueIndex, MethodInfoIndex methodInfoIndex, MethodLastTestedIndex methodLastTestedIndex, ExtendedResourceTypeIndex extendedResourceTypeIndex, MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex, ContainerIndex containerIndex, CodeScopesMappingIndex codeScopesMappingIndex) {
		this.methodIssueIndex = methodIssueIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.extendedResourceTypeIndex = extendedResourceTypeIndex;
		this.metricsToArchitectureMetricsMappingIndex = metricsToArchitectureMetricsMappingIndex;
		this.containerIndex = containerIndex;
		this.codeScopesMappingIndex = codeScopesMappingIndex;
		// A final field must be assigned in every constructor, so null is set explicitly here.
		this.mergeBaseMethodInfoIndex = null;
	}

	/**
	 * Copies only the references, so both holders share the same index objects. The source
	 * holder's own merge-base index is ignored and replaced by the argument, which may itself be
	 * null.
	 */
	public TgaDataRetrieverIndexes(TgaDataRetrieverIndexes dataRetrieverIndexes, @Nullable MethodInfoIndex mergeBaseMethodInfoIndex) {
		this.methodIssueIndex = dataRetrieverIndexes.methodIssueIndex;
		this.methodInfoIndex = dataRetrieverIndexes.methodInfoIndex;
		this.methodLastTestedIndex = dataRetrieverIndexes.methodLastTestedIndex;
		this.extendedResourceTypeIndex = dataRetrieverIndexes.extendedResourceTypeIndex;
		this.metricsToArchitectureMetricsMappingIndex = dataRetrieverIndexes.metricsToArchitectureMetricsMappingIndex;
		this.containerIndex = dataRetrieverIndexes.containerIndex;
		this.codeScopesMappingIndex = dataRetrieverIndexes.codeScopesMappingIndex;
		// Assigned last, but order does not matter because every field is read from the source
		// holder or the argument.
		this.mergeBaseMethodInfoIndex = mergeBaseMethodInfoIndex;
	}

	public MethodIssueIndex getMethodIssueIndex() {
		return methodIssueIndex;
	}

	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/**
	 * Returns null when the first constructor was used, or when the second was given null.
	 */
	public @Nullable MethodInfoIndex getMergeBaseMethodInfoIndex() {
		return mergeBaseMethodInfoIndex;
	}

	public MethodLastTestedIndex getMethodLastTestedIndex() {
		return methodLastTestedIndex;
	}

	public ExtendedResourceTypeIndex getExtendedResourceTypeIndex() {
		return extendedResourceTypeIndex;
	}

	public MetricsToArchitectureMetricsMappingIndex getMetricsToArchitectureMetricsMappingIndex() {
		return metricsToArchitectureMetricsMappingIndex;
	}

	public ContainerIndex getContainerIndex() {
		return containerIndex;
	}

	/** Returns the index that maps the uniform paths to their code scopes. */
	public CodeScopesMappingIndex getCodeScopesMappingIndex() {
		return codeScopesMappingIndex;
	}
}
