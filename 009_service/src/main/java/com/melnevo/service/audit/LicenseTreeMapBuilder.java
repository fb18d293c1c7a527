package com.melnevo.service.audit;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseInfo;
import com.melnevo.index.audit.analysis.copyrightlicense.ELicenseType;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds a {@link FilteredTreeMapWrapper} showing the licenses and their
 * distribution within the uniform path.
 */
public class LicenseTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * Assigned only in afterEntryPreparation, and getWrapper needs it set before it calls
	 * setTreemap.
	 */
	private FilteredTreeMapWrapper treemapWrapper;
	private TreeMapNode treemap;
	private final CopyrightLicenseIndex licenseIndex;
	private final Set<String> customerLicenses;

	/**
	 * Patterns and colour settings go to the base builder, while customerLicenses holds names
	 * matched case-sensitively as substrings of each license comment.
	 */
	protected LicenseTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
									IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
									int areaMetricIndex, int colorMetricIndex, Object colorMetricDefault, Color baseColor,
									Set<String> customerLicenses, CopyrightLicenseIndex licenseIndex) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex, colorMetricDefault,
						baseColor));
		this.customerLicenses = customerLicenses;
		this.licenseIndex = licenseIndex;
	}

	/**
	 * Returns the {@link FilteredTreeMapWrapper} for the given uniform path.
	 */
	protected FilteredTreeMapWrapper getWrapper(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {

		treemap = buildTreeMap(uniformPath);
		// The wrapper was constructed with whatever the treemap field held at that moment, so the
		// tree just built is set on it here.
		treemapWrapper.setTreemap(treemap);

		return treemapWrapper;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		int filesIndex = metricDirectorySchemaSupplier.get().getValuePosition("Files");
		int locIndex = metricDirectorySchemaSupplier.get().getValuePosition("Lines of Code");
		// The Files value of the first entry is used as the overall file count, so an empty entry
		// list would throw here.
		int overallFiles = (int) entries.get(0).getDoubleValue(filesIndex);
		int affectedFiles = 0;
		int affectedLoc = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();

		// Paths lose their architecture prefix before the batch lookup, and the loop pairs
		// licenseInfos.get(i) with entries.get(i), so results must come back in input order.
		List<String> cleanPaths = CollectionUtils.map(entries,
				directoryEntry -> ArchitectureMetricsUtils.removeArchitecturePathPrefix(directoryEntry.getUniformPath()));
		List<CopyrightLicenseInfo> licenseInfos = licenseIndex.getCopyrightLicenseInfo(cleanPaths);
		for (int i = 0; i < entries.size(); i++) {
			MetricDirectoryEntry entry = entries.get(i);
			CopyrightLicenseInfo licenseInfo = licenseInfos.get(i);
			// A file counts only with a detected type and no customer license in its comment,
			// since determineColor returns LIGHT_GRAY when one appears; a detected license naming
			// a whitelisted name is not counted.
			if (licenseInfo != null && licenseInfo.getLicenseType() != ELicenseType.UNDEFINED &&
					!determineColor(licenseInfo).equals(Color.LIGHT_GRAY)) {
				affectedFiles++;
				affectedLoc += (int) entry.getDoubleValue(locIndex);
				affectedPaths.add(licenseInfo.getUniformPath());
			}
		}
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles,
				affectedFiles);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
		CopyrightLicenseInfo licenseInfo = licenseIndex.getCopyrightLicenseInfo(cleanPath);
		// The lookup uses the prefix-free path, but the node keeps the entry's own path and takes
		// its size from the area metric.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				determineLicenseName(licenseInfo), determineColor(licenseInfo));
	}

	private String determineLicenseName(CopyrightLicenseInfo licenseInfo) {
		if (licenseInfo == null) {
			return ELicenseType.UNDEFINED.toString();
		}
		// For the label a detected type wins over customer licenses, while determineColor checks
		// customer licenses first, so such a file keeps its type name but is drawn gray.
		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().toString();
		}
		List<String> matchingLicenses = new ArrayList<>();

		// collect all customer licenses mentioned in the comment
		for (String customerLicense : customerLicenses) {
			// With customer licenses "Internal-1" and "Internal-2" and a comment mentioning both,
			// the label becomes "Internal-1,Internal-2" in the set's iteration order.
			if (licenseInfo.getComment().contains(customerLicense)) {
				matchingLicenses.add(customerLicense);
			}
		}
		if (!matchingLicenses.isEmpty()) {
			return StringUtils.concat(matchingLicenses, ",");
		}

		return ELicenseType.UNDEFINED.toString();
	}

	private Color determineColor(CopyrightLicenseInfo licenseInfo) {
		// files without a license have a pure white background
		if (licenseInfo == null) {
			return Color.WHITE;
		}

		// customer-specific white-listed licenses should be colored gray
		if (StringUtils.containsOneOf(licenseInfo.getComment(), customerLicenses)) {
			return Color.LIGHT_GRAY;
		}

		// "auto-detected" licenses use their individual color
		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().getColor();
		}

		// all other licenses use the undefined color
		return ELicenseType.UNDEFINED.getColor();
	}

}
