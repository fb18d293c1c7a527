/*
 * Keeps the token element metadata index in step with changes to ABAP files and their metadata
 * files, and does nothing unless the project configuration lists a SAP language. execute runs two
 * passes over the same key delta: first it removes metadata for deleted keys, then it reparses
 * metadata for added or changed keys and stores it. Each metadata file is mapped to the file it
 * describes through AbapFileMetadataReader.getFileNameFromMetadataFile, and metadata is stored and
 * removed under that file name.
 */
package com.melnevo.index.abap;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.gitbridge.abap.AbapFileMetadataManager;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.AbapFileMetadataReader;
import com.melnevo.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that synchronizes changes in Abap Metadata from the
 * {@link BasicTokenElementIndex} into the {@link TokenElementMetadataIndex}.
 */
public class AbapFileMetadataSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Delta of changed files. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	@Override
	public void execute() throws Exception {
		// The meta index must hold a ProjectConfiguration, and its configured languages decide
		// whether any work is done.
		Set<ELanguage> languages = metaIndex.<ProjectConfiguration>getValue(ProjectConfiguration.class)
				.getConfiguredLanguages();

		// Without a SAP language both passes are skipped, so the metadata index is left as it is.
		boolean hasSapLanguage = languages.stream().anyMatch(LanguageGroups.SAP_LANGUAGES::contains);
		if (hasSapLanguage) {
			processDeletedMetadata();
			processAddedOrChangedMetadata();
		}
	}

	private void processDeletedMetadata() throws StorageException {
		Set<String> deletedFiles = new HashSet<>();

		// Keys with metadata relevance are removed under their own name, and all other keys are
		// mapped to the described file, so deleting either file drops the same entry; the set
		// keeps that name once when both are deleted.
		for (String file : delta.getDeletedKeysAsStrings()) {
			if (AbapFileMetadataManager.hasMetadataRelevance(file)) {
				deletedFiles.add(file);
			} else {
				deletedFiles.add(AbapFileMetadataReader.getFileNameFromMetadataFile(file));
			}
		}
		tokenElementMetadataIndex.removeMetadata(deletedFiles.stream().toList());
	}

	private void processAddedOrChangedMetadata() throws StorageException {
		PairList<String, AbapFileMetadata> filesAndMetadata = new PairList<>();
		// Copied into a mutable set because the described ABAP files are added below.
		Set<String> abapAndMetadataFiles = new HashSet<>(delta.getAddedOrChangedKeysAsStrings());

		List<String> metadataFiles = CollectionUtils.filter(abapAndMetadataFiles,
				AbapFileMetadataReader::isMetadataFile);
		// Adding each described ABAP file lets the single index query below also report whether
		// that ABAP file is known.
		for (String metaDataFile : metadataFiles) {
			String abapFile = AbapFileMetadataReader.getFileNameFromMetadataFile(metaDataFile);
			abapAndMetadataFiles.add(abapFile);
		}

		// The returned map only has entries for paths the token element index holds, so absent
		// paths show up as null lookups.
		Map<String, BasicTokenElementInfo> uniformPathsToTokenElements = basicTokenElementIndex
				.getTokenElementsByPath(abapAndMetadataFiles);

		// Only metadata files drive parsing; ABAP file entries in the map serve as presence
		// checks, so a changed ABAP file alone causes no reparse.
		for (String metadataFile : uniformPathsToTokenElements.keySet().stream()
				.filter(AbapFileMetadataReader::isMetadataFile).toList()) {
			String abapFile = AbapFileMetadataReader.getFileNameFromMetadataFile(metadataFile);

			// Metadata whose ABAP file is not in the index is skipped rather than stored.
			if (uniformPathsToTokenElements.get(abapFile) == null) {
				LOGGER.debug("Metadata file {} will not be synchronized. {} is excluded from project configuration.",
						metadataFile, abapFile);
				continue;
			}

			BasicTokenElementInfo elementInfo = uniformPathsToTokenElements.get(metadataFile);

			if (elementInfo == null) {
				LOGGER.warn("No content found for ABAP metadata file {}", metadataFile);
				continue;
			}

			// Parse problems are reported through the warn logger instead of aborting the pass.
			AbapFileMetadata abapFileMetadata = AbapFileMetadataReader.parseFileContents(metadataFile,
					elementInfo.getText(), LOGGER::warn);
			filesAndMetadata.add(Pair.createPair(abapFile, abapFileMetadata));
		}

		// All parsed pairs are written in one call, which may be an empty list.
		tokenElementMetadataIndex.storeMetadata(filesAndMetadata);
	}
}
