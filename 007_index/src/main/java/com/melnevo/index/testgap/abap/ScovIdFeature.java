package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.UniqueSingleKeyFeatureBase;
import com.melnevo.index.testgap.abap.structure.AbapScovUtils;
import com.melnevo.index.testgap.abap.structure.EProcessingBlockType;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Represents the unique features extracted from a SCOV file.
 * </p>
 * <p>
 * The feature key is '*[objectName]#[localClass]#[procedureType]#[procedureName]*' where:
 * <ul>
 * <li>Object Name (ABAP) is the real program/class name</li>
 * <li>local class is the local class name in the real program</li>
 * <li>procedureType (ABAP) is the name of the type of subroutine</li>
 * <li>procedureName is the name of the subroutine</li>
 * </ul>
 * </p>
 */
public class ScovIdFeature extends UniqueSingleKeyFeatureBase {

	/**
	 * ATSS blocks all use this fixed name, so every AT SELECTION-SCREEN variant in a program maps
	 * to the same key.
	 */
	private static final String SCOV_AT_SELECTION_SCREEN_NAME = "AT SELECTION-SCREEN";

	public static final char ID_SEPARATOR = '#';

	/**
	 * The key is upper-cased as a whole. Any text after the last ':' in the name is dropped before
	 * the parts are joined.
	 */
	public ScovIdFeature(String objectName, String localClass, String blockType, String name) {
		super(joinAndCapitalize(objectName, localClass, blockType, removeArtificialSuffix(name)));
	}

	public ScovIdFeature(String objectName, String localClass, EProcessingBlockType blockType, String name) {
		this(objectName, localClass, blockType.name(), name);
	}

	public static ScovIdFeature createFrom(String objectName, ShallowEntity method) throws SolmeRioException {
		EProcessingBlockType blockType = EProcessingBlockType.fromShallowEntity(method);
		String name = AbapScovUtils.buildSCOVMethodName(method, blockType);

		// special handling for AT SELECTION-SCREEN
		if (blockType == EProcessingBlockType.ATSS) {
			name = SCOV_AT_SELECTION_SCREEN_NAME;
		}

		// Methods without an enclosing class get an empty local class part, which leaves two
		// separators next to each other, as in "OBJ##FORM#NAME".
		String localClass = "";
		// use the name of the enclosing class, if there is one
		if (AbapUtils.hasClassParent(method)) {
			localClass = method.getParent().getName();
		}

		return new ScovIdFeature(objectName, localClass, blockType, name);
	}

	/** Returns the object name, the first part of '[objectName]#[localClass]#[procedureType]#[procedureName]' */
	public String getObjectName() {
		return StringUtils.getFirstParts(methodKey, 1, ID_SEPARATOR);
	}

	/** Returns the type of subroutine, e.g. FORM, EVENT etc. */
	public String getProcedureType() {
		// Index 2 works even with an empty local class, because split keeps empty elements between
		// separators. It fails only if the object name or a later part contains a '#'.
		return (methodKey.split(Character.toString(ID_SEPARATOR)))[2];
	}

	/** Returns the local class name (may be empty) */
	public String getLocalClass() {
		// The local class is the second part and is empty for methods outside a class.
		return (methodKey.split(Character.toString(ID_SEPARATOR)))[1];
	}

	/** Returns the name of the subroutine, e.g. a module name, screen number etc. */
	public String getProcedureName() {
		return StringUtils.getLastPart(methodKey, ID_SEPARATOR);
	}

	/**
	 * Removes the artificial occurrence suffix after the last colon, e.g. 'define_macro:1' becomes 'define_macro'.
	 */
	private static String removeArtificialSuffix(String methodId) {
		return StringUtils.removeLastPart(methodId, ':');
	}

	private static String joinAndCapitalize(String... elements) {
		return StringUtils.concat(elements, String.valueOf(ID_SEPARATOR)).toUpperCase();
	}
}
