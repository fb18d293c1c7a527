package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * An {@link AnalysisConfigurationBase} is a specialized reference implementation for a {@link ConfigurationBase}. This
 * configuration provides additional options to provide a set of {@link MetricDescriptor}s and {@link
 * FindingDescriptor}s that allow to perform an analysis and integrate findings into the Melnevo UI.
 */
public abstract class AnalysisConfigurationBase extends ConfigurationBase {

	@JsonProperty
	private final CodeScopeAware<Set<MetricDescriptor>> metrics = CodeScopeAware.empty();

	@JsonProperty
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
		// Private fields must be readable by reflection, so accessibility is forced before any
		// value is read.
		field.setAccessible(true);
		Class<?> fieldType = field.getType();

		if (fieldType == MetricDescriptor.class) {
			addMetricDescriptor((MetricDescriptor) field.get(this), codeScopeName);
		} else if (fieldType == FindingDescriptor.class) {
			addFindingDescriptor((FindingDescriptor) field.get(this), codeScopeName);
		} else if (fieldType == CodeScopeAware.class) {
			Class<?> codeScopeType = CodeScopeAware.getTypeOfCodeScopeParameter(field);
			if (codeScopeType == MetricDescriptor.class) {
				CodeScopeAware<?> codeScopeParameter = getCodeScopeObject(field.getName());
				// The default descriptor is copied so that each code scope gets its own instance.
				// Registering the shared default directly would let setConfiguration and later
				// option links on one scope change every other scope.
				MetricDescriptor copiedDefaultMetricDescriptor = new MetricDescriptor(
						(MetricDescriptor) codeScopeParameter.defaultValue());
				// The copy is stored back as the value for this scope, so later lookups through
				// the field return the same object that was registered.
				codeScopeParameter.setGenericValue(codeScopeName, copiedDefaultMetricDescriptor);
				addMetricDescriptor(copiedDefaultMetricDescriptor, codeScopeName);
			} else if (codeScopeType == FindingDescriptor.class) {
				CodeScopeAware<?> codeScopeParameter = getCodeScopeObject(field.getName());
				FindingDescriptor copiedDefaultFindingDescriptor = new FindingDescriptor(
						(FindingDescriptor) codeScopeParameter.defaultValue());
				codeScopeParameter.setGenericValue(codeScopeName, copiedDefaultFindingDescriptor);
				addFindingDescriptor(copiedDefaultFindingDescriptor, codeScopeName);
			}
			// CodeScopeAware fields are still handed to the base class after descriptor handling.
			// This applies to every type argument, not only descriptors.
			super.exposeField(codeScopeName, field);
		} else {
			super.exposeField(codeScopeName, field);
		}
	}

	/**
	 * Manually registers a {@link MetricDescriptor} for the specified {@code codeScopeName}.
	 * <p>
	 * This should be called by a {@link ConfigurationAdapter} that exposes a configuration when the same {@link
	 * MetricDescriptor} should be registered for multiple code scopes.
	 */
	protected void addMetricDescriptor(MetricDescriptor metric, CodeScopeName codeScopeName) {
		// A scope's set is created lazily on first registration. Scopes with no metrics therefore
		// stay absent rather than mapping to an empty set.
		if (!metrics.contains(codeScopeName)) {
			metrics.setValue(codeScopeName, new HashSet<>());
		}
		// The HashSet drops a metric that is registered twice for the same scope, subject to
		// MetricDescriptor's equality.
		metrics.getValue(codeScopeName).add(metric);
		metric.setConfiguration(this);
	}

	/**
	 * Returns all provided {@link MetricDescriptor}s for the specified {@code codeScopeName}.
	 */
	public UnmodifiableList<MetricDescriptor> getProvidedMetrics(CodeScopeName codeScopeName) {
		if (!metrics.contains(codeScopeName)) {
			return CollectionUtils.emptyList();
		}
		// The result is built from a HashSet, so its order is not the registration order and may
		// differ between runs.
		return CollectionUtils.asUnmodifiable(metrics.getValue(codeScopeName).stream().toList());
	}

	/**
	 * Manually registers a {@link FindingDescriptor} for the specified {@code codeScopeName}.
	 * <p>
	 * This should be called by a {@link ConfigurationAdapter} that exposes a configuration when the same
	 * {@link FindingDescriptor} should be registered for multiple code scopes.
	 */
	protected void addFindingDescriptor(FindingDescriptor finding, CodeScopeName codeScopeName) {
		// The configuration is attached before the finding is stored. Unlike metrics, findings
		// live in a list, so registering the same finding twice yields two entries.
		finding.setConfiguration(this);
		if (!findings.contains(codeScopeName)) {
			findings.setValue(codeScopeName, new ArrayList<>());
		}
		findings.getValue(codeScopeName).add(finding);
	}

	/**
	 * Registers new {@link FindingDescriptor}s for code analysis that are provided by this configuration.
	 *
	 * @see FindingDescriptor
	 */
	@Deprecated
	protected void addFindingDescriptor(FindingDescriptor finding) {
		addFindingDescriptor(finding, CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Returns all provided {@link FindingDescriptor}s for the specified {@code codeScopeName}.
	 */
	public UnmodifiableList<FindingDescriptor> getProvidedFindings(CodeScopeName codeScopeName) {
		if (!findings.contains(codeScopeName)) {
			return CollectionUtils.emptyList();
		}
		// This is a read-only view of the live list, so findings added later for this scope show
		// up in a list returned earlier.
		return CollectionUtils.asUnmodifiable(findings.getValue(codeScopeName));
	}

	/**
	 * Indicates whether this configuration is a core configuration, i.e. a configuration that other group can not work
	 * without. These configurations by convention should only export a single {@link FindingDescriptor}.
	 */
	public boolean isCoreConfiguration() {
		return false;
	}

	/**
	 * Indicates other {@link AnalysisConfigurationBase} which this configuration might require in order to be properly
	 * executed. For example, a JaCoCo coverage report can require a core configuration like JUnit in order to generate
	 * findings related to failed tests.
	 */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return CollectionUtils.emptyList();
	}

	/**
	 * Registers the quality indicators of this configuration in the given template for the given languages and tools.
	 */
	public abstract void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException;

	/**
	 * Applies quality indicator related options of this configuration to the created project.
	 *
	 * @param qualityIndicatorName name of the quality indicator to join configurations for
	 * @param proxy                proxy of the created project to get files and check language
	 */
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// nothing to do here
	}

	/**
	 * Searches the {@link ConfigOptionDescriptorBase} for the specified {@code fieldName}.
	 */
	public ConfigOptionDescriptorBase getOptionForField(String fieldName, CodeScopeName codeScopeName) {
		// getValue logs an error and falls back to the default entry when the scope has no
		// options. It throws NoSuchElementException when there is no default either.
		ConfigOptionDescriptorBase option = optionLookup.getValue(codeScopeName).get(fieldName);
		// A field name with no registered option fails the assertion here instead of returning
		// null to the caller.
		CCSMAssert.isTrue(option != null, "Option not found for field " + fieldName);
		return option;
	}

	/**
	 * Searches the {@link ConfigOptionDescriptorBase} for the specified {@code fieldName}.
	 */
	@Deprecated
	public ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		return getOptionForField(fieldName, CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Links a {@link FindingDescriptor} against the specified options.
	 *
	 * @param finding    finding descriptor to link
	 * @param fieldNames names of fields which hold an option which is configurable via UI or {@code cconfig.json} and
	 *                   part of the {@link AnalysisConfigurationBase} subclass.
	 */
	protected void linkFindingDescriptorOptionsWithoutCodeScopeSupport(FindingDescriptor finding,
			String... fieldNames) {
		for (String fieldName : fieldNames) {
			// This resolves against the default code scope only. Use linkFindingDescriptorOptions
			// for options exposed under another scope.
			ConfigOptionDescriptorBase option = getOptionForField(fieldName);
			finding.addReferencedOption(option);
		}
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
