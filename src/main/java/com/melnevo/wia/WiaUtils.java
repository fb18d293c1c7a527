package com.melnevo.wia;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for work item analysis (WIA): recognizing work item paths, the branches that work item connectors write
 * to, and the languages work items are analyzed in.
 */
public class WiaUtils {

	/** Prefix of the branches that work item connectors write to; the connector id follows. */
	private static final String WORK_ITEM_CONNECTOR_BRANCH_PREFIX = "__work-item-connector__";

	/** The languages work items are analyzed in, one per work item type. */
	private static final Set<ELanguage> WIA_ENABLED_LANGUAGES = Collections.unmodifiableSet(EnumSet.copyOf(
			Arrays.stream(EWorkItemType.values()).map(EWorkItemType::getLanguage).toList()));

	private WiaUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given uniform path denotes a work item (or the work item root or a connector). */
	public static boolean isWorkItemPath(String uniformPath) {
		return UniformPath.parse(uniformPath).getType() == UniformPath.EType.SPEC_ITEM;
	}

	/** Returns whether the given commit was made by a work item connector, i.e. is on a connector branch. */
	public static boolean isWorkItemConnectorCommit(CommitDescriptor commit) {
		return isWorkItemConnectorBranch(commit.getBranchName());
	}

	/** Returns whether the given branch is one that a work item connector writes to. */
	public static boolean isWorkItemConnectorBranch(@Nullable String branchName) {
		return branchName != null && branchName.startsWith(WORK_ITEM_CONNECTOR_BRANCH_PREFIX);
	}

	/** Returns the name of the branch the work item connector with the given id writes to. */
	public static String getWorkItemConnectorBranchName(String connectorId) {
		return WORK_ITEM_CONNECTOR_BRANCH_PREFIX + connectorId;
	}

	/** Returns whether work items are analyzed in the given language. */
	public static boolean isWiaEnabledLanguage(ELanguage language) {
		return WIA_ENABLED_LANGUAGES.contains(language);
	}

	/** Returns the languages work items are analyzed in (unmodifiable). */
	public static Set<ELanguage> getWiaEnabledLanguages() {
		return WIA_ENABLED_LANGUAGES;
	}

	/** Returns whether any of the given languages is one work items are analyzed in. */
	public static boolean containsWiaEnabledLanguage(Collection<ELanguage> languages) {
		return languages.stream().anyMatch(WiaUtils::isWiaEnabledLanguage);
	}
}
