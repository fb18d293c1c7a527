package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for walking trees of {@link ShallowEntity}s. Unless stated otherwise, lists are
 * in pre-order (an entity before its children, siblings in order of appearance).
 */
public class ShallowEntityTraversalUtils {

	/** Constructor. */
	private ShallowEntityTraversalUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the given entities and all their descendants in pre-order. */
	public static List<ShallowEntity> getAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns the given entities and all their descendants in pre-order. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return getAllEntities(entities);
	}

	/**
	 * Returns all entities of the given trees (the given entities and their descendants) that match
	 * the predicate, in pre-order.
	 */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<? super ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		collectMatching(entities, predicate, true, result);
		return result;
	}

	/** Same as {@link #selectEntities(Collection, Predicate)}. */
	public static List<ShallowEntity> listMatchingEntitiesRecursive(Collection<ShallowEntity> entities,
			Predicate<? super ShallowEntity> predicate) {
		return selectEntities(entities, predicate);
	}

	/**
	 * Adds the entities of the given trees that match the predicate to the result. If
	 * descendIntoMatches is false, the descendants of matching entities are skipped.
	 */
	private static void collectMatching(Collection<ShallowEntity> entities, Predicate<? super ShallowEntity> predicate,
			boolean descendIntoMatches, List<ShallowEntity> result) {
		for (ShallowEntity entity : entities) {
			boolean matches = predicate.test(entity);
			if (matches) {
				result.add(entity);
			}
			if (!matches || descendIntoMatches) {
				collectMatching(entity.getChildren(), predicate, descendIntoMatches, result);
			}
		}
	}

	/** Returns all entities of the given type in the given trees (nested ones included). */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities, EShallowEntityType type) {
		return selectEntities(entities, entity -> entity.getType() == type);
	}

	/** Returns all entities of one of the given types in the given trees (nested ones included). */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return selectEntities(entities, entity -> types.contains(entity.getType()));
	}

	/**
	 * Returns all entities in the given trees that have one of the given types and one of the given
	 * sub types.
	 */
	public static List<ShallowEntity> listEntitiesOfTypesWithSubtypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types, Set<String> subtypes) {
		return selectEntities(entities,
				entity -> types.contains(entity.getType()) && subtypes.contains(entity.getSubtype()));
	}

	/**
	 * Returns the outermost entities of the given type in the given trees: entities of the type
	 * nested in another entity of the type are not returned.
	 */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		collectMatching(entities, entity -> entity.getType() == type, false, result);
		return result;
	}

	/**
	 * Returns the outermost methods in the given trees, i.e. methods nested in methods (such as
	 * lambdas or local functions) are not returned.
	 */
	public static List<ShallowEntity> listMethodsNonRecursive(Collection<ShallowEntity> entities) {
		return listEntitiesOfTypeNonRecursive(entities, EShallowEntityType.METHOD);
	}

	/**
	 * Returns the entities of one of the inner types that are nested (at any depth) in an entity of
	 * one of the outer types matching the outer filter. Each entity is returned once, in pre-order.
	 */
	public static List<ShallowEntity> findNestedEntities(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> outerTypes, Predicate<? super ShallowEntity> outerFilter,
			Set<EShallowEntityType> innerTypes) {
		List<ShallowEntity> outerEntities = new ArrayList<>();
		collectMatching(entities, entity -> outerTypes.contains(entity.getType()) && outerFilter.test(entity), false,
				outerEntities);
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity outer : outerEntities) {
			result.addAll(listEntitiesOfTypes(outer.getChildren(), innerTypes));
		}
		return result;
	}

	/**
	 * Returns the entities of the inner type that are nested (at any depth) in an entity of the
	 * outer type matching the outer filter.
	 */
	public static List<ShallowEntity> findNestedEntities(Collection<ShallowEntity> entities,
			EShallowEntityType outerType, Predicate<? super ShallowEntity> outerFilter, EShallowEntityType innerType) {
		return findNestedEntities(entities, Set.of(outerType), outerFilter, Set.of(innerType));
	}

	/**
	 * Traverses the given trees in pre-order, passing each entity with its path (the 0-based child
	 * indices from the top-level list down to the entity) to the visitor. The children of an entity
	 * are only visited if the visitor returns true.
	 */
	public static void traverseWithKey(List<ShallowEntity> entities, BiPredicate<int[], ShallowEntity> visitor) {
		traverseWithKey(entities, new int[0], visitor);
	}

	/** Traverses the given entities whose parent has the given path. */
	private static void traverseWithKey(List<ShallowEntity> entities, int[] parentPath,
			BiPredicate<int[], ShallowEntity> visitor) {
		for (int i = 0; i < entities.size(); i++) {
			int[] path = Arrays.copyOf(parentPath, parentPath.length + 1);
			path[parentPath.length] = i;
			ShallowEntity entity = entities.get(i);
			if (visitor.test(path, entity)) {
				traverseWithKey(entity.getChildren(), path, visitor);
			}
		}
	}

	/** Returns the first entity (in pre-order) of the given trees that is not completed, or null. */
	public static @Nullable ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : getAllEntities(entities)) {
			if (!entity.isCompleted()) {
				return entity;
			}
		}
		return null;
	}

	/** Returns the nearest ancestor (excluding the entity itself) that matches the predicate. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity,
			Predicate<? super ShallowEntity> predicate) {
		return findEntityOrParentEntity(entity.getParent(), predicate);
	}

	/** Returns the entity itself or its nearest ancestor that matches the predicate. */
	public static Optional<ShallowEntity> findEntityOrParentEntity(@Nullable ShallowEntity entity,
			Predicate<? super ShallowEntity> predicate) {
		ShallowEntity current = entity;
		while (current != null) {
			if (predicate.test(current)) {
				return Optional.of(current);
			}
			current = current.getParent();
		}
		return Optional.empty();
	}

	/** Returns the nearest ancestor (excluding the entity itself) with the given sub type. */
	public static Optional<ShallowEntity> findParentEntityWithSubType(ShallowEntity entity, String subtype) {
		return findParentEntity(entity, parent -> subtype.equals(parent.getSubtype()));
	}

	/**
	 * Returns all ancestors (excluding the entity itself) that match the predicate, the nearest
	 * first and the top-level entity last.
	 */
	public static List<ShallowEntity> findMatchingParentEntities(ShallowEntity entity,
			Predicate<? super ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		ShallowEntity current = entity.getParent();
		while (current != null) {
			if (predicate.test(current)) {
				result.add(current);
			}
			current = current.getParent();
		}
		return result;
	}

	/**
	 * Returns the innermost entity of the given trees whose lines contain the given (1-based) line.
	 */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities) {
		return findEntityForLine(line, entities, false);
	}

	/**
	 * Returns the innermost entity of the given trees whose lines contain the given (1-based) line.
	 * If there is none and includeFollowing is true, the innermost entity starting after the line
	 * (and first among those) is returned, e.g. for a comment line directly before an entity.
	 */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities,
			boolean includeFollowing) {
		for (ShallowEntity entity : entities) {
			if (entity.getStartLine() <= line && line <= entity.getEndLine()) {
				Optional<ShallowEntity> inner = findEntityForLine(line, entity.getChildren(), false);
				if (inner.isPresent()) {
					return inner;
				}
				if (includeFollowing) {
					Optional<ShallowEntity> following = findFollowingEntity(line, entity.getChildren());
					if (following.isPresent()) {
						return following;
					}
				}
				return Optional.of(entity);
			}
		}
		if (includeFollowing) {
			return findFollowingEntity(line, entities);
		}
		return Optional.empty();
	}

	/** Returns the first of the given entities that starts after the given line. */
	private static Optional<ShallowEntity> findFollowingEntity(int line, Collection<ShallowEntity> entities) {
		return entities.stream().filter(entity -> entity.getStartLine() > line).findFirst();
	}

	/**
	 * Returns the innermost entity of the given trees whose tokens contain the given token
	 * (compared by offset), searching depth-first.
	 */
	public static Optional<ShallowEntity> findContainingEntityDepthFirst(IToken token,
			Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			if (!entity.isEmpty() && entity.getStartOffset() <= token.getOffset()
					&& token.getOffset() <= entity.getEndOffset()) {
				Optional<ShallowEntity> inner = findContainingEntityDepthFirst(token, entity.getChildren());
				if (inner.isPresent()) {
					return inner;
				}
				return Optional.of(entity);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the siblings of the given entity including itself: the children of its parent or,
	 * for top-level entities, the top-level entities it was parsed with.
	 */
	private static List<ShallowEntity> getSiblings(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent != null) {
			return parent.getChildren();
		}
		return entity.getTopLevelSiblings();
	}

	/** Returns the sibling before the given entity or null if it is the first one. */
	public static @Nullable ShallowEntity getPreviousSiblingEntity(ShallowEntity entity) {
		List<ShallowEntity> siblings = getSiblings(entity);
		int index = indexOfIdentical(siblings, entity);
		if (index <= 0) {
			return null;
		}
		return siblings.get(index - 1);
	}

	/** Returns the sibling after the given entity or null if it is the last one. */
	public static @Nullable ShallowEntity getSubsequentSiblingEntity(ShallowEntity entity) {
		List<ShallowEntity> siblings = getSiblings(entity);
		int index = indexOfIdentical(siblings, entity);
		if (index < 0 || index + 1 >= siblings.size()) {
			return null;
		}
		return siblings.get(index + 1);
	}

	/** Returns the index of the given entity (by identity) in the list or -1. */
	private static int indexOfIdentical(List<ShallowEntity> entities, ShallowEntity entity) {
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i) == entity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the entity directly before the given one: its previous sibling or, for the first
	 * child, its parent. Returns null for the first top-level entity.
	 */
	public static @Nullable ShallowEntity getPreviousEntity(ShallowEntity entity) {
		ShallowEntity previous = getPreviousSiblingEntity(entity);
		if (previous != null) {
			return previous;
		}
		return entity.getParent();
	}

	/**
	 * Returns the entity directly after the given one (and its descendants): its next sibling or,
	 * for the last child, the subsequent entity of its parent. Returns null at the end of the file.
	 */
	public static @Nullable ShallowEntity getSubsequentEntity(ShallowEntity entity) {
		ShallowEntity current = entity;
		while (current != null) {
			ShallowEntity next = getSubsequentSiblingEntity(current);
			if (next != null) {
				return next;
			}
			current = current.getParent();
		}
		return null;
	}

	/**
	 * Returns the nearest entity among the given entity and its previous siblings that has one of
	 * the given sub types, e.g. the "case" label a statement of a switch belongs to.
	 */
	public static Optional<ShallowEntity> getPreviousEntityWithSubtype(ShallowEntity entity, String... subtypes) {
		Set<String> subtypeSet = Set.of(subtypes);
		ShallowEntity current = entity;
		while (current != null) {
			if (subtypeSet.contains(current.getSubtype())) {
				return Optional.of(current);
			}
			current = getPreviousSiblingEntity(current);
		}
		return Optional.empty();
	}
}
