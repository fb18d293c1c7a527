/*
 * Builds architecture definitions for a Structured-Text code base from its package (pkg) and
 * library (lby) files, and returns each one as an XML file download. Both endpoints follow the
 * same path. They find the topmost pkg files under a path and the sub-packages those files
 * reference, create one component per declared library or program, and read `Dependency` lines
 * from each library's IEC.lby or Binary.lby into ALLOW_EXPLICIT policies. They can then add the
 * transitive closure of those policies. The GET endpoint starts from an empty architecture and
 * lays components out in rows ordered by dependencies. The POST endpoint keeps the components and
 * positions of an uploaded architecture and regenerates only its policies. A name-to-component map
 * is shared and filled in place by the component and dependency steps, so components must be
 * inserted before lby files are read.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.commons.EPolicyType;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionParser;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.DependencyPolicy;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Generate architectures matching a Structured-Text codebase (B&R Automation
 * Studio)
 */
@Path("api/projects/{project}/automation-studio-architecture")
public class StructuredTextArchitectureService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Size given to every generated component. Its width also serves as the horizontal step
	 * between components in a row, so the component at row index 2 gets x = 2 * 300 + 10 = 610.
	 */
	private static final Dimension GENERATED_COMPONENT_DIMENSION = new Dimension(300, 40);
	/**
	 * Added once as a left offset to each computed x position, not once per component.
	 */
	private static final int X_DISTANCE_BETWEEN_COMPONENTS = 10;
	/**
	 * Added to the component height to get the row pitch: rows sit 60 + 40 = 100 apart, at y = 0,
	 * 100, 200 and so on.
	 */
	private static final int Y_DISTANCE_BETWEEN_COMPONENTS = 60;

	/** File name of package file. */
	private static final String PACKAGE_FILE_NAME = "Package.pkg";

	/**
	 * Texts for the OpenAPI parameter docs, shared by both endpoints so the GET and POST
	 * parameters are described identically.
	 */
	private static final String PATH_PARAM_DESCRIPTION = "A uniform path to (recursively) search for lby, prg, and pkg files. Defaults to the project root folder (\"\"). We consider only the topmost pkg files and packages that are (transitively) included by them.";
	private static final String TRANSITIVE_DEPENDENCY_PARAMETER_DESCRIPTION = "Whether this service should generate all transitive dependencies that are implied by dependencies in the lby files but that are not explicitly listed in lby files.";
	private static final String IGNORED_LIBRARIES_PARAMETER_DESCRIPTION = "Libraries that are ignored by this service (no components are generated for these libraries and no dependencies from the library are generated). The format of this parameter is a comma-separated list of java regex expressions. For example `LIB_GENERAL,LIB_PARSING_.*`.";
	private static final String INSERT_MISSING_COMPONENTS_PARAMETER_DESCRIPTION = "Whether the service should insert components for packages that are present in the code, but currently not represented in the given architecture. Default value is true.";

	/**
	 * Creates a copy of the given architecture (including all components and
	 * constraints), but without any dependency policies.
	 */
	private static ArchitectureDefinition cloneExistingArchitectureWithoutPolicies(
			ArchitectureDefinition inputArchitectureDefinition) throws SolmeRioException {
		// Copies name, file-based flag, finding creation, scope patterns, legacy-mapping and
		// structure-only flags, but stamps new creation info with the current time instead of
		// reusing the input's.
		ArchitectureDefinition architecture = new ArchitectureDefinition(inputArchitectureDefinition.getName(),
				inputArchitectureDefinition.isFileBased(), inputArchitectureDefinition.getFindingCreation(),
				inputArchitectureDefinition.getScopeIncludePattern(),
				inputArchitectureDefinition.getScopeExcludePattern(),
				new ArchitectureCreationModificationInfo("Melnevo", System.currentTimeMillis()),
				inputArchitectureDefinition.isLegacyCodeMapping(), inputArchitectureDefinition.isStructureOnly());
		// Constraints are carried over unchanged; only dependency policies are dropped, so the
		// update endpoint can rebuild them from the current lby files.
		architecture.addConstraints(inputArchitectureDefinition.getConstraints());
		// Only top-level components are visited here; cloneComponent recurses into the nested
		// ones.
		for (ComponentNode componentData : inputArchitectureDefinition.getSubComponents()) {
			architecture.addSubComponent(cloneComponent(componentData));
		}
		return architecture;
	}

	/**
	 * Deep-clones the given node (including all sub-components), without its
	 * policies.
	 */
	private static ComponentNode cloneComponent(ComponentNode inputNode) {
		// Keeps the existing position, dimension and stereotype, which is what lets the update
		// endpoint preserve a manually arranged layout.
		ComponentNode component = new ComponentNode(inputNode.getName(), inputNode.getPosition(),
				inputNode.getDimension(), inputNode.getStereotype());
		component.setDescription(inputNode.getDescription());
		// Include and exclude patterns are re-added as strings, so the clone does not share
		// pattern objects with the input node.
		inputNode.getIncludePatterns().asStringList().forEach(component::addIncludePattern);
		inputNode.getExcludePatterns().asStringList().forEach(component::addExcludePattern);
		// Recursion goes as deep as the input tree; policies of nested nodes are dropped as well.
		for (ComponentNode subComponent : inputNode.getSubComponents()) {
			component.addSubComponent(cloneComponent(subComponent));
		}
		return component;
	}

	private static List<Pattern> buildIgnoredLibrariesPatterns(String ignoredLibraryRegexes) {
		// The query value is a comma-separated list, and each entry becomes its own pattern.
		// Callers test names with matches(), so a pattern must cover the whole name:
		// "LIB_PARSING_.*" matches "LIB_PARSING_XML" but not "MY_LIB_PARSING_XML".
		String[] libraryRegexes = ignoredLibraryRegexes.split(",");
		List<Pattern> patterns = new ArrayList<>();
		for (String regex : libraryRegexes) {
			try {
				patterns.add(Pattern.compile(regex));
			} catch (PatternSyntaxException e) {
				// A malformed entry aborts the whole request and names the offending regex, rather
				// than being silently skipped.
				throw new IllegalArgumentException("Could not compile java regex " + regex, e);
			}
		}
		return patterns;
	}

	/**
	 * Adds components for every library or program declared in the given package
	 * files to the given architecture.
	 * <p>
	 * Returns a mapping from library/program names to the ComponentNodes that have
	 * been created for them.
	 */
	private static HashMap<String, ComponentNode> insertComponentsForPackageFiles(
			BasicTokenElementIndex basicTokenElementIndex, ArchitectureDefinition architectureWithoutPositioning,
			List<String> pkgPaths, List<Pattern> ignoredLibrariesPatterns) throws StorageException {
		// Result map from declared library or program name to its new component. It is later
		// passed to insertDependencyFromLibraryFile, which looks up and adds components by the
		// same key.
		HashMap<String, ComponentNode> componentsByPackageName = new HashMap<>();
		// Remembers which pkg file first declared each name. The first declaration wins, and later
		// ones are only logged.
		HashMap<String, String> createdComponentOrigins = new HashMap<>();
		for (BasicTokenElementInfo element : basicTokenElementIndex.getTokenElements(pkgPaths)) {
			// Per-file map that is merged into the result after the file is done. Since every name
			// put here was checked against createdComponentOrigins first, a merge never replaces
			// an entry.
			HashMap<String, ComponentNode> createdComponents = new HashMap<>();
			for (String libraryName : extractDeclaredLibraryOrProgramNames(element)) {
				// The duplicate check runs before the ignore check, and ignored names are never
				// recorded as origins, so repeated ignored names produce no warning.
				if (createdComponentOrigins.get(libraryName) != null) {
					LOGGER.warn("found duplicate library name " + libraryName + " in "
							+ createdComponentOrigins.get(libraryName) + " and " + element.getUniformPath());
					continue;
				}

				if (ignoredLibrariesPatterns.stream().anyMatch(pattern -> pattern.matcher(libraryName).matches())) {
					// no component for ignored libraries
					continue;
				}

				createdComponentOrigins.put(libraryName, element.getUniformPath());
				// Passing a null position makes createComponentNode place the component by the
				// current component count. The GET endpoint discards these positions in
				// generateComponentPositions anyway.
				ComponentNode component = createComponentNode(element, architectureWithoutPositioning, libraryName,
						null);
				architectureWithoutPositioning.addSubComponent(component);
				createdComponents.put(libraryName, component);
			}
			componentsByPackageName.putAll(createdComponents);
		}
		return componentsByPackageName;
	}

	/**
	 * Inserts components for the libraries and programs declared in the pkg files
	 * for which no component already exists in the given architecture.
	 * <p>
	 * This can happen if a library was added in the code but the architecture has
	 * not yet been modified to account for this library.
	 * <p>
	 * We insert the components in a new row (with y=max_y +
	 * Y_DISTANCE_BETWEEN_COMPONENTS + GENERATED_COMPONENT_DIMENSION.height).
	 */
	private static void insertComponentsForNewPackageFiles(BasicTokenElementIndex basicTokenElementIndex,
			ArchitectureDefinition architectureWithManualPositioning, List<String> pkgPaths,
			HashMap<String, ComponentNode> componentsByPackageName, List<Pattern> ignoredLibrariesPatterns)
			throws StorageException {
		// Only collected for the closing log message.
		List<String> newComponentPaths = new ArrayList<>();
		// Computed once, before any insertion, so all components added by this call share a single
		// new row below everything already present.
		int newRowY = getNextEmptyRowYPosition(architectureWithManualPositioning);
		int createdNodesInNewRow = 0;
		for (BasicTokenElementInfo element : basicTokenElementIndex.getTokenElements(pkgPaths)) {
			for (String libraryName : extractDeclaredLibraryOrProgramNames(element)) {
				// The map also receives each component added by this loop, so a name declared in
				// two pkg files is inserted only once.
				if (componentsByPackageName.get(libraryName) != null) {
					// a component for this library already exists
					continue;
				}

				if (ignoredLibrariesPatterns.stream().anyMatch(pattern -> pattern.matcher(libraryName).matches())) {
					// no component for ignored libraries
					continue;
				}

				newComponentPaths.add(element.getUniformPath());
				// The n-th new component (counted from 0) goes to x = n * 300 + 10; the third one
				// lands at x = 610.
				Point position = new Point(
						createdNodesInNewRow * GENERATED_COMPONENT_DIMENSION.width + X_DISTANCE_BETWEEN_COMPONENTS,
						newRowY);
				createdNodesInNewRow++;
				ComponentNode component = createComponentNode(element, architectureWithManualPositioning, libraryName,
						position);

				architectureWithManualPositioning.addSubComponent(component);
				componentsByPackageName.put(libraryName, component);
			}
		}
		// Logged at warn level even when nothing was added, in which case the list is empty.
		LOGGER.warn("Added new architecture components for these paths:\n"
				+ StringUtils.concat(CollectionUtils.sort(newComponentPaths), "\n"));
	}

	/**
	 * Returns the next empty row y position in the given architecture.
	 */
	private static int getNextEmptyRowYPosition(ArchitectureDefinition architectureWithManualPositioning) {
		// Starting at 0 means an architecture without components, or with only negative y
		// positions, gets its new row at y = 100.
		int maxY = 0;
		// Only each component's top edge is considered, not its height. A topmost component at y =
		// 200 yields 200 + 60 + 40 = 300.
		for (ComponentNode component : architectureWithManualPositioning.getAllComponents()) {
			int yPosition = component.getPosition().y;
			if (yPosition > maxY) {
				maxY = yPosition;
			}
		}
		return maxY + Y_DISTANCE_BETWEEN_COMPONENTS + GENERATED_COMPONENT_DIMENSION.height;
	}

	/**
	 * Makes the dependency relation transitively closed. If A depends on B and B on C, then A also
	 * gets an explicit A to C policy.
	 */
	private static void addTransitiveDependencies(ArchitectureDefinition architectureWithoutPositioning)
			throws SolmeRioException {
		// Each component is handled exactly once. The order does not matter, because each node's
		// full reachable set is computed from scratch.
		HashSet<ComponentNode> toBeProcessed = new HashSet<>(architectureWithoutPositioning.getAllComponents());
		int addedTransitiveDependencies = 0;
		while (!toBeProcessed.isEmpty()) {
			ComponentNode currentRoot = CollectionUtils.getAny(toBeProcessed);
			toBeProcessed.remove(currentRoot);
			// A fresh seen set per root keeps earlier traversals from hiding nodes reachable from
			// this root. Policies added for earlier roots show up in getAllPolicies, but they only
			// shortcut paths that already exist.
			for (ComponentNode successor : getTransitiveSuccessors(currentRoot, architectureWithoutPositioning,
					new HashSet<>())) {
				// Skips targets that already have a policy from this root, so existing policies
				// keep their type and points.
				if (!currentRoot.hasPolicyTo(successor)) {
					currentRoot
							.addPolicy(new DependencyPolicy(currentRoot, successor, EPolicyType.ALLOW_EXPLICIT, null));
					addedTransitiveDependencies++;
				}
			}
		}
		LOGGER.warn("Added " + addedTransitiveDependencies + " transitive dependencies");
	}

	/** Returns the direct successors of the given node. */
	private static Collection<ComponentNode> getDirectSuccessors(ComponentNode node,
			ArchitectureDefinition architecture) {
		// Matches sources by name rather than by object identity, and scans every policy in the
		// architecture on each call.
		return architecture.getAllPolicies().stream()
				.filter(dependencyPolicy -> dependencyPolicy.getSource().getName().equals(node.getName()))
				.map(Dependency::getTarget).collect(Collectors.toList());
	}

	/** Returns all successors (direct and transitive) of the given node. */
	private static Set<ComponentNode> getTransitiveSuccessors(ComponentNode currentNode,
			ArchitectureDefinition architecture, HashSet<ComponentNode> seenNodes) {
		// seenNodes guarantees we don't process a node more than once
		seenNodes.add(currentNode);
		// seenNodes is shared across the whole recursion. A successor already seen is still added
		// to the result, but it is not expanded again, which is what ends the recursion on
		// dependency cycles.
		Set<ComponentNode> successors = new HashSet<>();
		for (ComponentNode successorNode : getDirectSuccessors(currentNode, architecture)) {
			successors.add(successorNode);
			if (!seenNodes.contains(successorNode)) {
				successors.addAll(getTransitiveSuccessors(successorNode, architecture, seenNodes));
			}
		}
		return successors;
	}

	/**
	 * Creates a copy of the given architecture in which the components are laid
	 * out in rows following a topological order of their dependencies.
	 */
	private static ArchitectureDefinition generateComponentPositions(
			ArchitectureDefinition architectureWithoutPositioning) throws SolmeRioException {
		// The copy starts empty and reuses the input's creation info. Components are then
		// re-created with positions, and policies are re-wired between the new objects.
		ArchitectureDefinition architecture = createArchitectureDefinition(
				architectureWithoutPositioning.getCreationAndModificationInfo());

		// Both functions resolve edges by component name through the input architecture's
		// policies. Predecessors are the sources of policies whose target has this name.
		Function<ComponentNode, Collection<ComponentNode>> getSuccessors = component -> getDirectSuccessors(component,
				architectureWithoutPositioning);
		Function<ComponentNode, Collection<ComponentNode>> getPredecessors = component -> architectureWithoutPositioning
				.getAllPolicies().stream()
				.filter(dependencyPolicy -> dependencyPolicy.getTarget().getName().equals(component.getName()))
				.map(Dependency::getSource).collect(Collectors.toList());
		// The log below treats the second element of the result as the nodes found on dependency
		// cycles.
		Pair<List<ComponentNode>, Set<ComponentNode>> topSortResult = CollectionUtils
				.topSort(architectureWithoutPositioning.getAllComponents(), getSuccessors);
		// Logged even when no cycles were found, giving an empty list.
		LOGGER.warn("Found dependency cycles involving these nodes: " + topSortResult.getSecond().stream()
				.map(ComponentNode::getName).collect(Collectors.joining(", ")));
		// A deque lets each row take the leading elements of the sorted order with pop().
		Deque<ComponentNode> sortedComponents = new ArrayDeque<>(topSortResult.getFirst());

		// add nodes in rows. We can put all nodes that have incoming edges only from
		// nodes in previous rows into a new row.
		Set<ComponentNode> addedComponents = new HashSet<>();
		// Rows start at the top and move down by 100 per row.
		int yPosition = 0;
		while (!sortedComponents.isEmpty()) {
			// addedComponents only grows after a row is chosen, so a component joins a row only if
			// all its predecessors sit in earlier rows. Example: with A to B, A to C and B to D
			// sorted A, B, C, D, the rows are A, then B and C, then D.
			List<ComponentNode> toAddInThisRow = getComponentsForNewRow(getPredecessors, sortedComponents,
					addedComponents);
			// x advances by the component width within a row, starting at 10 for the first
			// component.
			for (int i = 0; i < toAddInThisRow.size(); i++) {
				Point position = new Point(
						i * GENERATED_COMPONENT_DIMENSION.width + X_DISTANCE_BETWEEN_COMPONENTS,
						yPosition);
				ComponentNode compWithoutPosition = toAddInThisRow.get(i);
				// Only name, stereotype and include patterns are carried over; the new node always
				// gets the standard generated size.
				ComponentNode compWithPosition = new ComponentNode(compWithoutPosition.getName(), position,
						new Dimension(GENERATED_COMPONENT_DIMENSION), compWithoutPosition.getStereotype());
				for (String includeRegex : compWithoutPosition.getIncludePatterns().asStringList()) {
					compWithPosition.addIncludePattern(includeRegex);
				}
				architecture.addSubComponent(compWithPosition);
				// The original node is recorded, because getPredecessors returns nodes of the
				// unpositioned architecture.
				addedComponents.add(compWithoutPosition);
			}
			yPosition += Y_DISTANCE_BETWEEN_COMPONENTS + GENERATED_COMPONENT_DIMENSION.height;
		}

		// add dependencies
		for (DependencyPolicy policy : architectureWithoutPositioning.getSortedPolicies()) {
			architecture.getComponentByName(policy.getSource().getName())
					.addPolicy(new DependencyPolicy(
							architecture.getComponentByName(policy.getSource().getName()),
							architecture.getComponentByName(policy.getTarget().getName()),
							policy.getType(), policy.getPoints()));
		}
		return architecture;
	}

	/**
	 * Removes and returns the leading sorted components whose predecessors are all
	 * already added.
	 */
	private static List<ComponentNode> getComponentsForNewRow(
			Function<ComponentNode, Collection<ComponentNode>> getPredecessors, Deque<ComponentNode> sortedComponents,
			Set<ComponentNode> addedComponents) {
		// Stops at the first component with an unplaced predecessor, even if later components
		// could fit, so rows keep the topological order. As long as that order lists every
		// predecessor first, each call takes at least one component.
		List<ComponentNode> componentsForNewRow = new ArrayList<>();
		while (!sortedComponents.isEmpty()) {
			Collection<ComponentNode> predecessors = getPredecessors.apply(sortedComponents.peek());
			if (!addedComponents.containsAll(predecessors)) {
				break;
			}
			componentsForNewRow.add(sortedComponents.pop());
		}
		return componentsForNewRow;
	}

	private static ArchitectureDefinition createEmptyArchitecture() throws SolmeRioException {
		// Fresh creation info with the current time, used only for newly generated architectures.
		ArchitectureCreationModificationInfo creationInfo = new ArchitectureCreationModificationInfo("Melnevo",
				System.currentTimeMillis());
		return createArchitectureDefinition(creationInfo);
	}

	private static ArchitectureDefinition createArchitectureDefinition(
			ArchitectureCreationModificationInfo creationInfo) throws SolmeRioException {
		// A file-based architecture with fixed name "lby_arch.architecture", no finding creation
		// and empty scope include and exclude patterns.
		return new ArchitectureDefinition("lby_arch.architecture", true, EFindingCreationType.NONE, "", "",
				creationInfo);
	}

	private static List<String> collectRelevantLibraryPaths(BasicTokenElementIndex basicTokenElementIndex,
			List<String> pkgPaths, Set<String> allLbyPaths) throws StorageException {
		// May list the same library folder twice when it holds both lby variants; both are read as
		// dependency sources.
		List<String> relevantLbyPaths = new ArrayList<>();
		for (String pkgPath : pkgPaths) {
			BasicTokenElementInfo element = basicTokenElementIndex.getTokenElement(pkgPath);
			// Uses the same line parsing as extractDeclaredLibraryOrProgramNames, so every
			// component created from a pkg file is matched with its lby files.
			for (String line : StringUtils.splitLines(element.getText())) {
				Optional<String> declaredLibraryName = extractDeclaredLibraryOrProgramNameFromLine(line);
				if (!declaredLibraryName.isEmpty()) {
					String libraryName = declaredLibraryName.get();
					// The library folder is a sibling of the pkg file. For
					// "Logical/Libs/Package.pkg" and library "MathLib" the candidate is
					// "Logical/Libs/MathLib/IEC.lby".
					String potentialLbyPath = StringUtils.stripSuffix(pkgPath, "/" + PACKAGE_FILE_NAME) + "/"
							+ libraryName + "/IEC.lby";
					// Only lby files that exist in the indexed paths under the requested uniform
					// path are kept; missing ones are silently skipped.
					if (allLbyPaths.contains(potentialLbyPath)) {
						relevantLbyPaths.add(potentialLbyPath);
					}
					potentialLbyPath = StringUtils.stripSuffix(pkgPath, "/" + PACKAGE_FILE_NAME) + "/" + libraryName
							+ "/Binary.lby";
					if (allLbyPaths.contains(potentialLbyPath)) {
						relevantLbyPaths.add(potentialLbyPath);
					}
				}
			}
		}
		return relevantLbyPaths;
	}

	/**
	 * Returns the root pkg files among the given paths together with the pkg files
	 * of all (transitively) included sub-packages.
	 */
	private static List<String> collectRelevantPackagePaths(BasicTokenElementIndex basicTokenElementIndex,
			List<String> allPaths) throws StorageException {
		// The set copy serves the existence checks during the sub-package recursion.
		List<String> pkgPaths = CollectionUtils.filter(allPaths, path -> path.endsWith(".pkg"));
		ArrayList<String> relevantPackagePaths = new ArrayList<>();
		Set<String> pkgPathsSet = new HashSet<>(pkgPaths);
		// Roots come first, each followed by the pkg files it reaches through references, so
		// unreferenced nested pkg files are never considered.
		for (String rootPkgFilePath : determineRootPkgPaths(pkgPaths)) {
			relevantPackagePaths.add(rootPkgFilePath);
			relevantPackagePaths.addAll(
					collectRelevantSubPackageFilesInPackage(rootPkgFilePath, basicTokenElementIndex, pkgPathsSet));
		}
		return relevantPackagePaths;
	}

	/**
	 * Recursively collects the pkg files of the sub-packages referenced in the
	 * given pkg file.
	 * <p>
	 * Only referenced sub-packages are considered, so unreferenced folders that
	 * contain pkg files are not included.
	 */
	private static List<String> collectRelevantSubPackageFilesInPackage(String rootPkgFilePath,
			BasicTokenElementIndex basicTokenElementIndex, Set<String> allPkgPaths) throws StorageException {
		List<String> relevantPaths = new ArrayList<>();
		// The index is assumed to hold a token element for every path passed in; all callers pass
		// paths taken from the same index.
		String pkgFileContents = basicTokenElementIndex.getTokenElement(rootPkgFilePath).getText();
		// The folder keeps its trailing slash: "A/Package.pkg" becomes "A/", and sub-package "B"
		// becomes "A/B/Package.pkg".
		String pkgFolder = StringUtils.stripSuffix(rootPkgFilePath, PACKAGE_FILE_NAME);
		for (String subPackageName : extractSubPackageNames(pkgFileContents)) {
			String potentialSubPkgPath = pkgFolder + subPackageName + "/" + PACKAGE_FILE_NAME;
			// Referenced sub-packages without a pkg file under the requested path are skipped
			// along with anything below them.
			if (allPkgPaths.contains(potentialSubPkgPath)) {
				relevantPaths.add(potentialSubPkgPath);
				// Each level descends one folder deeper, so the recursion ends once no referenced
				// pkg file exists further down.
				relevantPaths.addAll(collectRelevantSubPackageFilesInPackage(potentialSubPkgPath, basicTokenElementIndex,
						allPkgPaths));
			}
		}
		return relevantPaths;
	}

	/**
	 * Returns only root packages (i.e. filters out nested pkg paths).
	 */
	private static List<String> determineRootPkgPaths(List<String> pkgPaths) {
		// Holds root folders with a trailing slash, matching the form produced by
		// determineAllParentFolderPaths.
		Set<String> rootPkgFolders = new HashSet<>();
		List<String> rootPkgPaths = new ArrayList<>();
		// Sorting by slash count visits shallower pkg files first, so a parent root is always
		// registered before any nested pkg file is checked against it.
		for (String pkgPath : CollectionUtils.sort(pkgPaths,
				Comparator.comparingInt(path -> StringUtils.countCharacter(path, '/')))) {
			// Only files named exactly Package.pkg inside some folder count; other .pkg names and
			// a Package.pkg without a folder are skipped.
			if (!pkgPath.endsWith("/" + PACKAGE_FILE_NAME)) {
				continue;
			}
			String pkgFolderPath = StringUtils.stripSuffix(pkgPath, PACKAGE_FILE_NAME);
			List<String> parentPaths = determineAllParentFolderPaths(pkgFolderPath);
			// Example: given "A/Package.pkg", "A/B/Package.pkg" and "C/Package.pkg", the roots are
			// "A/Package.pkg" and "C/Package.pkg", because "A/" is a parent of "A/B/".
			if (CollectionUtils.intersectionSet(rootPkgFolders, parentPaths).isEmpty()) {
				// we could not find any of its parents in rootPackages -> the
				// current path must be a root package path:
				rootPkgFolders.add(pkgFolderPath);
				rootPkgPaths.add(pkgPath);
			}
		}
		return rootPkgPaths;
	}

	private static List<String> determineAllParentFolderPaths(String pkgFolderPath) {
		// For a folder with segments A, B, C this returns "A/" and "A/B/". The folder itself is
		// excluded, because the loop stops before the last segment.
		List<String> segments = Arrays.asList(FileSystemUtils.getPathSegments(pkgFolderPath));
		List<String> parentPaths = new ArrayList<>();
		for (int i = 1; i < segments.size(); i++) {
			String parentPath = StringUtils.concat(segments.subList(0, i), "/");
			parentPaths.add(parentPath + "/");
		}
		return parentPaths;
	}

	private static void insertDependencyFromLibraryFile(BasicTokenElementInfo element,
			ArchitectureDefinition architecture, HashMap<String, ComponentNode> createdComponents,
			List<Pattern> ignoredLibrariesPatterns) throws SolmeRioException {
		// The owning library is the folder directly above the lby file, so ".../MathLib/IEC.lby"
		// yields "MathLib".
		String[] pathSegments = FileSystemUtils.getPathSegments(element.getUniformPath());
		String packageName = pathSegments[pathSegments.length - 2];
		ComponentNode currentComponent = createdComponents.get(packageName);
		// Lby files of ignored libraries, or of libraries without a component, contribute no
		// dependencies at all.
		if (currentComponent == null) {
			LOGGER.warn("ignoring dependencies from package " + packageName);
			return;
		}
		// Extracts the ObjectName attribute value: from `<Dependency ObjectName="Foo" />` the
		// group is "Foo".
		Pattern objectNamePattern = Pattern.compile(" ObjectName=\"([^\"]*)\"");
		String prefix = "<Dependency ObjectName=\"";
		String suffix = "\" />";
		// Computed once per lby file, so all placeholder components created for one file share
		// that row.
		int nextRowY = getNextEmptyRowYPosition(architecture);
		for (String line : StringUtils.splitLines(element.getText())) {
			line = line.trim();

			// Only lines that are entirely one self-closing Dependency element after trimming are
			// read; multi-line elements are skipped.
			if (!line.startsWith(prefix) || !line.endsWith(suffix)) {
				continue;
			}

			Matcher matcher = objectNamePattern.matcher(line);
			if (!matcher.find()) {
				LOGGER.error("Could not parse object name from line \"" + line + "\" in " + element.getUniformPath());
				continue;
			}

			String dependencyTargetName = matcher.group(1);

			ComponentNode targetComponent = createdComponents.get(dependencyTargetName);
			// An ignored target is skipped only if it has no component yet, so an existing
			// component matching an ignore pattern still receives dependencies.
			if (targetComponent == null && ignoredLibrariesPatterns.stream()
					.anyMatch(pattern -> pattern.matcher(dependencyTargetName).matches())) {
				// we do not generate any dependencies targeting ignored libraries
				continue;
			}

			// Unknown targets get a small placeholder component at x = 10 in the next empty row.
			// It is registered in the shared map, so later references from other files reuse it.
			if (targetComponent == null) {
				Point position = new Point(X_DISTANCE_BETWEEN_COMPONENTS, nextRowY);
				targetComponent = new ComponentNode(dependencyTargetName, position, new Dimension(20, 40),
						EStereotype.NONE);
				architecture.addSubComponent(targetComponent);
				createdComponents.put(dependencyTargetName, targetComponent);
			}

			// Repeated dependencies within one file, or across the IEC and Binary variants, are
			// logged and added only once.
			if (currentComponent.getPolicyTo(targetComponent) != null) {
				LOGGER.warn("Duplicate dependency to " + dependencyTargetName + " in " + element.getUniformPath());
				continue;
			}
			// Every parsed dependency becomes an ALLOW_EXPLICIT policy without routing points.
			currentComponent
					.addPolicy(new DependencyPolicy(currentComponent, targetComponent, EPolicyType.ALLOW_EXPLICIT, null));
		}
	}

	/**
	 * Returns the names for libraries or programs declared in the given pkg file.
	 */
	private static List<String> extractDeclaredLibraryOrProgramNames(BasicTokenElementInfo element) {
		// Order follows the line order of the pkg file, which decides the order in which
		// components are added.
		List<String> libraryNames = new ArrayList<>();
		for (String line : StringUtils.splitLines(element.getText())) {
			Optional<String> declaredLibraryName = extractDeclaredLibraryOrProgramNameFromLine(line);
			if (declaredLibraryName.isPresent()) {
				libraryNames.add(declaredLibraryName.get());
			}
		}
		return libraryNames;
	}

	/**
	 * Extracts the library name declared in the given line (stripped of leading and
	 * trailing whitespace), or an empty optional if the given line does not declare
	 * a library or program.
	 */
	private static Optional<String> extractDeclaredLibraryOrProgramNameFromLine(String line) {
		// Only single-line Library and Program elements are recognised. For `<Object
		// Type="Library" Language="IEC">MathLib</Object>` the name is the text after the last '>'
		// before the closing tag, "MathLib". Package elements are left to extractSubPackageNames.
		line = line.trim();
		if (line.startsWith("<Object Type=\"Library\"") && line.endsWith("</Object>")) {
			String libraryName = StringUtils.stripSuffix(line, "</Object>");
			return Optional.of(libraryName.substring(libraryName.lastIndexOf(">") + 1));
		} else if (line.startsWith("<Object Type=\"Program\"") && line.endsWith("</Object>")) {
			String programName = StringUtils.stripSuffix(line, "</Object>");
			return Optional.of(programName.substring(programName.lastIndexOf(">") + 1));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Creates a new ComponentNode for the given library name with the given
	 * position (or a position generated from the number of existing components if
	 * the given position is null).
	 * <p>
	 * The include pattern will include all children in this package.
	 */
	private static ComponentNode createComponentNode(BasicTokenElementInfo element,
			ArchitectureDefinition architecture, String libraryName, Point position) {
		// The fallback stacks components vertically at x = 0, stepping by the component width:
		// with 3 existing components, y = 3 * 300 + 10 = 910.
		if (position == null) {
			int numberOfComponents = architecture.getAllComponents().size();
			position = new Point(0, numberOfComponents * GENERATED_COMPONENT_DIMENSION.width
					+ X_DISTANCE_BETWEEN_COMPONENTS);
		}
		ComponentNode component = new ComponentNode(libraryName, position,
				new Dimension(GENERATED_COMPONENT_DIMENSION), EStereotype.NONE);

		// The include pattern covers everything in the library folder next to the pkg file: for
		// "Logical/Libs/Package.pkg" and "MathLib" it is "Logical/Libs/MathLib/.*".
		component.addIncludePattern(
				StringUtils.stripSuffix(element.getUniformPath(),
						FileSystemUtils.getLastPathSegment(element.getUniformPath()))
						+ libraryName
						+ "/.*");
		return component;
	}

	/**
	 * Returns the names for sub-packages declared in the given pkg file content.
	 */
	private static List<String> extractSubPackageNames(String pkgFileContent) {
		// Uses the same single-line parsing as extractDeclaredLibraryOrProgramNameFromLine, but
		// for Package elements.
		List<String> subPackageNames = new ArrayList<>();
		for (String line : StringUtils.splitLines(pkgFileContent)) {
			line = line.trim();

			if (line.startsWith("<Object Type=\"Package\"") && line.endsWith("</Object>")) {
				String subPackageName = StringUtils.stripSuffix(line, "</Object>");
				subPackageName = subPackageName.substring(subPackageName.lastIndexOf(">") + 1);
				subPackageNames.add(subPackageName);
			}
		}
		return subPackageNames;
	}

	@GET
	@Operation(summary = "Generate a new architecture", description = "Generates a Structured-Text-Code architecture from .lby, .prg, and .pkg files in an B&R Automation Studio project", tags = {
			"Source Code" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response generateNewArchitecture(
			@Parameter(description = PATH_PARAM_DESCRIPTION) @QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@Parameter(description = TRANSITIVE_DEPENDENCY_PARAMETER_DESCRIPTION) @QueryParam("generate-transitive-dependencies") @DefaultValue("true") boolean generateTransitiveDependencies,
			@Parameter(description = IGNORED_LIBRARIES_PARAMETER_DESCRIPTION) @QueryParam("ignored-libraries") @DefaultValue("") String ignoredLibraries,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws SolmeRioException {
		// The index is opened at the state chosen by the optional commit parameter, so the
		// architecture reflects that revision.
		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class,
				determineHistoryOption(commit));

		// Every later step works only on paths under this prefix, including the lby existence
		// checks.
		List<String> allPaths = basicTokenElementIndex.getUniformPathsStartingWith(uniformPath.toString());
		ArchitectureDefinition architectureWithoutPositioning = StructuredTextArchitectureService
				.createEmptyArchitecture();

		List<String> pkgPaths = collectRelevantPackagePaths(basicTokenElementIndex, allPaths);
		List<Pattern> ignoredLibrariesPatterns = buildIgnoredLibrariesPatterns(ignoredLibraries);

		LOGGER.info("Generation step considers these package files: \n" + StringUtils.concat(pkgPaths, "\n"));
		// Components must exist before lby files are read; insertDependencyFromLibraryFile ignores
		// lby files whose folder name has no entry in this map.
		HashMap<String, ComponentNode> componentsByPackageName = insertComponentsForPackageFiles(
				basicTokenElementIndex, architectureWithoutPositioning, pkgPaths, ignoredLibrariesPatterns);

		// Only lby files next to a declared library or program in a relevant pkg file are read.
		List<String> lbyPaths = collectRelevantLibraryPaths(basicTokenElementIndex, pkgPaths,
				new HashSet<>(CollectionUtils.filter(allPaths, path -> path.endsWith(".lby"))));

		LOGGER.info("Generation step considers these library files: \n" + StringUtils.concat(lbyPaths, "\n"));
		for (BasicTokenElementInfo element : basicTokenElementIndex.getTokenElements(lbyPaths)) {
			insertDependencyFromLibraryFile(element, architectureWithoutPositioning, componentsByPackageName,
					ignoredLibrariesPatterns);
		}

		// Closure is computed before layout, so the added edges also decide the row structure.
		if (generateTransitiveDependencies) {
			addTransitiveDependencies(architectureWithoutPositioning);
		}

		ArchitectureDefinition architecture = generateComponentPositions(architectureWithoutPositioning);
		// Validation only logs failures; the response is built even if re-parsing fails.
		validateArchitecture(architecture);
		return wrapInResponse(architecture);
	}

	@POST
	@Operation(summary = "Update dependencies in a given architecture", description = "Updates dependencies in a given architecture (generated by the new-architecture service) "
			+ "with dependencies and (optionally) packages from the current repository state", tags = {
					"Source Code" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response updateArchitecture(
			@Parameter(description = PATH_PARAM_DESCRIPTION) @QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@Parameter(description = TRANSITIVE_DEPENDENCY_PARAMETER_DESCRIPTION) @QueryParam("generate-transitive-dependencies") @DefaultValue("true") boolean generateTransitiveDependencies,
			@Parameter(description = IGNORED_LIBRARIES_PARAMETER_DESCRIPTION) @QueryParam("ignored-libraries") @DefaultValue("") String ignoredLibraries,
			@Parameter(description = INSERT_MISSING_COMPONENTS_PARAMETER_DESCRIPTION) @QueryParam("insert-missing-components") @DefaultValue("true") boolean insertMissingComponents,
			@Parameter(required = true, schema = @Schema(type = "string", format = "binary"), description = "The existing architecture file that should be updated based on current pkg and lby files in the repository. We primarily reuse the component positions from this existing architecture.") @FormDataParam("data") FormDataBodyPart architecture,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws SolmeRioException, IOException {
		// The uploaded architecture XML is parsed first, so a malformed upload fails before the
		// index is opened.
		String architectureInfoString = readBodyPart(architecture);
		ArchitectureDefinition inputArchitectureDefinition = new ArchitectureDefinitionParser("updated architecture",
				architectureInfoString).parse();

		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class,
				determineHistoryOption(commit));
		// Components and positions from the upload are kept; every policy is rebuilt from the
		// current lby files, so dependencies removed from the code disappear.
		ArchitectureDefinition architectureWithManualPositioning = cloneExistingArchitectureWithoutPolicies(
				inputArchitectureDefinition);

		List<String> allPaths = basicTokenElementIndex.getUniformPathsStartingWith(uniformPath.toString());

		List<String> pkgPaths = collectRelevantPackagePaths(basicTokenElementIndex, allPaths);
		List<Pattern> ignoredLibrariesPatterns = buildIgnoredLibrariesPatterns(ignoredLibraries);

		LOGGER.info("Generation step considers these package files: \n" + StringUtils.concat(pkgPaths, "\n"));
		HashMap<String, ComponentNode> componentsByPackageName = new HashMap<>();
		// Components are keyed by the last "/" part of their name, so a component named
		// "Group/MathLib" is matched to library "MathLib".
		for (ComponentNode component : architectureWithManualPositioning.getAllComponents()) {
			componentsByPackageName.put(StringUtils.getLastPart(component.getName(), "/"), component);
		}

		// With insertion off, libraries missing from the uploaded architecture get no component,
		// and their lby files are skipped in the dependency step. Unknown dependency targets still
		// become placeholder components.
		if (insertMissingComponents) {
			insertComponentsForNewPackageFiles(basicTokenElementIndex, architectureWithManualPositioning, pkgPaths,
					componentsByPackageName, ignoredLibrariesPatterns);
		}

		List<String> lbyPaths = collectRelevantLibraryPaths(basicTokenElementIndex, pkgPaths,
				new HashSet<>(CollectionUtils.filter(allPaths, path -> path.endsWith(".lby"))));

		LOGGER.info("Generation step considers these library files: \n" + StringUtils.concat(lbyPaths, "\n"));
		for (BasicTokenElementInfo element : basicTokenElementIndex.getTokenElements(lbyPaths)) {
			insertDependencyFromLibraryFile(element, architectureWithManualPositioning, componentsByPackageName,
					ignoredLibrariesPatterns);
		}
		// Unlike the GET endpoint, no re-layout follows; new policies are drawn between the
		// existing positions.
		if (generateTransitiveDependencies) {
			addTransitiveDependencies(architectureWithManualPositioning);
		}
		validateArchitecture(architectureWithManualPositioning);
		return wrapInResponse(architectureWithManualPositioning);
	}

	private void validateArchitecture(ArchitectureDefinition architecture) {
		// Round-trips the architecture through XML and the parser to detect definitions that could
		// not be loaded again.
		try {
			String archXML = ArchitectureEditorUtils.architectureDefinitionToXML(architecture,
					serviceInfo.getPrimaryPublicId());
			ArchitectureDefinitionParser architectureParser = new ArchitectureDefinitionParser(
					architecture.getName(),
					archXML);
			architectureParser.parse();
		} catch (SolmeRioException e) {
			// The error is swallowed after logging, so the caller still returns the architecture.
			LOGGER.error("Could not validate generated architecture (parsing failed)", e);
		}
	}

	private Response wrapInResponse(ArchitectureDefinition architecture) {
		// Serialised with the same service id as in validateArchitecture, so the download matches
		// what was validated.
		Object entity = StringUtils
				.stringToBytes(ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId()));
		// The download name is the architecture name with ".architecture" appended.
		String fileName = architecture.getName() + ".architecture";
		return ResponseUtils.getFileDownloadResponse(entity, MediaType.TEXT_XML_TYPE, fileName);
	}
}
