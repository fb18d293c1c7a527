package com.melnevo.index.migration.v86_external_report_import;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * List of {@link V86ExternalAnalysisImportInfo} representing what an external
 * analysis produced for a certain run or commit.
 */
public class V86ExternalAnalysisImportInfos implements Serializable, Iterable<V86ExternalAnalysisImportInfo<?>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept, and duplicates are allowed.
	 */
	private final List<V86ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/** Constructor. */
	public V86ExternalAnalysisImportInfos() {
	}

	/** Constructor. */
	public V86ExternalAnalysisImportInfos(List<V86ExternalAnalysisImportInfo<?>> infos) {
		// Copies the entries, so later changes to the caller's list do not show here.
		this.infos.addAll(infos);
	}

	/** Constructor. */
	public V86ExternalAnalysisImportInfos(V86ExternalAnalysisImportInfo<?>... infos) {
		// Fixed-size view of the arguments; the delegate constructor copies it.
		this(Arrays.asList(infos));
	}

	/** Returns the import info. */
	public UnmodifiableList<V86ExternalAnalysisImportInfo<?>> getInfos() {
		// Read-only view of the live list, so later additions show through it.
		return CollectionUtils.asUnmodifiable(infos);
	}

	/** Removes the info matching the predicate. */
	public void removeIf(Predicate<? super V86ExternalAnalysisImportInfo<?>> predicate) {
		infos.removeIf(predicate);
	}

	/** Adds an item. */
	public void addInfo(V86ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/** Adds all items from the other instance. */
	public void addAll(V86ExternalAnalysisImportInfos infos) {
		this.infos.addAll(infos.getInfos());
	}

	/** Returns the info at the given index. */
	public V86ExternalAnalysisImportInfo<?> getInfo(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size-1.
		return infos.get(index);
	}

	/** Returns parts of the info list matching the given type. */
	public <T extends V86ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> clazz) {
		// Keeps list order and includes instances of subclasses of the given type.
		return CollectionUtils.filterAndMap(infos, clazz::isInstance, clazz::cast);
	}

	@Override
	public Iterator<V86ExternalAnalysisImportInfo<?>> iterator() {
		// Iterator over the backing list, so its remove changes this object.
		return infos.iterator();
	}

	/** Returns <code>true</code> if this does not contain any info objects. */
	public boolean isEmpty() {
		return infos.isEmpty();
	}

}
