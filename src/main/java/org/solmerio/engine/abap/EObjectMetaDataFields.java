package org.solmerio.engine.abap;

/**
 * The elements of the object meta data table of an ABAP export (the object directory with the last change, transport
 * and release data of each object). The constant names are the XML element names (matched ignoring case).
 */
public enum EObjectMetaDataFields {

	/** One row (object) of the table. */
	ITEM,

	/** Path of the object's file in the export. */
	PATH,

	/** Object name. */
	OBJNAME,

	/** Object type (TADIR type). */
	OBJTYPE,

	/** Dictionary type of the object, if it is a dictionary object. */
	DDIC_OBJTYPE,

	/** Creation date. */
	CDAT,

	/** Date of the last change. */
	UDAT,

	/** Time of the last change. */
	UTIME,

	/** User of the last change. */
	UNAM,

	/** Id of the transport task of the last change. */
	TASK_ID,

	/** Id of the transport request of the last change. */
	TR_ID,

	/** Text of the transport request. */
	TR_TEXT,

	/** Whether the object is an RFC-enabled function group ("X"). */
	IS_RFC_FUNCTION,

	/** Whether the object is generated ("X"). */
	GENERATION,

	/** The system the object originates from. */
	ORIGIN_SYSTEM,

	/** Authorization group. */
	AUTH_GROUP,

	/** Program type (one character, domain SUBC). */
	PROGRAM_TYPE,

	/** ABAP language version (one character). */
	LANGUAGE_VERSION,

	/** Name of the subobject of the release contract. */
	SUB_OBJECT_NAME,

	/** Technical object type of the subobject of the release contract. */
	SUB_OBJECT_TYPE,

	/** Contract of the release. */
	COMPATIBILITY_CONTRACT,

	/** Release state of the subobject. */
	RELEASE_STATE,

	/** Whether the object may be used in key user apps ("X"). */
	USE_IN_KEY_USER_APPS,

	/** Whether the object may be used in SAP Cloud Platform ("X"). */
	USE_IN_SAP_CLOUD_PLATFORM
}
