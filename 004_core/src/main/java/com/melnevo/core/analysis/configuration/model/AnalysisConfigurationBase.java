package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for all configurations that provide metrics and findings and should be configurable from Melnevo. Any
 * findings or metrics which are attached to a subclass (directly as a field or inside of a {@link CodeScopeAware}) are
 * automatically exposed to the Melnevo configuration via reflection.
 */
public abstract class AnalysisConfigurationBase extends ConfigurationBase {

	/** The metrics provided by this plugin. */
	@JsonProperty("metrics")
	private final CodeScopeAware<Set<MetricDescriptor>> metrics = CodeScopeAware.empty();

	/** The findings provided by this plugin. */
	@JsonProperty("findings")
	private final CodeScopeAware<List<FindingDescriptor>> findings = CodeScopeAware.empty();

	protected static final String ASSESSMENT_TOLERATION_DESCRIPTION = " The assessment is independent of findings being tolerated or not.";

	@Override
	@Deprecated
	protected void autoExpose() {
		super.autoExpose();
	}

	@Override
	protected void autoExpose(CodeScopeName codeScopeName) {
		super.autoExpose(codeScopeName);
	}

	@Override
	protected void exposeField(CodeScopeName codeScopeName, Field field) throws ReflectiveOperationException {
		// Descriptors exposed as plain fields are registered unchanged, so every code scope refers
		// to the same descriptor object; only CodeScopeAware fields get a per-scope copy.
		Class<?> type = field.getType();
		if (type == MetricDescriptor.class) {
			addMetricDescriptor((MetricDescriptor) field.get(this), codeScopeName);
		} else if (type == FindingDescriptor.class) {
			addFindingDescriptor((FindingDescriptor) field.get(this), codeScopeName);
		} else {
			if (type == CodeScopeAware.class) {
				// Throws an assertion error when the field's declared type has more than one
				// generic argument, so a CodeScopeAware field must name exactly one type argument.
				Class<?> codeScopeParameterType = CodeScopeAware.getTypeOfCodeScopeParameter(field);
				if (codeScopeParameterType == MetricDescriptor.class) {
					// copy the metric descriptor, so index modification does not affect any other code scopes who share the same MetricDescriptor!
					CodeScopeAware<?> codeScopeObject = getCodeScopeObject(field.getName());
					// Fails with NoSuchElementException if the field has no default-scope value,
					// since the copy is always taken from the default scope.
					MetricDescriptor copiedDefaultMetricDescriptor = new MetricDescriptor(
							(MetricDescriptor) codeScopeObject.getValueForDefaultCodeScope());
					// The copy replaces the field's value for this code scope, so later lookups
					// through the field return the copy that also sits in the metrics map.
					codeScopeObject.setGenericValue(codeScopeName, copiedDefaultMetricDescriptor);
					addMetricDescriptor(copiedDefaultMetricDescriptor, codeScopeName);
				} else if (codeScopeParameterType == FindingDescriptor.class) {
					// copy the finding descriptor, so index modification does not affect any other code scopes who share the same FindingDescriptor!
					CodeScopeAware<?> codeScopeObject = getCodeScopeObject(field.getName());
					FindingDescriptor copiedDefaultFindingDescriptor = new FindingDescriptor(
							(FindingDescriptor) codeScopeObject.getValueForDefaultCodeScope());
					codeScopeObject.setGenericValue(codeScopeName, copiedDefaultFindingDescriptor);
					addFindingDescriptor(copiedDefaultFindingDescriptor, codeScopeName);
				}
			}

			// CodeScopeAware fields of other types, and descriptor-typed ones after their copy,
			// still take the generic exposure of the base class; plain descriptor fields skip it.
			super.exposeField(codeScopeName, field);
		}
	}

	/** Adds the given metric for the given code scope. */
	protected void addMetricDescriptor(MetricDescriptor metric, CodeScopeName codeScopeName) {
		// Lazily creates the per-scope set, so a scope appears in the map only once a metric is
		// added to it.
		if (!metrics.contains(codeScopeName)) {
			metrics.setValue(codeScopeName, new HashSet<>());
		}
		// A Set, so adding the same descriptor twice for one scope keeps one entry; findings, kept
		// in a List, keep duplicates.
		metrics.getValue(codeScopeName).add(metric);
		// The back reference is set after insertion here, but before insertion for findings;
		// either order leaves the descriptor both registered and linked.
		metric.setConfiguration(this);
	}

	/** @return the metrics this configuration supports */
	public UnmodifiableList<MetricDescriptor> getProvidedMetrics(CodeScopeName codeScopeName) {
		// Scopes with no metric yield an empty list rather than the exception getValue throws for
		// an unknown scope.
		if(!metrics.contains(codeScopeName)) {
			return CollectionUtils.emptyList();
		}
		// Order follows HashSet iteration and is not guaranteed stable between runs.
		return CollectionUtils.asUnmodifiable(metrics.getValue(codeScopeName).stream().toList());
	}

	/** Adds the given finding for the given code scope. */
	protected void addFindingDescriptor(FindingDescriptor finding, CodeScopeName codeScopeName) {
		finding.setConfiguration(this);
		if (!findings.contains(codeScopeName)) {
			findings.setValue(codeScopeName, new ArrayList<>());
		}
		findings.getValue(codeScopeName).add(finding);
	}

	/**
	 * Adds the given finding for the default code scope.
	 * @deprecated use {@link #addFindingDescriptor(FindingDescriptor, CodeScopeName)} instead
	 */
	@Deprecated
	protected void addFindingDescriptor(FindingDescriptor finding) {
		addFindingDescriptor(finding, CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/** @return the findings this configuration supports */
	public UnmodifiableList<FindingDescriptor> getProvidedFindings(CodeScopeName codeScopeName) {
		// Unknown scopes yield an empty list instead of the NoSuchElementException from getValue.
		if (!findings.contains(codeScopeName)) {
			return CollectionUtils.emptyList();
		}
		// Wraps the live list, so findings added later to this scope show up in a view already
		// returned.
		return CollectionUtils.asUnmodifiable(findings.getValue(codeScopeName));
	}

	/**
	 * @return whether this configuration is the core Melnevo configuration.
	 */
	public boolean isCoreConfiguration() {
		return false;
	}

	/**
	 * @return a list of classes representing the configurations that need to be registered before this configuration
	 * can be registered.
	 */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return CollectionUtils.emptyList();
	}

	/**
	 * Allows registering quality indicators for the provided metrics.
	 *
	 * @param template  the template used to create quality indicators.
	 * @param languages the languages used in Melnevo, useful for determining when registering quality indicators.
	 * @param tools     the tools present, used to check whether a given tool will be executed so a profile which is
	 *                  dependent on that tool being present will be calculated correctly.
	 */
	public abstract void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
												   Set<EAnalysisTool> tools) throws ProjectConfigurationException;

	/**
	 * Lets the configuration apply options to the quality indicators it registered when called with their name.
	 * Does nothing by default.
	 *
	 * @param qualityIndicatorName the short name of the quality indicator
	 * @param proxy                a util class that can be used to apply options to the project
	 */
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Do nothing by default.
	}

	/**
	 * Determines the descriptor for the field with the given name.
	 */
	public ConfigOptionDescriptorBase getOptionForField(String fieldName, CodeScopeName codeScopeName) {
		// getValue throws NoSuchElementException when the scope has no options at all; the
		// assertion below only covers a missing field within a known scope.
		ConfigOptionDescriptorBase option = optionLookup.getValue(codeScopeName).get(fieldName);
		CCSMAssert.isTrue(option != null, "Option not found for field " + fieldName);
		return option;
	}

	/**
	 * Determines the descriptor for the field with the given name.
	 * @deprecated use {@link #getOptionForField(String, CodeScopeName)} instead
	 */
	@Deprecated
	public ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		return getOptionForField(fieldName, CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Links a {@link FindingDescriptor} against the specified options.
	 *
	 * @param finding       finding descriptor to link
	 * @param fieldNames    names of fields which hold an option which is configurable via UI or {@code cconfig.json}
	 *                      and part of the {@link AnalysisConfigurationBase} subclass.
	 * @param codeScopeName name of the code scope the specified fields belong to
	 */
	protected void linkFindingDescriptorOptions(FindingDescriptor finding,
			CodeScopeName codeScopeName, String... fieldNames) {
		for (String fieldName : fieldNames) {
			ConfigOptionDescriptorBase option = getOptionForField(fieldName, codeScopeName);
			finding.addReferencedOption(option);
		}
	}
}
