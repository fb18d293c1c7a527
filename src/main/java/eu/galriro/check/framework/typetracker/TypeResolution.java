package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link ITypeResolution} built by {@link TypeTracker}: the scope of each tracked entity.
 * Entities that were not tracked get the scope of their nearest tracked ancestor, or the
 * outermost scope.
 */
/* package */ class TypeResolution implements ITypeResolution {

	/** The scope valid at each tracked entity. */
	private final Map<ShallowEntity, ScopedTypeLookup> lookups = new IdentityHashMap<>();

	/** All scopes in order of creation; the first is the outermost one. */
	private final List<ScopedTypeLookup> allLookups = new ArrayList<>();

	/** Constructor. */
	/* package */ TypeResolution(ScopedTypeLookup outermostLookup) {
		allLookups.add(outermostLookup);
	}

	/** Records a newly created scope. */
	/* package */ void addLookup(ScopedTypeLookup lookup) {
		allLookups.add(lookup);
	}

	/** Records the scope valid at the entity. */
	/* package */ void setLookup(ShallowEntity entity, ScopedTypeLookup lookup) {
		lookups.put(entity, lookup);
	}

	/** {@inheritDoc} */
	@Override
	public ScopedTypeLookup getTypeLookup(ShallowEntity entity) {
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			ScopedTypeLookup lookup = lookups.get(current);
			if (lookup != null) {
				return lookup;
			}
		}
		return allLookups.getFirst();
	}

	/** {@inheritDoc} */
	@Override
	public List<ScopedTypeLookup> getAllTypeLookups() {
		return allLookups;
	}
}
