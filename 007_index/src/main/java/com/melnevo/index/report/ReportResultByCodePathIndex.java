/*
 * Stores, per code path, the external analysis import infos parsed from reports, in a branched and
 * compressed project index. Every method turns the path into a byte key with
 * StringUtils.stringToBytes, so writes and reads agree on the key. The class converts between the
 * ExternalAnalysisImportInfos holder that callers use and the raw info collection that the
 * scattered index stores.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ScatteredCollectionIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for retrieving the {@link ExternalAnalysisImportInfos} of a given code path. The keys are byte-encoded
 * strings.
 */
@Index(name = "parsed-report-by-path", options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = { ExternalAnalysisImportInfo.class })
public class ReportResultByCodePathIndex implements IProjectIndex {

	// Backing index that holds a collection of import infos per byte key; every read and write
	// goes through it.
	private final ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> delegate;

	public ReportResultByCodePathIndex(IStore indexStore) {
		delegate = ScatteredCollectionIndex.forSerializable(indexStore, 10);
	}

	public void removeAnalysisResults(List<String> codePaths) throws StorageException {
		for (String codePath : codePaths) {
			// Paths are removed one at a time, so a StorageException stops the loop at the failing
			// path.
			delegate.remove(StringUtils.stringToBytes(codePath));
		}
	}

	public void setAnalysisResults(PairList<String, ExternalAnalysisImportInfos> analysisResultsByCodePath)
			throws StorageException {
		for (Pair<String, ExternalAnalysisImportInfos> pair : analysisResultsByCodePath) {
			// Only the infos collection is stored, not the holder; getAnalysisResult builds a new
			// holder from it on read.
			delegate.put(StringUtils.stringToBytes(pair.getFirst()), pair.getSecond().getInfos());
		}
	}

	/** @return the analysis results for the given code path. */
	public @Nullable ExternalAnalysisImportInfos getAnalysisResult(String codePath) throws StorageException {
		// An absent key gives an empty Optional and therefore null, while a stored collection is
		// wrapped in a new ExternalAnalysisImportInfos.
		return delegate.get(StringUtils.stringToBytes(codePath)).map(ExternalAnalysisImportInfos::new).orElse(null);
	}

	/** @return the analysis results for the given code paths. */
	public List<@Nullable ExternalAnalysisImportInfos> getAnalysisResults(List<String> codePaths)
			throws StorageException {
		// Looks the paths up one by one, keeping the input order and size. For codePaths [a, b]
		// with only a stored, the result is [infos of a, null]. IStreamWithException lets the
		// checked StorageException from each lookup propagate out of the stream.
		return IStreamWithException.wrap(codePaths.stream(), StorageException.class)
				.map(this::getAnalysisResult)
				.collect(Collectors.toList());
	}
}
