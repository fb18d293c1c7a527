package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.UniqueSingleKeyFeatureBase;
import com.melnevo.index.testgap.abap.structure.AbapScovUtils;
import com.melnevo.index.testgap.abap.structure.EProcessingBlockType;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Key of an ABAP processing block as it appears in a SCOV report: object, local class, block type
 * and name joined by '#' and upper-cased.
 */
public class ScovIdFeature extends UniqueSingleKeyFeatureBase {

	private static final String SCOV_AT_SELECTION_SCREEN_NAME = "AT SELECTION-SCREEN";
	public static final char ID_SEPARATOR = '#';

	public ScovIdFeature(String objectName, String localClass, String blockType, String name) {
		// The overload suffix is stripped before joining, so overloads share one key.
		super(joinAndCapitalize(objectName, localClass, blockType, removeArtificialSuffix(name)));
	}

	public ScovIdFeature(String objectName, String localClass, EProcessingBlockType blockType, String name) {
		this(objectName, localClass, blockType.name(), name);
	}

	public static ScovIdFeature createFrom(String objectName, ShallowEntity method) throws SolmeRioException {
		EProcessingBlockType blockType = EProcessingBlockType.fromShallowEntity(method);
		String name = AbapScovUtils.buildSCOVMethodName(method, blockType);

		if (blockType == EProcessingBlockType.ATSS) {
			// Every AT SELECTION-SCREEN block gets the same fixed name, whatever the parser called
			// it.
			name = SCOV_AT_SELECTION_SCREEN_NAME;
		}
		String localClass = "";

		if (AbapUtils.hasClassParent(method)) {
			localClass = method.getParent().getName();
		}

		return new ScovIdFeature(objectName, localClass, blockType, name);
	}

	public String getObjectName() {
		return StringUtils.getFirstParts(methodKey, 1, ID_SEPARATOR);
	}

	public String getProcedureType() {
		// Index 2 is the block type, which relies on the four-part layout that joinAndCapitalize
		// builds.
		return methodKey.split(Character.toString(ID_SEPARATOR))[2];
	}

	public String getLocalClass() {
		// The local class may be empty, so the key can hold "##" and this part can be "".
		return methodKey.split(Character.toString(ID_SEPARATOR))[1];
	}

	public String getProcedureName() {
		return StringUtils.getLastPart(methodKey, ID_SEPARATOR);
	}

	/**
	 * Shallow Parser returns names of methods with :1 if there are multiple methods with the same overloaded name.
	 * Since the SCOV only uses the real name without the :1, the same syntax should also be used for both stored mappings as well as
	 * the SCOV XML before uploading.
	 */
	private static String removeArtificialSuffix(String methodId) {
		// A name with no ':' is expected to come back unchanged; "FOO:1" becomes "FOO".
		return StringUtils.removeLastPart(methodId, ':');
	}

	private static String joinAndCapitalize(String... elements) {
		return StringUtils.concat(elements, String.valueOf(ID_SEPARATOR)).toUpperCase();

	}
}
