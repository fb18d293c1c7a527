package com.melnevo.index.gitbridge.abap;

/** Enum of elements of export_meta_data.xml. */
public enum EExportMetaData {
	/**
	 * Constant names must match the XML element names in export_meta_data.xml exactly.
	 */
	item, SYSID, IS_FULL_EXPORT, TO_DATE, TO_TIME, TIMEZONE, FINISHED_DATE, FINISHED_TIME, INCLUDE_ALL_PATHS

}
