/*
 * Defines the three findings export formats, each with its own payload builder plus the media type
 * and file extension used to serve it. CSV and JSON both append the sorted union of every
 * finding's non-blacklist property keys, so all rows and objects expose the same extra fields.
 * Both also read each finding's optional blacklist info for the flag fields. The HTML format
 * writes a two-column table of links and is the only one that uses the link provider. CSV and HTML
 * return a String and JSON returns a list of maps, which is why the abstract method returns
 * Object.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Export formats for findings.
 */
@ExportToTypeScript
public enum EFindingsExportFormat {

	/**
	 * Export as CSV using ";" as a field separator
	 */
	CSV(MoreMediaTypes.TEXT_CSV_TYPE, "csv") {
		@Override
		public String createPayload(List<ExtendedTrackedFinding> findings, MelnevoCommitLinkProvider linkProvider,
				CommitDescriptor exportCommit) {
			StringBuilder builder = new StringBuilder();
			// The header is the 14 fixed columns followed by the property keys. The rows below
			// must list their values in exactly this order.
			List<Object> columns = buildCommonColumns();
			List<String> allFindingProperties = getAllFindingProperties(findings);
			columns.addAll(allFindingProperties);
			writeCsvRow(builder, columns);

			for (ExtendedTrackedFinding finding : findings) {
				// Null means the finding is not flagged. stringify then turns all four flag cells
				// into empty strings, so the row keeps its width.
				FindingBlacklistInfo blacklistInfo = finding.getBlacklistInfo().orElse(null);
				// Values are positional and mirror buildCommonColumns one for one. "Resolved" is
				// written as the negation of isAlive.
				List<Object> row = new ArrayList<>(Arrays.asList(
						finding.getId(),
						finding.getCategoryName(),
						finding.getGroupName(),
						finding.getTypeId(),
						finding.getMessage(),
						finding.getLocationString(),
						finding.getAssessment(),
						finding.getBirthCommit(),
						stringify(blacklistInfo, f -> Optional.ofNullable(f.getType())
								.map(EFindingBlacklistType::getReadableName).orElse("")),
						stringify(blacklistInfo, f -> DateTimeUtils.getUiFormattedDateString(f.getTimestamp())),
						stringify(blacklistInfo, FindingBlacklistInfo::getUser),
						stringify(blacklistInfo, FindingBlacklistInfo::getRationale),
						!finding.isAlive(),
						exportCommit));

				Map<String, Object> properties = finding.getPropertiesWithoutBlacklistProperties();
				// Looks up each header key in the finding's properties and uses "" when the key is
				// missing, so the columns stay aligned. For example, with keys [a, b] and a
				// finding holding only b=5, the cells are "" and 5.
				row.addAll(CollectionUtils.map(allFindingProperties,
						key -> properties.getOrDefault(key, "")));

				writeCsvRow(builder, row);
			}

			return builder.toString();
		}

		private static @NonNull List<Object> buildCommonColumns() {
			String flaggedByHeader = "Flagged By";
			String flagRationaleHeader = "Flag Rationale";
			// The compatibility mode renames only these two headers. The row values and column
			// order stay the same.
			if (EFeatureToggle.BMW_BUILD_SCRIPT_COMPATIBILITY_MODE.isEnabled()) {
				// Compatibility mode uses the legacy column names for the flag columns
				flaggedByHeader = "False Positive Reporter";
				flagRationaleHeader = "False Positive Rationale";
			}

			return new ArrayList<>(Arrays.asList(
					"Finding ID",
					"Category",
					"Group",
					"Type",
					"Message",
					"Location",
					"Assessment",
					"Since",
					"Flag Type",
					"Flag Timestamp",
					flaggedByHeader,
					flagRationaleHeader,
					"Resolved",
					"Export Commit"));
		}

		private static void writeCsvRow(StringBuilder builder, List<Object> entries) {
			for (Object entry : entries) {
				// Each value goes through String.valueOf, so null becomes "null". Embedded quotes
				// are doubled and the value is quoted, so He said "hi" becomes "He said ""hi""".
				// Every cell, including the last one, is followed by ';'.
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				builder.append('"').append(escapedValue).append('"').append(';');
			}
			builder.append("\n");
		}
	},
	/**
	 * Wrap MATLAB function calls leading towards display of findings in HTML tags.
	 */
	MATLAB(MediaType.TEXT_HTML_TYPE, "matlab.html") {
		@Override
		public String createPayload(List<ExtendedTrackedFinding> findings, MelnevoCommitLinkProvider linkProvider,
				CommitDescriptor exportCommit) {
			StringWriter stringWriter = new StringWriter();
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
			writer.addStdHeader();
			writer.openElement(EHTMLElement.HTML);
			writer.openElement(EHTMLElement.BODY);
			writer.openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1);

			writer.openElement(EHTMLElement.TR);
			writer.addClosedTextElement(EHTMLElement.TH, "Message");
			writer.addClosedTextElement(EHTMLElement.TH, "Location");
			writer.closeElement(EHTMLElement.TR);

			for (TrackedFinding finding : findings) {
				// Only findings on model paths recognized by SimulinkUtils get a row. If none
				// qualify, the table holds just the header row.
				if (!SimulinkUtils.isSimulinkModelPath(finding.getLocation().getUniformPath())) {
					continue;
				}
				writer.openElement(EHTMLElement.TR);

				// The message cell links to the finding's detail page, and the location cell links
				// to a matlab: URL that opens the model.
				String findingUrl = linkProvider.createFindingsDetailLink(finding.getId());
				writeLinkCell(finding.getMessage(), findingUrl, writer);
				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()), writer);

				writer.closeElement(EHTMLElement.TR);
			}

			writer.closeElement(EHTMLElement.TABLE);
			writer.closeElement(EHTMLElement.BODY);
			writer.closeElement(EHTMLElement.HTML);

			writer.close();
			return stringWriter.toString();
		}

		private static String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder builder = new StringBuilder();
			builder.append("matlab:");

			// For a qualified-name location, the model name is the qualified name with its last
			// '/' part removed. The URL then opens that model and highlights the full qualified
			// name, for example matlab:open_system('m'); hilite_system('m/b', 'find').
			if (location instanceof QualifiedNameLocation) {
				String qualifiedName = ((QualifiedNameLocation) location).getQualifiedName();

				String modelName = StringUtils.removeLastPart(qualifiedName, '/');

				builder.append("open_system('").append(modelName).append("'); hilite_system('").append(qualifiedName)
						.append("', 'find')");
			} else {
				// Otherwise the model name is the element name of the uniform path with its last
				// '.' part removed, and the URL only opens the model.
				String modelName = StringUtils.removeLastPart(UniformPathUtils.getElementName(location.getUniformPath()), '.');

				builder.append("open_system('").append(modelName).append("')");
			}

			return builder.toString();
		}

		private static void writeLinkCell(String text, String url, HTMLWriter writer) {
			writer.openElement(EHTMLElement.TD);
			writer.addClosedTextElement(EHTMLElement.A, text, EHTMLAttribute.HREF, url);
			writer.closeElement(EHTMLElement.TD);
		}
	},
	/**
	 * Return a list of JSON objects with all relevant properties of the findings
	 */
	JSON(MediaType.APPLICATION_JSON_TYPE, "json") {
		@Override
		public List<Map<String, Object>> createPayload(List<ExtendedTrackedFinding> findings,
				MelnevoCommitLinkProvider linkProvider, CommitDescriptor exportCommit) {
			List<Map<String, Object>> findingsExport = new ArrayList<>();
			List<String> allFindingProperties = getAllFindingProperties(findings);
			for (ExtendedTrackedFinding finding : findings) {
				// Each finding gets its own HashMap, so key order in the output is not defined.
				// There are no "Resolved" or "Export Commit" entries here.
				Map<String, Object> exportedFinding = new HashMap<>();
				findingsExport.add(exportedFinding);

				Optional<FindingBlacklistInfo> blacklistInfo = finding.getBlacklistInfo();

				exportedFinding.put("Finding ID", finding.getId());
				exportedFinding.put("Category", finding.getCategoryName());
				exportedFinding.put("Group", finding.getGroupName());
				exportedFinding.put("Type", finding.getTypeId());
				exportedFinding.put("Message", finding.getMessage());
				exportedFinding.put("Location", finding.getLocationString());
				exportedFinding.put("Assessment", finding.getAssessment());
				exportedFinding.put("Since", finding.getBirthCommit());

				// Unlike CSV, the flag keys are absent entirely for unflagged findings instead of
				// holding empty strings.
				if (blacklistInfo.isPresent()) {
					exportedFinding.put("Flag Type",
							Optional.ofNullable(blacklistInfo.get().getType()).map(EFindingBlacklistType::getReadableName)
									.orElse(""));
					exportedFinding.put("Flag Timestamp",
							DateTimeUtils.getUiFormattedDateString(blacklistInfo.get().getTimestamp()));
					exportedFinding.put("Flagged By", blacklistInfo.get().getUser());
					exportedFinding.put("Flag Rationale", blacklistInfo.get().getRationale());
				}
				Map<String, Object> properties = finding.getPropertiesWithoutBlacklistProperties();
				for (String findingProperty : allFindingProperties) {
					// Every property key from any finding is present in every object, with "" when
					// this finding lacks it.
					exportedFinding.put(findingProperty, properties.getOrDefault(findingProperty, ""));
				}
			}
			return findingsExport;
		}
	};

	private final MediaType mediaType;
	private final String downloadExtension;

	EFindingsExportFormat(MediaType mediaType, String downloadExtension) {
		this.mediaType = mediaType;
		this.downloadExtension = downloadExtension;
	}

	/**
	 * Exports the given findings in the given format.
	 *
	 * @param exportCommit the commit that was used to export the findings.
	 */
	public abstract Object createPayload(List<ExtendedTrackedFinding> findings, MelnevoCommitLinkProvider linkProvider,
			CommitDescriptor exportCommit);

	/** The media type to serve this format with. */
	public MediaType getMediaType() {
		return mediaType;
	}

	/** The filename extension to use for this format when downloaded as a file. */
	public String getDownloadExtension() {
		return downloadExtension;
	}

	private static String stringify(FindingBlacklistInfo findingBlacklistInfo,
			Function<FindingBlacklistInfo, Object> propertyExtractor) {
		// An unflagged finding gives "" for every flag column. Otherwise the extracted value goes
		// through String.valueOf, so a null user or rationale becomes "null".
		if (findingBlacklistInfo == null) {
			return "";
		}

		return String.valueOf(propertyExtractor.apply(findingBlacklistInfo));
	}

	/**
	 * Returns all properties used in the findings excluding blacklist properties. The properties are sorted
	 * alphabetically
	 */
	private static List<String> getAllFindingProperties(List<ExtendedTrackedFinding> findings) {
		// Collects the keys from all findings, removes duplicates and sorts them in natural String
		// order, so uppercase keys come before lowercase ones. An empty input gives an empty list,
		// which leaves CSV with only the fixed columns.
		return findings.stream()
				.flatMap(finding -> finding.getPropertiesWithoutBlacklistProperties().keySet().stream())
				.distinct().sorted().collect(Collectors.toList());
	}
}
