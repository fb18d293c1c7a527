/*
 * Collects import infos of any type in one list, kept in the order added, that callers fill,
 * filter by type, prune and iterate. Nulls are kept out: the list constructor filters them,
 * addInfo ignores them and removeIf drops any it meets. Only removeIf, addInfo, addAll,
 * getContainedPaths and containsInstancesOf synchronize on the instance; the other readers,
 * including the iterator, read the list without locking.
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

/** A list wrapper of infos. */
public class ExternalAnalysisImportInfos implements Iterable<ExternalAnalysisImportInfo<?>> {

	@JsonProperty("infos")
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	@JsonCreator
	public ExternalAnalysisImportInfos() {
	}

	/** Constructor that avoids adding null infos. */
	public ExternalAnalysisImportInfos(List<ExternalAnalysisImportInfo<?>> infos) {
		this.infos.addAll(CollectionUtils.filterNullEntries(infos));
	}

	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>... infos) {
		// The varargs form goes through the list constructor, so null arguments are dropped as
		// well.
		this(Arrays.asList(infos));
	}

	public UnmodifiableList<ExternalAnalysisImportInfo<?>> getInfos() {
		return CollectionUtils.asUnmodifiable(infos);
	}

	public synchronized void removeIf(Predicate<? super ExternalAnalysisImportInfo<?>> removalPredicate) {
		infos.removeIf(info -> {
			if (info == null) {
				return true;
			}
			return removalPredicate.test(info);
		});
	}

	public synchronized void addInfo(ExternalAnalysisImportInfo<?> info) {
		if (info == null) {
			return;
		}
		infos.add(info);
	}

	public synchronized void addAll(ExternalAnalysisImportInfos importInfos) {
		// Appends the other container's entries, in their order, after the existing ones.
		infos.addAll(importInfos.getInfos());
	}

	public ExternalAnalysisImportInfo<?> getInfo(int index) {
		return infos.get(index);
	}

	/** Filters infos by given type and casts them to it. */
	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> clazz) {
		return CollectionUtils.filterAndMap(infos, clazz::isInstance, clazz::cast);
	}

	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		return infos.iterator();
	}

	public synchronized Set<String> getContainedPaths() {
		return CollectionUtils.mapToSet(infos, ExternalAnalysisImportInfo::getUniformPath);
	}

	public boolean isEmpty() {
		return infos.isEmpty();
	}

	public synchronized boolean containsInstancesOf(Class<?> clazz) {
		// isAssignableFrom makes subclasses count, so asking for ExternalAnalysisImportInfo itself
		// gives true whenever the list is not empty.
		return infos.stream().anyMatch(info -> clazz.isAssignableFrom(info.getClass()));
	}

	/** Returns the sum of all estimated sizes of the contained infos. */
	public long getEstimatedSizeBytes() {
		// E.g. two infos estimating 100 and 250 bytes give 350; an empty container gives 0.
		return infos.stream().mapToLong(ExternalAnalysisImportInfo::getEstimatedSizeBytes).sum();
	}
}
