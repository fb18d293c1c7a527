/*
 * Converts an architecture definition and its assessment result into the transfer object sent to
 * clients. The public entry loads the findings under the code root once and uses them for every
 * dependency policy. It builds the component tree recursively, attaching spec-item ids from the
 * injected evaluator. It also builds the creation and modification metadata, where user names are
 * shown in full only when permissions allow. When a type search pattern is given, each component
 * also lists the matched types it hits together with the include pattern responsible for each.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureComponentInfo;
import com.melnevo.index.architecture.DependencyPolicyInfo;
import com.melnevo.index.architecture.TypeDependencyInfo;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.format.ECodeMappingType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemMappingToIdsEvaluator;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** Builds the {@link ArchitectureAssessmentDto} from an architecture assessment, adding finding ids to type violations. */
public class ArchitectureAssessmentDtoConverter {

	/**
	 * Used only to warn when a violated dependency maps to a number of findings other than one.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Checked once per user name to decide whether first and last names may be put into the
	 * result.
	 */
	private final ServicePermissions permissions;
	/**
	 * Supplies the mapping from component name to spec item ids that each component node receives.
	 */
	private final SpecItemMappingToIdsEvaluator specItemEvaluator;

	public ArchitectureAssessmentDtoConverter(ServicePermissions permissions,
											  SpecItemMappingToIdsEvaluator specItemEvaluator) {
		this.permissions = permissions;
		this.specItemEvaluator = specItemEvaluator;
	}

	public ArchitectureAssessmentDto buildArchitectureAssessmentDto(ArchitectureDefinition architecture,
																	ArchitectureAssessmentInfo assessmentInfo,
																	ProjectStorageSystem projectStorageSystem,
																	HistoryAccessOption historyAccessOption,
																	Pattern typeSearchPattern,
																	UserIndex userIndex) throws StorageException {
		// Findings are read once, under the code root and with the caller's history option. The
		// resulting path lookup is then handed to the policy conversion, so storage is not read
		// again per policy.
		Map<UniformPath, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsVirtualPathAware(projectStorageSystem, historyAccessOption, UniformPath.EType.CODE.root());

		// Components without an entry in this map later receive an empty list through getOrDefault
		// rather than null.
		Map<String, List<MelnevoIssueId>> matchedSpecItemIds = specItemEvaluator.getComponentToSpecItemIds();

		// The argument order must follow the DTO constructor; the root component call recurses
		// through the whole component tree.
		return new ArchitectureAssessmentDto(
				buildArchitectureComponentDto(architecture, assessmentInfo.getRoot(), matchedSpecItemIds,
						typeSearchPattern), assessmentInfo.getOrphans(),
				buildDependencyPolicies(architecture, assessmentInfo, findingsByPath), assessmentInfo.fileBased,
				assessmentInfo.legacyCodeMapping, assessmentInfo.structureOnly, assessmentInfo.findingCreation,
				assessmentInfo.getConstraints(), assessmentInfo.getUnsupportedLanguages(),
				assessmentInfo.getViolationCount(),
				buildCreationModificationDto(architecture.getCreationAndModificationInfo(), userIndex),
				architecture.getScopeIncludePattern(), architecture.getScopeExcludePattern());
	}

	/**
	 * Each of the two user names may be null independently, giving a null user DTO for that side
	 * while the dates are passed through unchanged.
	 */
	private ArchitectureAssessmentDto.ArchitectureCreationModificationDto buildCreationModificationDto(ArchitectureCreationModificationInfo creationModificationInfo,
																									   UserIndex userIndex) throws StorageException {
		return new ArchitectureAssessmentDto.ArchitectureCreationModificationDto(
				resolveUser(userIndex, creationModificationInfo.getCreatedBy()),
				creationModificationInfo.getCreationDate(),
				resolveUser(userIndex, creationModificationInfo.getLastModifiedBy()),
				creationModificationInfo.getModificationDate());
	}

	/*
	 * Returns an UserDto with the name set. If the current user has the permission to do so and the user exists,
	 * first_name and last_name will also be initialized. If userName is null, the return value will be null.
	 */
	public ArchitectureAssessmentDto.ArchitectureCreationModificationDto.ArchitectureUserDto resolveUser(
			UserIndex userIndex, @Nullable String userName) throws StorageException {
		if (userName == null) {
			return null;
		}

		User resolvedUser = null;
		// The VIEW permission is checked against this specific user name; without it the index is
		// never queried and only the name is returned.
		if (permissions.hasBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW)) {
			resolvedUser = userIndex.getUser(userName);
		}

		// Reached both when permission was missing and when the index holds no such user, so both
		// cases yield a name-only DTO.
		if (resolvedUser == null) {
			return new ArchitectureAssessmentDto.ArchitectureCreationModificationDto.ArchitectureUserDto(userName, null,
					null);
		}

		return new ArchitectureAssessmentDto.ArchitectureCreationModificationDto.ArchitectureUserDto(userName,
				resolvedUser.getFirstName(), resolvedUser.getLastName());
	}

	private static List<ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto> buildDependencyPolicies(
			ArchitectureDefinition architecture, ArchitectureAssessmentInfo assessmentInfo,
			Map<UniformPath, List<TrackedFinding>> findingsByPath) {
		// Keys are (from type, to type) pairs of violating dependencies; values are the ids of the
		// findings created for them.
		ListMap<Pair<String, String>, String> findingIdsByDependency = ArchitectureAssessmentUtils
				.getViolationFindingsForArchitecture(architecture, findingsByPath);

		List<ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto> result = new ArrayList<>();

		// Regular and tolerated dependencies look up the same map, so a tolerated dependency also
		// gets a finding id if one is keyed on its pair.
		for (DependencyPolicyInfo policyInfo : assessmentInfo.getPolicies()) {
			List<ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> dependencies = buildTypeDependencies(
					architecture, policyInfo.getDependencies(), findingIdsByDependency);
			List<ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> toleratedDependencies = buildTypeDependencies(
					architecture, policyInfo.getToleratedDependencies(), findingIdsByDependency);

			result.add(
					new ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto(policyInfo.getFrom(), policyInfo.getTo(),
							policyInfo.getPoints(), policyInfo.getPolicyType(), policyInfo.getAssessmentType(),
							dependencies,
							toleratedDependencies));
		}

		return result;
	}

	private static List<ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> buildTypeDependencies(
			ArchitectureDefinition architecture, Collection<TypeDependencyInfo> dependencies,
			ListMap<Pair<String, String>, String> findingIdsByDependency) {
		List<ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto> result = new ArrayList<>(
				dependencies.size());

		for (TypeDependencyInfo dependency : dependencies) {
			result.add(buildTypeDependencyDto(architecture, dependency, findingIdsByDependency));
		}

		return result;
	}

	private static ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto buildTypeDependencyDto(
			ArchitectureDefinition architecture, TypeDependencyInfo dependency,
			ListMap<Pair<String, String>, String> findingIdsByDependency) {
		// When no finding is keyed on this pair, ids stays null and the DTO carries a null finding
		// id.
		List<String> ids = findingIdsByDependency.getCollection(new Pair<>(dependency.getFrom(), dependency.getTo()));

		String findingId = null;
		if (ids != null) {
			// Several findings for one pair, e.g. two for A to B, log a warning with count 2 and
			// then use the first id.
			if (ids.size() != 1) {
				LOGGER.warn(
						"Found {} findings for violation of dependency {} in architecture {}. Expected exactly one.",
						ids.size(), dependency, architecture.getName());
			}
			findingId = ids.getFirst();
		}

		return new ArchitectureAssessmentDto.ArchitectureDependencyPolicyDto.ArchitectureTypeDependencyDto(
				dependency.getFrom(), dependency.getTo(), dependency.getFromPath(), dependency.getToPath(),
				findingId);
	}

	private static ArchitectureAssessmentDto.ArchitectureComponentDto buildArchitectureComponentDto(
			ArchitectureDefinition architecture, ArchitectureComponentInfo component,
			Map<String, List<MelnevoIssueId>> matchedSpecItemIds, @Nullable Pattern typeSearchPattern) {
		// The node from the definition supplies the spec item mapping, code mappings and
		// description; the rest comes from the assessment info.
		ComponentNode componentNode = architecture.getComponentByName(component.name);
		// Recursion follows the assessed sub-component hierarchy, passing the same architecture,
		// spec ids and search pattern down to every level.
		List<ArchitectureAssessmentDto.ArchitectureComponentDto> subComponents = CollectionUtils.map(
				component.getSubComponents(),
				subComponent -> buildArchitectureComponentDto(architecture, subComponent, matchedSpecItemIds,
						typeSearchPattern));
		return new ArchitectureAssessmentDto.ArchitectureComponentDto(component.name, component.position,
				component.dimension, component.getMatchedTypes(), component.stereotype, subComponents,
				buildOverlaps(component), component.getRedundantIncludePatterns(), component.getNumberOfMatches(),
				componentNode.getSpecItemMapping(),
				matchedSpecItemIds.getOrDefault(component.name, Collections.emptyList()),
				getTypeSearchResults(componentNode, component, typeSearchPattern), componentNode.getCodeMappings(),
				componentNode.getDescription());
	}

	/**
	 * The raw overlap map and its inversion are sent together so both directions are available,
	 * e.g. A overlapping {B} also yields B mapped to {A}.
	 */
	private static ArchitectureAssessmentDto.ArchitectureComponentDto.OverlapsDto buildOverlaps(
			ArchitectureComponentInfo component) {
		SetMap<String, String> componentOverlaps = component.getComponentOverlaps();
		return new ArchitectureAssessmentDto.ArchitectureComponentDto.OverlapsDto(componentOverlaps.getRaw(),
				componentOverlaps.invert().getRaw());
	}

	/**
	 * Returns the matched types found by the type search, each paired with the include pattern that matches it.
	 */
	private static PairList<String, String> getTypeSearchResults(ComponentNode componentNode,
																 ArchitectureComponentInfo componentInfo,
																 @Nullable Pattern typeSearchPattern) {
		PairList<String, String> result = new PairList<>();
		// A null pattern means no search was requested, so every component gets an empty result
		// list instead of null.
		if (typeSearchPattern == null) {
			return result;
		}

		Map<String, String> matchedTypes = componentInfo.getMatchedTypes();
		for (String matchedType : matchedTypes.keySet()) {
			// find() accepts a match anywhere in the name, e.g. pattern "Dao" hits "com.x.UserDao"
			// without matching the whole string.
			if (typeSearchPattern.matcher(matchedType).find()) {
				String pattern = determineMatchingPattern(componentNode, matchedType);
				result.add(matchedType, pattern);
			}
		}

		return result;
	}

	/**
	 * Returns the first include pattern of the component that matches the given type.
	 */
	private static String determineMatchingPattern(ComponentNode component, String matchedType) {
		// Mappings are tried in their stored order and exclude mappings are skipped.
		// String.matches requires the include regex to cover the whole type name, unlike the
		// search's find().
		for (CodeMapping codeMapping : component.getCodeMappings()) {
			ECodeMappingType codeMappingType = codeMapping.getType();
			String pattern = codeMapping.getPattern();
			if (codeMappingType == ECodeMappingType.INCLUDE && matchedType.matches(pattern)) {
				return pattern;
			}
		}
		// Every matched type is expected to be covered by one of the component's include patterns;
		// if none matches, the assertion failure is reported with the type name.
		CCSMAssert.fail(
				"Obtained a matched type that is not matched by any include pattern: " + matchedType + "! This should never happen!");
		return null;
	}
}
