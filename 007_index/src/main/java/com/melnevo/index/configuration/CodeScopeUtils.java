package com.melnevo.index.configuration;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Static helpers for grouping token element infos and checking metrics per code scope.
 */
public class CodeScopeUtils {

	/**
	 * Group the given {@link BasicTokenElementInfo} entries by their assigned {@link CodeScopeName}.
	 */
	public static <T extends BasicTokenElementInfo> CodeScopeAware<List<@NonNull T>> groupElementsByCodeScope(
			List<T> elements) {
		// Lists are created lazily per scope, so only scopes with at least one element appear;
		// element order within a scope follows the input.
		CodeScopeAware<List<T>> elementsPerCodeScope = CodeScopeAware.empty();
		for (T element : elements) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			if (!elementsPerCodeScope.contains(codeScopeName)) {
				elementsPerCodeScope.setValue(codeScopeName, new ArrayList<>());
			}
			elementsPerCodeScope.getValue(codeScopeName).add(element);
		}
		return elementsPerCodeScope;
	}

	/**
	 * Returns the code scope names for which the given token element infos have results.
	 */
	public static @NonNull Set<CodeScopeName> determineRelevantCodeScopeNames(
			List<? extends BasicTokenElementInfo> elementInfos) {
		// An empty input gives an empty set; duplicate scopes collapse to one entry.
		Set<CodeScopeName> set = new HashSet<>();
		for (BasicTokenElementInfo elementInfo : elementInfos) {
			set.add(CodeScopeDetail.getCodeScopeNameFromTokenElement(elementInfo));
		}
		return set;
	}

	/**
	 * Returns whether the metric is enabled for at least one code scope.
	 */
	public static boolean isMetricEnabled(CodeScopeAware<MetricDescriptor> metricPerCodeScope) {
		// Returns false when no code scope has a descriptor.
		return metricPerCodeScope
				.getValues()
				.stream()
				.anyMatch(MetricDescriptor::isMetricEnabled);
	}

	/**
	 * Returns the code scope names for which the metric is not enabled.
	 */
	public static @NonNull Set<CodeScopeName> getCodeScopesWithDisabledMetric(
			CodeScopeAware<MetricDescriptor> metricDescriptor) {
		// Scopes without any descriptor are not included, only scopes whose descriptor is
		// disabled.
		Set<CodeScopeName> codeScopesWithDisabledMetric = new HashSet<>();
		metricDescriptor.forEach(metricDescriptorByCodeScopeName -> {
			if (!metricDescriptorByCodeScopeName.getValue().isMetricEnabled()) {
				codeScopesWithDisabledMetric.add(metricDescriptorByCodeScopeName.getKey());
			}
		});
		return codeScopesWithDisabledMetric;
	}

	/**
	 * Returns for each of the given paths the value of the code scope the path is mapped to in the given
	 * {@link CodeScopesMappingIndex}. A code scope without an own value takes the value of the default code scope;
	 * paths without a code scope mapping are left out of the result.
	 */
	public static <T> Map<UniformPath, T> getValuesForPaths(Collection<UniformPath> uniformPaths,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<T> valuesPerCodeScope)
			throws StorageException {
		Map<UniformPath, T> valuesPerPath = new HashMap<>();
		codeScopesMappingIndex.getMappings(uniformPaths).forEach((uniformPath, codeScopeName) -> valuesPerPath
				.put(uniformPath, valuesPerCodeScope.getValueWithDefault(codeScopeName)));
		return valuesPerPath;
	}
}
