package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexValidationUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Proxy class that collects all data about a project that needs to be set up and written for a new configuration. This
 * is the interface for creating project index schema, metadata, and analysis triggers.
 */
public class ProjectCreationProxy {

	/**
	 * The internal ID of this project.
	 */
	private final InternalProjectId internalId;
	/**
	 * The external project id.
	 */
	private final ExternalStorageProjectMappingId externalId;
	/**
	 * The internal project ID of this project's parent, or <code>null</code> if this is a top-level project.
	 */
	private final @Nullable InternalProjectId parentProjectId;
	/**
	 * The public IDs (see {@link ProjectInfo}) to be stored
	 */
	private List<PublicProjectId> publicIds;

	/** The full name of the project. */
	private final String fullName;
	/**
	 * The project configuration from the currently triggered analysis.
	 */
	private final ProjectConfiguration newProjectConfiguration;
	/**
	 * The project configuration from a previous analysis, if any.
	 */
	private final @Nullable ProjectConfiguration previousProjectConfiguration;
	/**
	 * The human-readable description.
	 */
	private final String description;
	/** Builder to create the schema. */
	private final IndexSchema.Builder schemaBuilder = IndexSchema.builder();
	/**
	 * All triggers registered for this project.
	 */
	protected final Map<String, TriggerDescription> triggerDescriptions = new LinkedHashMap<>();
	/**
	 * The triggers configured before this configuration, if any.
	 */
	private final @Nullable List<AnalysisTrigger> previousTriggers;
	/**
	 * Findings schemas per code scope.
	 */
	protected final CodeScopeAware<FindingsSchema> findingsSchemas = CodeScopeAware.empty();
	/**
	 * Descriptions for the entire findings schema of this project
	 */
	private final CodeScopeAware<PairList<String, FindingTypeDescription>> findingTypeDescriptions = CodeScopeAware.empty();
	/**
	 * Proxies for each metric schema, created on demand. Only written if the corresponding index exists.
	 */
	private final Map<MetricSchemaIndex.EMetricSchemaType, MetricSchemaProxy> schemaProxies = new EnumMap<>(MetricSchemaIndex.EMetricSchemaType.class);
	/**
	 * All meta index entries registered for this project. Written when the project is created.
	 */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();
	/**
	 * All meta index entry string key -> string value pairs registered for this project. Written when the project is
	 * created.
	 */
	private final Map<String, String> metaIndexStringValues = new HashMap<>();
	/**
	 * Languages configured on a per-code scope level.
	 */
	private final CodeScopeAware<Set<ELanguage>> languages = CodeScopeAware.empty();
	/** The code scopes of the project. */
	private final List<CodeScope> codeScopes = new ArrayList<>();
	/**
	 * The post-revision analysis triggers together with the analysis state they belong to.
	 */
	private final PairList<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggersByAnalysisState = new PairList<>();
	/**
	 * The names of the triggers that are registered to run for post-build completeness.
	 */
	private final Set<String> postBuildCompletenessTriggers = new HashSet<>();

	/**
	 * The default branch name of the project.
	 */
	private @Nullable String defaultBranch;

	/**
	 * @param codeScopes the available code scopes and the Melnevo project they apply to
	 */
	public ProjectCreationProxy(InternalProjectId internalId, ExternalStorageProjectMappingId externalId,
			@Nullable InternalProjectId parentProjectId, CodeScopeAware<Set<ELanguage>> configuredLanguages,
			ProjectConfiguration newProjectConfiguration, @Nullable ProjectConfiguration previousProjectConfiguration,
			@Nullable List<AnalysisTrigger> previousTriggers, List<CodeScope> codeScopes) {

		this.internalId = internalId;
		this.externalId = externalId;
		this.parentProjectId = parentProjectId;
		this.fullName = newProjectConfiguration.getName();
		this.newProjectConfiguration = newProjectConfiguration;
		this.previousProjectConfiguration = previousProjectConfiguration;
		this.publicIds = newProjectConfiguration.getPublicIds();
		this.description = newProjectConfiguration.getDescription();
		this.previousTriggers = previousTriggers;
		// The parent ID is recorded in the schema so the project schema knows its parent.
		schemaBuilder.setParentProjectId(parentProjectId);

		// Set language settings and code scopes, both derived from the project configuration.
		for (CodeScopeName configuredCodeScopeName : configuredLanguages.getCodeScopeNames()) {
			// Only scopes named in the configured languages get an explicit value; others fall
			// back to the default empty set.
			languages.setValue(configuredCodeScopeName, configuredLanguages.getValue(configuredCodeScopeName));
		}
		this.codeScopes.addAll(codeScopes);

		// Initialize code scope-dependent structures with code scope names
		codeScopes.forEach(codeScope -> {
			// Code scopes without configured languages get an empty set.
			languages.getOrComputeValue(codeScope.getName(), name -> new HashSet<>());
			findingsSchemas.setValue(codeScope.getName(), new FindingsSchema());
			findingTypeDescriptions.setValue(codeScope.getName(), new PairList<>());
		});
	}

	/**
	 * @see #internalId
	 */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/**
	 * @see #externalId
	 */
	public ExternalStorageProjectMappingId getExternalId() {
		return externalId;
	}

	/**
	 * @see #languages
	 */
	public CodeScopeAware<Set<ELanguage>> getConfiguredLanguages() {
		return languages;
	}

	@VisibleForTesting
	/* package */ IndexSchema.Builder getSchemaBuilder() {
		// for access from tests
		return schemaBuilder;
	}

	/**
	 * See {@link #publicIds}
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		this.publicIds = publicIds;
	}

	/**
	 * See {@link #defaultBranch}
	 */
	public void setDefaultBranch(@Nullable String defaultBranch) {
		this.defaultBranch = defaultBranch;
	}

	/**
	 * Creates a new project index of the given type and adds it to the schema being built.
	 */
	public synchronized void createProjectIndex(Class<? extends IProjectIndexBase> indexClass) {
		createProjectIndexInternal(indexClass, null);
	}

	/**
	 * Creates a new {@link IProjectIndexWithDynamicName} with the given name and class and adds it to the schema being
	 * built.
	 *
	 * @throws NullPointerException if the name is <code>null</code>
	 */
	public synchronized void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass,
			String indexName) {
		createProjectIndexInternal(indexClass, Objects.requireNonNull(indexName, "indexName"));
	}

	/**
	 * Does the actual work for {@link #createProjectIndex(Class)} and {@link #createProjectIndex(Class, String)}. Fails
	 * if an incompatible entry with the same name was already added to the schema builder.
	 */
	private synchronized void createProjectIndexInternal(Class<? extends IStorageIndex> indexClass, @Nullable String indexNameHint) {
		Index indexAnnotation = IStorageIndex.getIndexAnnotation(indexClass);
		// Dynamic-name indexes use the given name; otherwise the name comes from the index
		// annotation.
		String indexName =  Objects.requireNonNullElse(indexNameHint, indexAnnotation.name());
		IndexValidationUtils.validateIndexClass(indexClass);
		SchemaEntry schemaEntry = new SchemaEntry(indexClass, indexAnnotation);

		SchemaEntry existingEntry = schemaBuilder.getEntry(indexName);
		// Adding the same index twice is allowed as long as both definitions are equal; only a
		// differing definition under the same name is rejected.
		if (existingEntry != null && !existingEntry.equals(schemaEntry)) {
			throw new IllegalStateException("Incompatible definitions for index " + indexName);
		}

		schemaBuilder.updateWithSchemaEntry(indexName, schemaEntry);
	}

	/**
	 * Registers the trigger described by the given builder for this project under its simple trigger name (see
	 * {@link TriggerBuilder#getSimpleTriggerName()}) and returns that name.
	 */
	public String createTrigger(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		return createTrigger(triggerBuilder.getSimpleTriggerName(), triggerBuilder);
	}

	/**
	 * Registers the trigger described by the given builder for this project under its name with the given prefix (see
	 * {@link TriggerBuilder#buildTriggerName(String)}) and returns that name.
	 */
	public String createTrigger(TriggerBuilder triggerBuilder, String namePrefix) throws ProjectConfigurationException {
		return createTrigger(triggerBuilder.buildTriggerName(namePrefix), triggerBuilder);
	}

	private String createTrigger(String triggerName, TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		// putIfAbsent keeps the first description, so a duplicate trigger name does not replace it.
		if (triggerDescriptions.putIfAbsent(triggerName, triggerBuilder.toTriggerDescription()) != null) {
			throw new ProjectConfigurationException(
					"Trigger %s already used in project %s".formatted(triggerName, internalId));
		}
		return triggerName;
	}

	/**
	 * Returns whether a trigger with the given name has already been created
	 */
	public boolean isTriggerAlreadyCreated(String triggerName) {
		return triggerDescriptions.containsKey(triggerName);
	}

	/**
	 * Registers the trigger with the given name to run for post-build completeness. The triggers are written only when
	 * triggers are created (see {@link #createProject(IndexLayer, boolean, boolean)}).
	 */
	public void addPostBuildCompletenessAnalysisTrigger(String triggerName) {
		postBuildCompletenessTriggers.add(triggerName);
	}

	/**
	 * Registers the trigger created from the given builder without name prefix to run for post-build completeness.
	 */
	public void addPostBuildCompletenessAnalysisTrigger(TriggerBuilder triggerBuilder) {
		addPostBuildCompletenessAnalysisTrigger(triggerBuilder.getSimpleTriggerName());
	}

	/**
	 * Returns whether this metaIndexEntry has already been added
	 */
	public boolean isMetaIndexEntryAlreadyAdded(Serializable metaIndexEntry) {
		// Uses equality of the entries, unlike addMetaIndexEntry, which rejects any second entry
		// of the same class even when the two entries differ.
		Set<Serializable> entrySet = new HashSet<>(metaIndexEntries);
		return entrySet.contains(metaIndexEntry);
	}

	/**
	 * Returns whether this indexClass has already been stored
	 */
	public boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> indexClass) {
		// Looks up by the annotation name only, so dynamically named indexes are not found by this
		// check.
		String indexName = IStorageIndex.getIndexAnnotation(indexClass).name();
		return schemaBuilder.getEntry(indexName) != null;
	}

	/**
	 * Adds the meta index entry for writing project metadata
	 */
	public void addMetaIndexEntry(Serializable entry) throws ProjectConfigurationException {
		for (Serializable existingEntry : metaIndexEntries) {
			// At most one entry per concrete class is allowed, because the meta index stores
			// entries keyed by their class (see resetMetaIndexEntries). Duplicates are rejected
			// rather than overwritten.
			if (existingEntry.getClass().equals(entry.getClass())) {
				throw new ProjectConfigurationException(
						"Attempting to store two meta index entries for class " + entry.getClass());
			}
		}
		metaIndexEntries.add(entry);
	}

	/**
	 * Add a key-value-pair to be written into the meta index.
	 */
	public void addMetaIndexStringValue(String key, String value) throws ProjectConfigurationException {
		// Keys are unique; a second value for the same key fails instead of overwriting the first.
		if (metaIndexStringValues.containsKey(key)) {
			throw new ProjectConfigurationException(
					"Attempting to store two string values to same key '" + key + "' in meta index!");
		}
		metaIndexStringValues.put(key, value);
	}

	/**
	 * Checks that the project schema and triggers are consistent with respect to the project indexes being used by
	 * them.
	 */
	public void checkConsistency(SchemaAwareStorageSystem globalStorageSystem)
			throws TriggerCompilationException, ProjectConfigurationException {
		// Triggers are compiled against the current schema and the global schema, so a trigger
		// using an index that was never added fails here rather than at runtime.
		IndexSchema schema = schemaBuilder.build();
		new TriggerCompiler(schema, globalStorageSystem.getSchema()).compile(PairList.fromMap(triggerDescriptions));
	}

	/**
	 * Writes all stores for the project.
	 */
	public void createProject(IndexLayer indexLayer, boolean assumeExisting, boolean createTriggers) throws StorageException {
		// The schema is built once here and reused for both discarding old stores and saving, so
		// both see the same set of entry names.
		IndexSchema indexSchema = schemaBuilder.build();
		// Must run before the new schema is saved: it loads the old schema from storage to find
		// stores that are no longer listed, and after saving only the new names would be found.
		discardUnusedOldStores(assumeExisting, indexLayer, indexSchema);

		indexLayer.saveProjectIndexSchema(internalId, indexSchema);
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);

		storeProjectInfo(indexLayer, assumeExisting, createTriggers);

		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		// For an existing project all stored triggers are removed first, so triggers dropped from
		// the configuration do not survive. When createTriggers is false this leaves the project
		// with no triggers.
		if (assumeExisting) {
			triggerIndex.removeAllTriggers();
		}
		if (createTriggers) {
			triggerIndex.setTriggers(PairList.fromMap(triggerDescriptions));
			for (Pair<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> pair : postRevisionAnalysisTriggersByAnalysisState) {
				triggerIndex.addPostRevisionAnalysisTrigger(pair.getFirst(), pair.getSecond());
			}
			for (String postBuildCompletenessTriggerName : postBuildCompletenessTriggers) {
				triggerIndex.addPostBuildCompletenessAnalysisTrigger(postBuildCompletenessTriggerName);
			}
		}

		// Metric and findings schemas are only written for new projects; on reconfiguration of an
		// existing project the stored schemas are left as they are.
		if (!assumeExisting) {
			writeSchemas(projectStorageSystem);
		}

		// Runs in both modes. The meta index is cleared and rewritten, so entries not registered
		// on this proxy are lost.
		resetMetaIndexEntries(projectStorageSystem);
	}

	private void storeProjectInfo(IndexLayer indexLayer, boolean assumeExisting, boolean createTriggers) throws StorageException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);

		ProjectInfo projectInfo;
		if (assumeExisting) {
			// An existing project keeps its stored info; new name, public IDs, description and
			// default branch set on this proxy are not applied in this branch.
			projectInfo = projectIndex.resolveProject(internalId);
		} else {
			// Creation time is taken from the current clock, so it is set only when the project is
			// first created.
			projectInfo = new ProjectInfo(internalId, externalId, fullName, publicIds, parentProjectId, description,
					DateTimeUtils.millisNow(), newProjectConfiguration.getPreselectedUIBranch(), defaultBranch);
		}
		// Marks the configuration as completed only when triggers are written, so a run without
		// triggers leaves the project flagged as incomplete.
		projectInfo.setConfigurationCompleted(createTriggers);
		projectIndex.setProject(projectInfo);
	}

	/**
	 * Writes the metric and findings schemas to the project storage system.
	 */
	private void writeSchemas(ProjectStorageSystem projectStorageSystem) throws StorageException {
		for (Map.Entry<MetricSchemaIndex.EMetricSchemaType, MetricSchemaProxy> entry : schemaProxies.entrySet()) {
			String indexName = entry.getKey().getIndexName();
			MetricSchemaProxy schemaProxy = entry.getValue();
			// A metric schema proxy is only persisted if its index was added to the project
			// schema; proxies requested without a matching index are silently ignored.
			if (projectStorageSystem.hasIndex(indexName)) {
				schemaProxy.persistTo(
						projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, indexName, null));
			}
		}

		FindingsSchemaIndex findingsSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		for (CodeScope codeScope : codeScopes) {
			CodeScopeName codeScopeName = codeScope.getName();
			// Only code scopes given to the constructor are written; schemas set for other scope
			// names are not persisted.
			findingsSchemaIndex.setFindingsSchema(findingsSchemas.getValue(codeScopeName), codeScopeName);
			findingsSchemaIndex.setFindingTypeDescriptions(findingTypeDescriptions.getValue(codeScopeName));
		}
	}

	private void discardUnusedOldStores(boolean assumeExisting, IndexLayer indexLayer, IndexSchema newSchema)
			throws StorageException {
		// New projects have no old schema to compare against.
		if (!assumeExisting) {
			return;
		}

		IStorageSystem projectStorageSystem = indexLayer.openRawProjectStorageSystem(internalId);
		IndexSchema indexSchema = IndexSchema.load(projectStorageSystem, IndexSchemaCache.UNCACHED_ACCESS);
		Set<String> oldStoreNames = indexSchema.getEntryNames();
		Set<String> newStoreNames = newSchema.getEntryNames();

		// Only stores named in the old schema but absent from the new one are removed; stores kept
		// by name are not touched even if their definition changed.
		for (String storeToBeDeleted : CollectionUtils.differenceSet(oldStoreNames, newStoreNames)) {
			projectStorageSystem.removeStore(storeToBeDeleted);
		}
	}

	private void resetMetaIndexEntries(ProjectStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		metaIndex.clear();
		for (Serializable entry : metaIndexEntries) {
			setMetaIndexValue(metaIndex, entry);
		}

		for (Map.Entry<String, String> entry : metaIndexStringValues.entrySet()) {
			metaIndex.setStringValue(entry.getKey(), entry.getValue());
		}
	}

	/** Stores the entry in the meta index as the entry of its class. */
	@SuppressWarnings("unchecked")
	private static <T extends Serializable> void setMetaIndexValue(MetaIndex metaIndex, T entry)
			throws StorageException {
		metaIndex.setValue(entry, (Class<T>) entry.getClass());
	}

	/**
	 * Adds a finding type to this project and adds this combination to the findings schema being built. If the
	 * finding type is not {@link EFindingEnablement#ENABLED enabled}, no schema entry is added.
	 *
	 * @deprecated use {@link #addFindingsSchemaEntry(String, String, FindingDescriptor, CodeScopeName)} instead.
	 */
	@Deprecated
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup,
			FindingDescriptor findingDescriptor) {
		addFindingsSchemaEntry(analysisCategory, analysisGroup, findingDescriptor,
				CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Adds a finding type to this project and adds this combination to the specified code scope's findings schema
	 * being built. If the finding type is not {@link EFindingEnablement#ENABLED enabled}, no schema entry is added.
	 *
	 * @param codeScopeName the code scope whose schema will be updated.
	 */
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup,
			FindingDescriptor findingDescriptor, CodeScopeName codeScopeName) {
		// Disabled finding types are left out of both the schema and the descriptions.
		if (!findingDescriptor.getEnablement().isEnabled()) {
			return;
		}

		String findingTypeId = IndexFinding.makeFindingTypeId(analysisCategory, analysisGroup);
		// getValue assumes the scope was initialised in the constructor; a scope name not among
		// the given code scopes has no schema prepared here.
		findingsSchemas.getValue(codeScopeName).addMapping(findingTypeId, findingDescriptor);
		findingTypeDescriptions.getValue(codeScopeName).add(findingTypeId, new FindingTypeDescription(findingDescriptor));
	}

	/**
	 * Adds a finding type to this project and adds this combination to the specified code scope's findings schema
	 * being built. If the finding type is not {@link EFindingEnablement#ENABLED enabled}, no schema entry is added.
	 *
	 * <p>
	 * <b>It is recommended to use {@link #addFindingsSchemaEntry(String, String, FindingDescriptor, CodeScopeName)}
	 * instead</b>, which computes the findingTypeId based on the category and group instead of relying on the caller
	 * to provide a consistent id.
	 * </p>
	 *
	 * @param codeScopeName the code scope whose schema will be updated.
	 */
	public void addFindingsSchemaEntry(String findingTypeId, FindingDescriptor findingDescriptor, CodeScopeName codeScopeName) {
		if (!findingDescriptor.getEnablement().isEnabled()) {
			return;
		}

		findingsSchemas.getValue(codeScopeName).addMapping(findingTypeId, findingDescriptor);
		findingTypeDescriptions.getValue(codeScopeName).add(findingTypeId, new FindingTypeDescription(findingDescriptor));
	}

	/**
	 * Returns a proxy able to modify the schema for code metrics.
	 */
	public MetricSchemaProxy getCodeMetricSchema() {
		return getMetricSchema(MetricSchemaIndex.EMetricSchemaType.CODE);
	}

	/**
	 * Returns a proxy able to modify the schema for process metrics.
	 */
	public MetricSchemaProxy getProcessMetricSchema() {
		return getMetricSchema(MetricSchemaIndex.EMetricSchemaType.PROCESS);
	}

	/**
	 * Returns a proxy able to modify the schema for test execution metrics.
	 */
	public MetricSchemaProxy getTestExecutionMetricsSchema() {
		return getMetricSchema(MetricSchemaIndex.EMetricSchemaType.TEST_EXECUTION);
	}

	/**
	 * Returns a proxy able to modify the schema for work item metrics.
	 */
	public MetricSchemaProxy getWorkItemMetricSchema() {
		return getMetricSchema(MetricSchemaIndex.EMetricSchemaType.WORK_ITEM);
	}

	private MetricSchemaProxy getMetricSchema(MetricSchemaIndex.EMetricSchemaType schemaType) {
		CCSMAssert.isNotNull(schemaType, () -> String.format("Expected \"%s\" to be not null", "schemaType"));
		// One proxy per schema type is created lazily and reused, so all callers modify the same
		// schema.
		return schemaProxies.computeIfAbsent(schemaType, key -> new MetricSchemaProxy(internalId));
	}

	/**
	 * See {@link #publicIds}.
	 */
	public List<PublicProjectId> getPublicIds() {
		return publicIds;
	}

	/**
	 * Get list of code scopes the project is created for.
	 */
	public List<CodeScope> getCodeScopes() {
		return codeScopes;
	}

	/**
	 * Adds a post-revision analysis trigger for the given analysis state, unless the same combination has already been
	 * added.
	 */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			Class<? extends PostRevisionAnalysisTriggerBase> trigger) {
		for (int i = 0; i < postRevisionAnalysisTriggersByAnalysisState.size(); i++) {
			// Compared by identity: enum constants and Class objects are unique, so == finds an
			// existing pair and the list keeps each pair at most once, in insertion order.
			if (postRevisionAnalysisTriggersByAnalysisState.getFirst(i) == analysisState
					&& postRevisionAnalysisTriggersByAnalysisState.getSecond(i) == trigger) {
				return;
			}
		}
		this.postRevisionAnalysisTriggersByAnalysisState.add(analysisState, trigger);
	}

	/**
	 * Returns the {@link #previousProjectConfiguration}.
	 */
	@Nullable
	private ProjectConfiguration getPreviousProjectConfiguration() {
		return previousProjectConfiguration;
	}

	/**
	 * See {@link #newProjectConfiguration}.
	 */
	public ProjectConfiguration getNewProjectConfiguration() {
		return newProjectConfiguration;
	}

	/**
	 * See {@link #previousTriggers}.
	 */
	public @Nullable List<AnalysisTrigger> getPreviousTriggers() {
		return previousTriggers;
	}

	/**
	 * Returns the connector from the previous stored configuration with the given identifier.
	 */
	public Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier) {
		ProjectConfiguration previousProjectConfiguration = getPreviousProjectConfiguration();
		if (previousProjectConfiguration == null) {
			return Optional.empty();
		}
		return previousProjectConfiguration.getConnectors().stream().filter(
				connectorConfiguration -> connectorConfiguration.getIdentifier().equals(connectorIdentifier)
		).findFirst();
	}

	/**
	 * Adds external link templates for the given connector.
	 */
	public void addMetaIndexExternalLinkTemplates(String connectorIdentifier, String commitLinkTemplate,
			String commitInMergeRequestLinkTemplate) throws ProjectConfigurationException {
		// Both keys are derived from the connector identifier, so registering the same connector
		// twice fails on the first key.
		addMetaIndexStringValue(MetaIndex.makeExternalLinkTemplateForCommitKey(connectorIdentifier), commitLinkTemplate);
		addMetaIndexStringValue(
				MetaIndex.makeExternalLinkTemplateForCommitInMergeRequestKey(connectorIdentifier),
				commitInMergeRequestLinkTemplate);
	}

	/**
	 * Returns the union of languages configured for all code scopes.
	 */
	public EnumSet<ELanguage> getAllConfiguredLanguages() {
		EnumSet<ELanguage> unionOverCodeScopes = EnumSet.noneOf(ELanguage.class);
		for (CodeScope codeScope : getCodeScopes()) {
			// Scopes without explicit languages contribute the default set given when languages
			// was created.
			unionOverCodeScopes.addAll(languages.getValue(codeScope.getName()));
		}
		return unionOverCodeScopes;
	}

	/** @see CodeScopeName */
	public List<CodeScopeName> getCodeScopeNames() {
		return codeScopes.stream().map(CodeScope::getName).toList();
	}
}
