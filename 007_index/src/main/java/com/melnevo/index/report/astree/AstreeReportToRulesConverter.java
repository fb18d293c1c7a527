package com.melnevo.index.report.astree;

import com.melnevo.index.configuration.tools.Rule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.xml.XMLUtils;

/**
 * Converts AstreeReports to an intermediate representation of Melnevo rules
 * which can be used to import them into Melnevo.
 */
public class AstreeReportToRulesConverter {

	/**
	 * Main-method for converting an AstreeReport at path to a rules.json for
	 * import into Melnevo.
	 */
	public static void main(String[] args) throws Exception {
		// Input and output paths are fixed, so this entry point takes no command-line arguments.
		String pathToReport = "inputReport.xml";
		String outputPath = "/tmp/rules.json";

		AstreeReportHandler handler = new AstreeReportHandler();

		XMLUtils.parseSAX(pathToReport, handler);

		writeMelnevoRules(handler, outputPath);

	}

	/**
	 * Writes the contents of the {@link AstreeReportHandler} as an intermediate
	 * (json) representation of Melnevo rules to the file at the given path.
	 */
	public static void writeMelnevoRules(AstreeReportHandler handler,
			String outputPath) throws IOException, SolmeRioException {
		List<AstreeAlarmType> alarmTypes = handler.getAlarmTypes();
		List<AstreeAlarmCategory> alarmCategories = handler
				.getAlarmCategories();
		Map<String, AstreeAlarmCategory> idToCategoryMapping = alarmCategories
				.stream()
				.collect(Collectors.toMap(AstreeElementBase::getId,
						category -> category));

		List<Rule> rules = new ArrayList<>();
		for (AstreeAlarmType alarmType : alarmTypes) {
			Rule melnevoRule = new Rule();
			melnevoRule.id = alarmType.getId();
			melnevoRule.description = alarmType.getName();
			melnevoRule.message = alarmType.getName();
			// A category id with no matching category makes get return null and this call throws
			// NullPointerException.
			melnevoRule.category = idToCategoryMapping
					.get(alarmType.getCategoryId()).getName();
			// The type equals the id, so findings whose type is the alarm type match these rules.
			melnevoRule.type = alarmType.getId();

			rules.add(melnevoRule);
		}

		String json = JsonUtils.serializeToJSONPrettyPrinted(rules);

		FileSystemUtils.writeFileUTF8(new File(outputPath), json);
	}
}
