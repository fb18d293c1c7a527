/*
 * Collects import infos in one list that callers can grow, prune, filter by class and iterate.
 * Nulls are kept out when entries come in: the list constructor filters them, and addInfo drops a
 * null argument. Mutations and the path and type queries lock on the instance.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A container class for a collection of {@link ExternalAnalysisImportInfo}.
 */
@NullMarked
public class ExternalAnalysisImportInfos implements Iterable<ExternalAnalysisImportInfo<?>> {

	@JsonProperty("infos")
	private final List<ExternalAnalysisImportInfo<?>> infos;

	@JsonCreator
	public ExternalAnalysisImportInfos() {
		// Serves as the Jackson creator and starts from an empty ArrayList.
		this(new ArrayList<>());
	}

	public ExternalAnalysisImportInfos(List<ExternalAnalysisImportInfo<?>> infos) {
		this.infos = CollectionUtils.filterNullEntries(infos);
	}

	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>... infos) {
		// Arrays.asList gives a fixed-size view of the array, which then goes through the same
		// null filter as the list constructor.
		this(Arrays.asList(infos));
	}

	public UnmodifiableList<ExternalAnalysisImportInfo<?>> getInfos() {
		return CollectionUtils.asUnmodifiable(infos);
	}

	public synchronized void removeIf(Predicate<? super ExternalAnalysisImportInfo<?>> removalPredicate) {
		infos.removeIf(removalPredicate);
	}

	public synchronized void addInfo(@Nullable ExternalAnalysisImportInfo<?> info) {
		if (info == null) {
			return;
		}
		infos.add(info);
	}

	public synchronized void addAll(ExternalAnalysisImportInfos importInfos) {
		// Appends the other container's entries in their order; the lock is held on this instance
		// only, not on importInfos.
		infos.addAll(importInfos.getInfos());
	}

	public ExternalAnalysisImportInfo<?> getInfo(int index) {
		return infos.get(index);
	}

	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> clazz) {
		// isInstance also matches subclasses, so asking for a base info type returns every subtype
		// entry, each cast to T.
		return CollectionUtils.filterAndMap(infos, clazz::isInstance, clazz::cast);
	}

	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		return infos.iterator();
	}

	public synchronized Set<String> getContainedPaths() {
		// Paths go into a set, so two infos for the same path, e.g. a spec-items info and a
		// test-execution info for "src/a.c", yield one entry.
		return CollectionUtils.mapToSet(infos, ExternalAnalysisImportInfo::getUniformPath);
	}

	public boolean isEmpty() {
		return infos.isEmpty();
	}

	public synchronized boolean containsInstancesOf(Class<?> clazz) {
		// Checks each entry's runtime class, so subclasses of clazz count as well; an empty
		// container gives false.
		return infos.stream().anyMatch(info -> clazz.isAssignableFrom(info.getClass()));
	}

}
