package com.melnevo.index.testgap.abap.structure;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An enumeration of keywords that may signify the beginning or end of a
 * processing block.
 */
public enum EProcessingBlockType {

	/** LISE */
	LISE,
	/** ATPF */
	ATPF,
	/** ATSS */
	ATSS,
	/** ATUC */
	ATUC,
	/** ENPA */
	ENPA,
	/** ESEL */
	ESEL,
	/** FORM */
	FORM,
	/** FUNC */
	FUNC,
	/** INIT */
	INIT,
	/** LDPR */
	LDPR,
	/** METH */
	METH,
	/** MODI */
	MODI,
	/** MODO */
	MODO,
	/** SSEL */
	SSEL,
	/** TOPA */
	TOPA,
	/** PROG */
	PROG,
	/** GETL */
	GETL,
	/** GET */
	GET,
	/** TOPS */
	TOPS; // corresponding to 'top-of-page during line-selection'

	/**
	 * All block types which have a number appended to the data consumers
	 * "method" name at processing time.
	 */
	public static final EnumSet<EProcessingBlockType> COUNTED_TYPES = EnumSet.of(LISE, ATUC, ESEL, INIT, LDPR, SSEL,
			TOPA, TOPS);

	/**
	 * Returns a new {@link EProcessingBlockType} instance for the given shallow
	 * entity. This doesn't have to be a processing block shallow entity. In that
	 * case an exception is thrown.
	 */
	public static EProcessingBlockType fromShallowEntity(ShallowEntity entity) throws SolmeRioException {
		// translate entity subtypes to processing block types
		String subType = entity.getSubtype();
		// A null subtype makes this switch throw a NullPointerException.
		switch (subType) {
		// manual mapping
		case "form":
			return FORM;
		case "function":
			return FUNC;
		case "method declaration":
		case "method implementation":
			return METH;
		case "module input":
			return MODI;
		case "module output":
			return MODO;
		case "get late":
			return GETL;
		case "top-of-page during line-selection":
			return TOPS;
		case "pf event":
			return ATPF;
		default:
			// straight token type mappings
			// translate token type to processing block type
			// remove the at.
			subType = StringUtils.stripPrefix(subType.toUpperCase(), "AT ");
			// valueOf throws IllegalArgumentException, not SolmeRioException, when the subtype has
			// no matching token type.
			ETokenType tokenType = ETokenType.valueOf(subType.replace('-', '_'));
			EProcessingBlockType processingBlockType = fromTokenType(tokenType);
			if (processingBlockType != null) {
				return processingBlockType;
			}
			// Reached when the token type exists but is not a processing block keyword.
			throw new SolmeRioException("unknown processing block type: " + entity.getSubtype());
		}
	}

	/** Converts the given {@link ETokenType} to a {@link EProcessingBlockType}. */
	private static EProcessingBlockType fromTokenType(ETokenType type) {
		// some token types have a different name in ETokenType, so we can't do a direct
		// mapping
		switch (type) {
		case INITIALIZATION:
			return INIT;
		case REPORT:
		case PROGRAM:
		// REPORT and PROGRAM both map to SSEL, as does START-OF-SELECTION.
		case START_OF_SELECTION:
			return SSEL;
		case END_OF_SELECTION:
			return ESEL;
		case TOP_OF_PAGE:
			return TOPA;
		case END_OF_PAGE:
			return ENPA;
		case LOAD_OF_PROGRAM:
			return LDPR;
		case SELECTION_SCREEN:
			return ATSS;
		case LINE_SELECTION:
			return LISE;
		case USER_COMMAND:
			return ATUC;
		case GET:
			return GET;
		default:
			return null;
		}
	}

}
