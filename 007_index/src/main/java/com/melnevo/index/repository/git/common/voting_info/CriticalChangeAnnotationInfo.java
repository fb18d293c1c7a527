/*
 * Turns one critical change of a merge request into an annotation title and a details text. The
 * title counts the change's locations. The details hand every location to a shared details
 * creator, which renders each one through createCriticalChangeDetailsLine as a Markdown bullet
 * whose link compares the file against the stored merge base. The section heading is built from
 * the badge configuration entry as "title: text".
 */
package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChange;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeLocation;
import com.melnevo.index.repository.git.common.AnnotationOutputDetailsCreator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Annotation info for critical changes on a merge request.
 */
public class CriticalChangeAnnotationInfo implements IAnnotationInfo {
	/**
	 * Supplies both the locations that are counted and listed and the badge entry used for the
	 * section heading.
	 */
	private final MergeRequestCriticalChange criticalChange;
	/**
	 * Used only as the comparison base for the per-location links.
	 */
	private final CommitDescriptor mergeBase;

	public CriticalChangeAnnotationInfo(MergeRequestCriticalChange criticalChange, CommitDescriptor mergeBase) {
		this.criticalChange = criticalChange;
		this.mergeBase = mergeBase;
	}

	public CriticalChangeBadgesConfigurationEntry getBadgeConfiguration() {
		return criticalChange.criticalChangeBadgeConfigurationEntry();
	}

	@Override
	public String getTitle() {
		// The count is of locations, not of changes, so one change touching three locations gives
		// "This pull request has 3" followed by the pluralized noun.
		int numberOfCriticalChanges = criticalChange.criticalChangeLocations().size();
		return "This pull request has " + numberOfCriticalChanges
				+ StringUtils.pluralize(" critical change", numberOfCriticalChanges);
	}

	@Override
	public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
		// maxLength and the item name "critical change" go to the details creator unchanged, and
		// every location is rendered by the same line builder with the given link provider.
		return new AnnotationOutputDetailsCreator<MergeRequestCriticalChangeLocation>("critical change",
				criticalChangeLocation -> createCriticalChangeDetailsLine(criticalChangeLocation, linkProvider),
				maxLength).createWithCombinedItems(criticalChange.criticalChangeLocations(),
				createSectionTitle(criticalChange.criticalChangeBadgeConfigurationEntry()));
	}

	private static String createSectionTitle(CriticalChangeBadgesConfigurationEntry criticalChangeBadgeConfigurationEntry) {
		return criticalChangeBadgeConfigurationEntry.badgeTitle() + ": "
				+ criticalChangeBadgeConfigurationEntry.badgeText();
	}

	private String createCriticalChangeDetailsLine(MergeRequestCriticalChangeLocation criticalChangeLocation,
												   MelnevoCommitLinkProvider linkProvider) {
		String changeDetails = "";
		// Only method locations get the method suffix; other locations show the path alone, e.g.
		// "* src/A.java [(view in Melnevo)](link)".
		if (criticalChangeLocation.isMethodLocation()) {
			changeDetails = ": Change in method `" + criticalChangeLocation.getMethodName() + "`";
		}
		return "* %s%s [(view in Melnevo)](%s)\n".formatted(criticalChangeLocation.getUniformFilePath(), changeDetails,
				createLinkToCriticalChangeLocation(criticalChangeLocation, linkProvider, mergeBase));
	}

	private static String createLinkToCriticalChangeLocation(MergeRequestCriticalChangeLocation item,
															 MelnevoCommitLinkProvider linkProvider,
															 CommitDescriptor mergeBase) {
		// -1 is passed when the location is not a method; method locations point the comparison at
		// the method's start line.
		int rightLine = -1;
		if (item.isMethodLocation()) {
			rightLine = item.getMethodStartLine();
		}
		return linkProvider.createLinkToFileComparison(item.getOriginPath(), item.getUniformFilePath(), mergeBase,
				rightLine);
	}
}
