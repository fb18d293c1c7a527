package org.solmerio.engine.abap;

import java.util.EnumSet;

/**
 * The kinds of ABAP repository objects, named by their four-letter object type (TADIR/transport
 * object type). The constant name is the type as SAP and the exporter write it, e.g. in the
 * "CLAS" directory of an exported path.
 */
public enum EAbapObjectType {

	/** Class. */
	CLAS,

	/** Interface. */
	INTF,

	/** Program or program include. */
	PROG,

	/** Function group and the includes it consists of. */
	FUGR,

	/** Function module. */
	FMOD,

	/** Type group (type pool). */
	TYPE,

	/** Database table. */
	TABL,

	/** Structure. */
	STRU,

	/** Data element. */
	DTEL,

	/** Domain. */
	DOMA,

	/** Table type. */
	TTYP,

	/** Dictionary view. */
	VIEW,

	/** CDS data definition (view entity). */
	DDLS,

	/** CDS metadata extension. */
	DDLX,

	/** CDS access control (role definition). */
	DCLS,

	/** CDS service definition. */
	SRVD,

	/** CDS behavior definition. */
	BDEF,

	/** Enhancement implementation. */
	ENHO,

	/** Transaction. */
	TRAN,

	/** Authorization object. */
	SUSO,

	/** Any object type that has no constant of its own. */
	UNKNOWN;

	/** Types a data object can be typed with in ABAP code (TYPE / TYPE REF TO). */
	public static final EnumSet<EAbapObjectType> ALL_ABAP_DATA_TYPES = EnumSet.of(CLAS, INTF, TYPE, TABL, STRU, DTEL,
			TTYP, VIEW, DDLS);

	/** Object-oriented types. */
	public static final EnumSet<EAbapObjectType> ALL_OO_TYPES = EnumSet.of(CLAS, INTF);

	/** Types that can be read or written as database entities, e.g. in Open SQL. */
	public static final EnumSet<EAbapObjectType> ALL_DATABASE_ENTITY_TYPES = EnumSet.of(TABL, VIEW, DDLS);

	/** Types whose sources can be the target of an INCLUDE statement. */
	public static final EnumSet<EAbapObjectType> ALL_INCLUDE_TYPES = EnumSet.of(PROG, FUGR);

	/** Dictionary types that a dictionary object can use as its type. */
	public static final EnumSet<EAbapObjectType> ALL_DDIC_DATA_TYPES = EnumSet.of(DTEL, TABL, STRU, TTYP, VIEW);

	/** The types that belong to the ABAP Dictionary (DDIC). */
	private static final EnumSet<EAbapObjectType> DICTIONARY_TYPES = EnumSet.of(TABL, STRU, DTEL, DOMA, TTYP, VIEW);

	/** Returns whether this type is an ABAP Dictionary type (stored as ".abap_ddic" file). */
	public boolean isDictionary() {
		return DICTIONARY_TYPES.contains(this);
	}

	/**
	 * Returns the constant for the given object type text (case-insensitive, surrounding blanks
	 * ignored), or {@link #UNKNOWN} if the text names no constant.
	 */
	public static EAbapObjectType getValue(String objectType) {
		if (objectType == null) {
			return UNKNOWN;
		}
		String normalized = objectType.trim().toUpperCase();
		for (EAbapObjectType type : values()) {
			if (type.name().equals(normalized)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
