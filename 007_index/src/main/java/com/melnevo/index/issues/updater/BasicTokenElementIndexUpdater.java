/*
 * Writes the text of work items of the handled type into the basic-token-elements index. Each
 * updated item is serialized to TOML and stored as one token element keyed by its uniform path,
 * with the language taken from its work item type. For each deleted id, the item is looked up in
 * the previous issue index to get its uniform path, and that element is removed.
 */
package com.melnevo.index.issues.updater;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class BasicTokenElementIndexUpdater<T extends SpecItem> extends TypeSpecificIssueTrackerContentUpdaterBase<T> {

	/**
	 * Shared static mapper built from the default JSON settings applied to a TOML builder; the
	 * cast is needed because that helper returns a general builder type.
	 */
	@VisibleForTesting
	static final TomlMapper MAPPER = (TomlMapper) JsonUtils
			.configureDefaultSettings(TomlMapper.builder())
			.build();

	@IndexAccess(indexName = "basic-token-elements", value = EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	@Override
	protected void handleTypeFilteredWorkItemUpdates(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		for (T issue : updatedItems) {
			String textContent = getText(issue);
			ELanguage language = issue.getWorkItemType().getLanguage();

			UniformPath uniformPath = issue.getUniformPath();
			// Each item is written by its own call with a one-element list; the text is the whole
			// TOML form of the item.
			basicTokenElementIndex.setTokenElements(List
					.of(new BasicTokenElementInfo(uniformPath.toString(), language, false, textContent,
							Collections.emptyList(), Collections.emptyList())));
		}

		for (MelnevoIssueId deletedItemId : deletedItemIds) {
			T deletedIssue = previousIssueIndex.getIssue(deletedItemId);

			// A deleted id missing from the previous index fails here, before getUniformPath would
			// hit a null.
			CCSMAssert.isNotNull(deletedIssue, () -> String
					.format("Expected deleted issue for id \"%s\" to be not null in previous version",
							deletedItemId));
			basicTokenElementIndex.removeTokenElements(Set.of(deletedIssue.getUniformPath().toString()));
		}
	}

	/**
	 * Turns a serialization failure into an unchecked UnsupportedOperationException whose message
	 * includes the item's toString.
	 */
	private String getText(T issue) {
		try {
			return MAPPER.writeValueAsString(issue);
		} catch (JsonProcessingException e) {
			throw new UnsupportedOperationException("Unable to serialize issue: %s".formatted(issue), e);
		}
	}

}
