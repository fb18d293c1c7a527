package eu.galriro.check.framework.core.registry;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;

/**
 * One row of an option mappings TSV file, which lists the options (by name) each check had in an
 * older version, so that migrations can move or delete them together with their check. Columns:
 * Check ID, Option Name; the first row is a header.
 */
public class OptionMapping {

	/** The id of the check the option belongs to. */
	public final String checkId;

	/** The name of the option. */
	public final String optionName;

	/** Creates the mapping. */
	public OptionMapping(String checkId, String optionName) {
		this.checkId = checkId;
		this.optionName = optionName;
	}

	/** Reads the option mappings of the given file by check id. */
	public static ListMap<String, OptionMapping> readMappingsFromTsv(Resource mappingsFile) {
		ListMap<String, OptionMapping> mappings = new ListMap<>();
		for (String line : mappingsFile.getLines().stream().skip(1).filter(line -> !line.isBlank()).toList()) {
			String[] columns = line.split("\t");
			mappings.add(columns[0].trim(), new OptionMapping(columns[0].trim(), columns[1].trim()));
		}
		return mappings;
	}
}
