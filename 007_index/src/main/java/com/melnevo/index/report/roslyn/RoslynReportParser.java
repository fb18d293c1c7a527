/*
 * Turns a Roslyn JSON report into findings. parseStringReportInternal deserializes the text into a
 * RoslynReport and creates a new message manager provider, storing both in fields. collectFindings
 * later reads those fields, so it depends on a parse having run first. From there control goes
 * through each run, then each result, then each location. One message manager is chosen per
 * result. It supplies the group name, category and readable rule name for every finding made from
 * that result's locations. Each finding is stored under its resolved path.
 */
package com.melnevo.index.report.roslyn;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.report.base.OffsetConvertingFindingReportParserBase;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynLocation;
import com.melnevo.index.upload.roslyn.data.RoslynPhysicalLocation;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynResult;
import com.melnevo.index.upload.roslyn.data.RoslynTextRegion;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The report parser for roslyn reports.
 *
 * Example:
 *
 * <p><code>
 * <pre>
 * {
 *      "version": "1.0",
 *      "runs": [
 *         {
 *         	"tool": {
 *         		"driver": {
 *         			"name": "Roslyn",
 *         			"version": "2.8.2.62916",
 *         			"rules": [
 *         				{
 *         					"id": "CA1040",
 *         					"name": "AvoidEmptyInterfaces",
 *         					"shortDescription": "Avoid empty interfaces",
 *         					"fullDescription": "Implementing empty interfaces is usually an indication that a design has gone wrong.",
 *         					"defaultLevel": "note",
 *         				}
 *         			]
 *         		}
 *         	},
 *         	"results": [
 *         		{
 *         			"ruleId": "CA1040",
 *         			"locations": [
 *         				{
 *         					"resultFile": {
 *         						"fullUri": "file://C:/Users/HappyUser/source/repos/Foo/IFoo.cs",
 *         						"region": {
 *         							"startLine": 5,
 *         							"startColumn": 16,
 *         							"endLine": 5,
 *         							"endColumn": 19
 *         						}
 *         					},
 *         					"message": "'IFoo' is an empty interface"
 *         				}
 *         			]
 *         		}
 *         	]
 *         }
 *      ]
 * }
 * </pre>
 * </code>
 */
public class RoslynReportParser extends OffsetConvertingFindingReportParserBase {

	/**
	 * Written by parseStringReportInternal and read by collectFindings, whose non-null assertion
	 * fails if no report was parsed first.
	 */
	private RoslynReport roslynReport;
	/**
	 * Replaced on each parse; addFindings dereferences it without a check.
	 */
	private RoslynMessageManagerProvider messageManagerProvider;

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// Both steps share one try block, so if the provider cannot be configured, the JSON is
			// not parsed and roslynReport keeps whatever value it held before.
			messageManagerProvider = new RoslynMessageManagerProvider();
			roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);
		} catch (ProjectConfigurationException exception) {
			throw new ReportParserException(
					"Problem occurred when configuring message manager provider: " + exception.getMessage(), exception);
		} catch (SolmeRioException exception) {
			throw new ReportParserException("Error when parsing report JSON: " + exception.getMessage(), exception);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		CCSMAssert.isNotNull(roslynReport);

		// A report with no runs logs a warning and yields no findings instead of failing.
		List<RoslynAnalysisToolRun> runs = roslynReport.getRuns();
		if (runs == null) {
			LOGGER.warn("Report has no runs to import.");
		} else {
			for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
				addFindings(run);
			}
		}
	}

	/** Adds findings in the specified run. */
	private void addFindings(RoslynAnalysisToolRun run) throws StorageException {
		// The manager lookup happens once per result and is reused for all of that result's
		// locations.
		for (RoslynResult result : run.getResults()) {
			String ruleId = result.getRuleId();
			IMessageManager messageManager;
			try {
				// The provider first tries the manager for the id's prefix: the compiler-warnings
				// prefix, or "CA" for FxCop. It then falls back to the Roslyn external-tool
				// manager, and returns null if neither has the rule. For example, "CA1040" yields
				// prefix "CA" and so the FxCop manager, if that manager has the rule.
				messageManager = messageManagerProvider.getMessageManger(ruleId, externalFindingsGroupDescriptionIndex);
			} catch (SolmeRioException e) {
				// A lookup failure drops only this result; the loop continues with the next one.
				LOGGER.error(e);
				continue;
			}

			// Null means no manager knows the rule, so the result is skipped with a warning rather
			// than stored without names.
			if (messageManager == null) {
				LOGGER.warn("Rule id '" + ruleId + "' from Roslyn analysis tool '" + run.getTool().getName()
						+ "' unknown.");
				continue;
			}

			List<RoslynLocation> locations = result.getLocations();
			// A result without a location list cannot be placed in a file and is skipped.
			if (locations == null) {
				LOGGER.warn("Encountered rule with id '" + ruleId + "' without a corresponding code location.");
				continue;
			}

			for (RoslynLocation location : result.getLocations()) {
				addFinding(messageManager, result, location);
			}
		}
	}

	private void addFinding(IMessageManager messageManager, RoslynResult result, RoslynLocation reportLocation)
			throws StorageException {
		String pathFromReport = reportLocation.getResultLocation().getFullUri();
		Optional<String> pathInMelnevo = resolvePath(pathFromReport);
		// An empty result means the report's file URI could not be mapped to a project path; the
		// finding is dropped without logging here.
		if (pathInMelnevo.isEmpty()) {
			return;
		}

		Optional<TextRegionLocation> location = createTextRegionLocation(pathInMelnevo.get(),
				reportLocation.getResultLocation());
		// An empty location means the region could not be converted, so the finding is logged as
		// an error and dropped.
		if (location.isEmpty()) {
			LOGGER.error("Ignored finding '" + result + "' at '" + reportLocation.getResultLocation() + "'");
			return;
		}
		String ruleId = result.getRuleId();
		// Group name, category and readable name all come from the manager whose hasRule check
		// passed for this rule id.
		DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(), result.getMessage().getText(), location.get());
		finding.setProperty("Rule name", messageManager.getReadableNameFor(ruleId));
		addFindingForPath(pathInMelnevo.get(), finding);
	}

	private Optional<TextRegionLocation> createTextRegionLocation(String pathInMelnevo,
			RoslynPhysicalLocation location) throws StorageException {
		RoslynTextRegion textRegion = location.getRegion();
		return createTextRegionLocation(pathInMelnevo, textRegion.getStartLine(), textRegion.getStartColumn(),
				textRegion.getEndLine(), textRegion.getEndColumn());
	}
}
