package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Add options for maximum report archive size.
 *
 * <br>
 * By default, the maximum size of the report archive is set to 3 GB.
 */
@ExportToTypeScript
@Option(id = ExternalUploadReportArchiveOption.OPTION_ID, name = ExternalUploadReportArchiveOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class ExternalUploadReportArchiveOption implements IOption {

	/** Unique serial version id. */
	private static final long serialVersionUID = 1L;

	/** The unique id of the option. */
	public static final String OPTION_ID = "external.report.archive";

	/** The name to display for the option in the UI. */
	public static final String OPTION_NAME = "External Upload Report Archival";

	/**
	 * The default is kept as text, in the same format that users enter, so it goes through the
	 * same parser.
	 */
	private static final String DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE = "3 GB";

	/**
	 * Maximum accumulated size of all archived reports. If this size is exceeded, old reports will be deleted.
	 * If this is 0, archival is disabled.
	 */
	@JsonProperty("maxReportArchiveIndexSize")
	@OptionFieldDescription(name = "Maximum accumulated size of all archived reports", description = "The size can be given with a unit "
			+ "[B, KB, KiB, MB, MiB, GB, GiB]. A size without unit is interpreted as bytes. "
			+ "When the size of the stored reports becomes bigger than this, older reports are removed automatically. "
			+ "Set to 0 to disable report archival completely.")
	public String maxReportArchiveIndexSize = DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		try {
			// parseDataSize accepts units such as "3 GB". A value of 0 is valid and disables
			// archival. Unparseable text is reported here as a validation message instead of
			// throwing.
			if (FileSystemUtils.parseDataSize(maxReportArchiveIndexSize) < 0) {
				return "Maximum report archive size must not be negative.";
			}
		} catch (NumberFormatException e) {
			return "Maximum report archive size is not a valid size.";
		}
		return null;
	}

	/**
	 * Get the maximum size of the archived uploads index in bytes.
	 */
	public static long getMaxReportArchiveIndexSize(ServerOptionIndex serverOptionIndex) throws StorageException {
		ExternalUploadReportArchiveOption reportArchiveOption = (ExternalUploadReportArchiveOption) ServerOptionRegistry
				.getInstance().getServerOption(ExternalUploadReportArchiveOption.OPTION_ID,
						ExternalUploadReportArchiveOption.class, serverOptionIndex);
		// If the option was never stored, the default of 3 GB is returned, parsed the same way as
		// a configured value.
		if (reportArchiveOption == null) {
			return FileSystemUtils.parseDataSize(DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE);
		}
		// The stored value is parsed on every call. A value that would fail validation throws
		// NumberFormatException here.
		return FileSystemUtils.parseDataSize(reportArchiveOption.maxReportArchiveIndexSize);
	}

}
