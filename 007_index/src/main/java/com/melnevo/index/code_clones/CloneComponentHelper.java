package com.melnevo.index.code_clones;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.Contract;

/**
 * Provides helper methods for component-related operations, such as mapping clones to their respective components or testing
 * clones to see if they affect more than one component.
 * Can use a {@link TokenElementIndex} to load the {@link ArchitectureDefinition} defining the components.
 * Provides a connection to a {@link TypeToComponentMapper} which can be shared between the helper and clients.
 */
public class CloneComponentHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Describes the components for the {@link TypeToComponentMapper} */
	private final ArchitectureDefinition architectureDefinition;

	/** Parallel executor to create {@link TypeToComponentMapper} with */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/**
	 * Caches the component names of each clone tested by a {@link CrossComponentPredicate}.
	 */
	private final Map<Clone, String> crossComponentCloneToComponent = Collections.synchronizedMap(new IdentityHashMap<>());

	/**
	 * A CloneComponentHelper can, through this constructor, be initialized with an existing {@link ArchitectureDefinition}.
	 */
	public CloneComponentHelper(ArchitectureDefinition architectureDefinition,
								IParallelTaskExecutor parallelTaskExecutor) {
		this.architectureDefinition = architectureDefinition;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/**
	 * A CloneComponentHelper can, through this method, be initialized from an architecture definition file.
	 */
	@Contract("_, _, _ -> new")
	public static @NonNull CloneComponentHelper fromArchitecturePath(@NonNull TokenElementIndex contentIndex,
																	 @NonNull String architecturePath, IParallelTaskExecutor parallelTaskExecutor)
			throws SolmeRioException {
		return new CloneComponentHelper(createArchitectureDefinition(contentIndex, architecturePath),
				parallelTaskExecutor);
	}

	/**
	 * Loads the architecture assessment definition from the index for components analysis.
	 */
	private static @NonNull ArchitectureDefinition createArchitectureDefinition(@NonNull TokenElementIndex contentIndex,
																				@NonNull String architecturePath)
			throws SolmeRioException {
		TokenElementInfo architectureFile = contentIndex.getTokenElement(architecturePath);
		// A missing file fails with an explicit message instead of a later null dereference.
		if (architectureFile == null) {
			throw new SolmeRioException("Architecture definition not found: " + architecturePath);
		}
		try {
			return ArchitectureDefinitionReader.read(architecturePath, architectureFile.getText());
		} catch (SolmeRioException e) {
			// Parse errors are rewrapped with the path so the failing definition can be
			// identified.
			throw new SolmeRioException("Could not parse architecture definition: " + architecturePath, e);
		}
	}

	/**
	 * Returns a {@link Predicate<CloneClass>} which allows to filter a list of clone classes only to keep
	 * cross-component clones.
	 * <p>
	 * <b>WARNING</b>: An architecture definition must be present to use this predicate.
	 */
	public Predicate<CloneClass> getCrossComponentPredicate(@NonNull Collection<String> uniformPaths) {
		// A new mapper is built per call from the given paths, so only clones in those paths can
		// map to components.
		return new CrossComponentPredicate(createComponentMapperForPaths(uniformPaths));
	}

	/**
	 * Checks whether the clones of a clone class are mapped to more than one {@link ComponentNode}, and caches the
	 * component names of each clone. (Translation to components is already done by {@link TypeToComponentMapper}.)
	 */
	private class CrossComponentPredicate implements Predicate<CloneClass> {
		private final TypeToComponentMapper componentMapper;

		public CrossComponentPredicate(TypeToComponentMapper componentMapper) {
			this.componentMapper = componentMapper;
		}

		@Override
		public boolean test(@NonNull CloneClass cloneClass) {
			Set<String> affectedComponents = new HashSet<>();
			for (Clone clone : cloneClass.getClones()) {
				UnmodifiableSet<ComponentNode> components =
						componentMapper.getMappedComponentsForType(clone.getUniformPath());
				// Unmapped clones are skipped and get no cache entry; an error is logged only if
				// the architecture claims the path is in scope.
				if (components.isEmpty()) {
					if (architectureDefinition.isIncludedInScope(clone.getUniformPath())) {
						LOGGER.error("File with clone not mapped to a component. Cross- and intra-component clones " +
								"may be wrong: {}", clone.getUniformPath());
					}
					continue;
				}
				components.stream().map(ComponentNode::getName).forEach(affectedComponents::add);
				// Component names are sorted so a clone mapped to several components gets a
				// deterministic string, e.g. "a, b".
				crossComponentCloneToComponent.put(clone,
						components.stream().map(ComponentNode::getName).sorted().collect(Collectors.joining(", ")));
			}
			// A single clone mapped to two components already makes the class cross-component.
			return affectedComponents.size() > 1;
		}
	}

	/**
	 * Retrieves the cached component names for a given clone.
	 *
	 * @param clone                   The {@link Clone} to retrieve the cached component name for.
	 * @return An {@link Optional} containing the cached component name, or an empty {@link Optional}
	 * if no cached component name is found for the given clone.
	 */
	public Optional<String> getCachedCrossComponentNames(@NonNull Clone clone) {
		// Empty until the predicate has tested a class containing this exact clone instance with a
		// mapped component.
		return Optional.ofNullable(crossComponentCloneToComponent.get(clone));
	}

	/**
	 * Creates a component mapper for the given paths.
	 * Keep this mapper and only discard or recreate it when new elements are added for a new version.
	 */
	public @NonNull TypeToComponentMapper createComponentMapperForPaths(@NonNull Collection<String> uniformPaths) {
		TypeToComponentMapper typeToComponentMapper = new TypeToComponentMapper(architectureDefinition,
				parallelTaskExecutor);
		typeToComponentMapper.map(uniformPaths);
		return typeToComponentMapper;
	}

	/**
	 * Creates a component mapper for all chunks.
	 * Keep this mapper and only discard or recreate it when new elements are added for a new version.
	 */
	public @NonNull TypeToComponentMapper getComponentMapperForChunks(@NonNull Collection<CloneChunk> chunks) {
		return createComponentMapperForPaths(getChunkOrigins(chunks));
	}

	private static @NonNull Set<String> getChunkOrigins(@NonNull Collection<CloneChunk> chunks) {
		// Paths are deduplicated, so many chunks from one file map that file only once.
		return chunks.stream().map(CloneChunk::getOriginId).collect(Collectors.toSet());
	}

	/**
	 * Intra-component clone classes should only contain clones from the same component.
	 * This method helps checking consistency by printing all inconsistent component classes.
	 */
	public static void checkIntraComponentCloneClassConsistency(@NonNull Collection<CloneClass> cloneClasses,
																@NonNull Logger logger) {
		List<CloneClass> list =
				cloneClasses.stream().filter(Predicate.not(CloneClass::isValidIntraComponentClass)).toList();
		// Only logs; inconsistent classes are neither removed nor altered.
		if (!list.isEmpty()) {
			logger.error("Encountered clones with inconsistent components assigned:\n{}",
					list.stream().map(CloneClass::toString).collect(Collectors.joining("\n")));
		}
	}
}
