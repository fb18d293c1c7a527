/*
 * Represents a hit on a file path alone: the constructor builds one PATH token at offset 0 whose
 * text is the path, and the result uses the path as both title and URL with a FileResultInfo.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.Collections;

import org.solmerio.engine.index.shared.PublicProjectId;

public class FileSearchHit extends SearchHitBase {

	public FileSearchHit(SearchSource source, PublicProjectId project) {
		super(source, Collections
				.singletonList(new SearchToken(source.getSourceName(), ESearchTokenSourceType.PATH, source.getSourceName(), 0,
						(byte) 5)), project);
	}

	@Override
	public SearchResult createSearchResult() {
		SearchResult result = new SearchResult(source.getSourceName(), source.getSourceName(), project);
		result.addInfo(new FileResultInfo(source.getSourceName()));

		return result;
	}

}
