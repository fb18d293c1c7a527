package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * The following class collects meta data that can be obtained from the export
 * (for all exported code) and distinguishes between full and intermediate
 * exports.
 */
public class ExportMetaData {

	private Optional<String> sapSystemId;

	/**
	 * Defaults to the local offset when the meta data file gives no time zone.
	 */
	private ZoneOffset timeZone = ZonedDateTime.now().getOffset();

	private boolean isFullExport = false;

	private Instant toTime = null;
	private Instant exportFinishedTime = null;

	private boolean containsObjectPaths = false;

	public ExportMetaData(ZipFile zipFile, File file) throws GitBridgeException {
		// With a meta data file, sapSystemId stays null unless a record is read, so the getter may
		// return null.
		if (zipFile.getEntry("export_meta_data.xml") != null) {
			new ExportMetaDataReader().readRecords(
					AbapGitImporterUtils.readXmlContent(zipFile, "export_meta_data.xml"));
		} else {
			// without a meta data file, the export is treated as a full export and the
			// meta data is derived from the file
			isFullExport = true;
			toTime = AbapGitImporterUtils.getZipFileDate(file);
			exportFinishedTime = toTime;
			sapSystemId = AbapGitImporterUtils.getZipFileSystemId(file);
		}
	}

	/** Returns the SAP system ID. */
	public Optional<String> getSapSystemId() {
		return sapSystemId;
	}

	/** Returns the offset to Coordinated Universal Time. */
	public ZoneOffset getTimeZone() {
		return timeZone;
	}

	public boolean isFullExport() {
		return isFullExport;
	}

	public Instant getToTime() {
		return toTime;
	}

	public Instant getExportFinishedTime() {
		return exportFinishedTime;
	}

	public boolean containsObjectPaths() {
		return containsObjectPaths;
	}

	/**
	 * Reads entries from 'export_meta_data.xml'.
	 */
	private class ExportMetaDataReader extends AbapExportXmlTableReaderBase<EExportMetaData> {

		public ExportMetaDataReader() {
			super(EExportMetaData.class);
		}

		@Override
		protected EExportMetaData getRecordElement() {
			return EExportMetaData.item;
		}

		@Override
		protected void processRecord() throws GitBridgeException {
			// toTime is set by the first record, so a second record is rejected; if a record has
			// no TO_DATE the check cannot detect it.
			if (toTime != null) {
				throw new GitBridgeException(
						"Multiple entries found in 'export_meta_data.xml' only first entry is used.");
			}
			sapSystemId = Optional.ofNullable(getChildText(EExportMetaData.SYSID));
			timeZone = AbapGitImporterUtils.buildTimeZone(getChildText(EExportMetaData.TIMEZONE));
			// A missing IS_FULL_EXPORT flag counts as a full export, while a missing
			// INCLUDE_ALL_PATHS counts as false.
			isFullExport = readBoolean(EExportMetaData.IS_FULL_EXPORT, true);
			// The time zone is read first because both timestamps are interpreted in it.
			toTime = readDateAndTime(EExportMetaData.TO_DATE, EExportMetaData.TO_TIME, timeZone);
			exportFinishedTime = readDateAndTime(EExportMetaData.FINISHED_DATE, EExportMetaData.FINISHED_TIME, timeZone);
			containsObjectPaths = readBoolean(EExportMetaData.INCLUDE_ALL_PATHS, false);
		}

	}

}
