/*
 * Keeps frequency values keyed by numeric Term ids and converts such maps back to term strings.
 * getExpansionOf resolves every key's abbreviation in one unabbreviateAsMap call. It then copies
 * the values, in the input map's order, into a LinkedHashMap keyed by text.
 */
package com.melnevo.index.tests.information_retrieval.data;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;

public class TermFrequencies {

	/**
	 * The map is kept as given, so getTermSet returns a view of its keys.
	 */
	private final Map<Term, Double> termFrequencies;

	public TermFrequencies(Map<Term, Double> termFrequencies) {
		this.termFrequencies = termFrequencies;
	}

	public double getTermFrequency(Term term) {
		// A term that is not in the map has frequency 0.0.
		return termFrequencies.getOrDefault(term, 0.0);
	}

	public Set<Term> getTermSet() {
		return termFrequencies.keySet();
	}

	@Override
	public String toString() {
		return termFrequencies.toString();
	}

	public static Map<String, Double> getExpansionOf(Map<Term, Double> termFrequencies, IStorageAbbreviator abbreviator)
			throws StorageException {
		List<StorageAbbreviation> abbreviations = termFrequencies.keySet().stream().map(Term::getAbbreviation).toList();
		Map<StorageAbbreviation, String> unabbreviated = abbreviator.unabbreviateAsMap(abbreviations);
		Map<String, Double> result = Maps.newLinkedHashMap();
		for (Map.Entry<Term, Double> entry : termFrequencies.entrySet()) {
			// Term caches its abbreviation, so the same object passed to the batch lookup is used
			// as the key here. If two terms expand to the same string, the later value replaces
			// the earlier one.
			String termString = unabbreviated.get(entry.getKey().getAbbreviation());
			result.put(termString, entry.getValue());
		}
		return result;
	}
}
