package com.melnevo.index.resource;

import com.melnevo.index.resource.element_details.IECLanguageDetail;
import com.melnevo.index.resource.element_details.STFileType;
import com.melnevo.index.resource.element_details.VariableDeclarationDetail;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Helpers that enrich the element details of IEC 61131 Structured Text files with language, file
 * type and declared variables.
 */
public class IEC61131ContentUtils {
	
	private static final Logger LOGGER = LogManager.getLogger();
	public static final String VAR_FILE_NAME_PLC_NEXT_ENGINEER = "Variables.var";

	/**
	 * 
	 * @param uniformPath
	 *            The uniform path of the file to be processed.
	 * @param details
	 *            The existing list of detail objects. The list itself is
	 *            copied; newly created detail objects are added to the copy,
	 *            while existing detail objects may be edited.
	 * @param entities
	 *            The elements derived from parsing the file referenced by the
	 *            uniform path. Can e.g. contain elements relating to a <code>VAR_GLOBAL</code> block.
	 * @param basicTokenElementIndex
	 *            The index of the currently set up analysis instance. Is used
	 *            for retrieving a possibly included .var file.
	 * @return The new list of details, including the details already contained
	 *         in the existing <code>details</code> list.
	 */
	public static List<TokenElementDetailBase> getAndExtendIecDetails(String uniformPath,
			List<TokenElementDetailBase> details, List<ShallowEntity> entities,
			BasicTokenElementIndex basicTokenElementIndex) {
		// The caller's list is never modified; only this copy grows, while detail objects already
		// in it may still be mutated below.
		List<TokenElementDetailBase> newDetails = new ArrayList<>(details);

		// If a language detail already exists it is reused, so "ST" is added to its existing set
		// rather than replacing it.
		IECLanguageDetail languageDetail = getOrInsertDetail(newDetails, new IECLanguageDetail(CollectionUtils.asHashSet("ST")));
		languageDetail.getLanguages().add("ST");

		// A file counts as a type file as soon as any META entity has the subtype "TYPE";
		// otherwise it is treated as code.
		boolean isTypeFile = CollectionUtils.anyMatch(ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.META), entity -> entity.getSubtype().equals("TYPE"));
		if (isTypeFile) {
			getOrInsertDetail(newDetails, STFileType.TYPES);
		} else {
			getOrInsertDetail(newDetails, STFileType.CODE);
		}

		VariableDeclarationDetail variableDeclarationDetail = getOrInsertDetail(newDetails, new VariableDeclarationDetail());
		addVariablesFromAST(variableDeclarationDetail, entities);
		// Variables from the sibling var file are added after the file's own declarations, into
		// the same detail.
		addVariablesFromVarFile(variableDeclarationDetail, uniformPath, basicTokenElementIndex);

		return newDetails;
	}

	/**
	 * Looks for a file named Variables.var in the same directory as the given path and adds its
	 * declarations. A storage error is logged and ignored, and a missing var file adds nothing.
	 */
	private static void addVariablesFromVarFile(VariableDeclarationDetail variableDeclarationDetail,
			String uniformPath, BasicTokenElementIndex basicTokenElementIndex) {
		String expectedVarFilePath = FileSystemUtils.replaceFilePathFilenameWith(uniformPath,
				VAR_FILE_NAME_PLC_NEXT_ENGINEER);
		BasicTokenElementInfo varFileElement = null;
		try {
			varFileElement = basicTokenElementIndex.getTokenElement(expectedVarFilePath);
		} catch (StorageException e) {
			LOGGER.error("Storage Exception while accessing BasicTokenElementInfo of var file " + expectedVarFilePath, e);
			return;
		}
		if (varFileElement == null) {
			return;
		}
		// The var file is scanned from its filtered text, not its raw text, using the language it
		// is stored with.
		List<IToken> tokens = ScannerUtils.getTokens(varFileElement.getFilteredText(), varFileElement.getLanguage(),
				varFileElement.getUniformPath());
		try {
			List<ShallowEntity> entities = ShallowParserFactory.createParser(varFileElement.getLanguage())
					.parseTopLevel(tokens);
			addVariablesFromAST(variableDeclarationDetail, entities);
		} catch (ShallowParserException e) {
			// A parse failure is logged and leaves the detail unchanged; any variables already
			// added stay.
			LOGGER.error("Could not parse " + expectedVarFilePath);
		}
	}

	/**
	 * @return the existing detail, or if it did not exist, the detail
	 *         {@code newDetail} (which is then also inserted into the given list
	 *         {@code details})
	 */
	@SuppressWarnings("unchecked")
	private static <T extends TokenElementDetailBase> T getOrInsertDetail(List<TokenElementDetailBase> details,
			T newDetail) {
		// Matching uses the runtime class of the new detail, so at most one detail per class is
		// ever inserted through this method.
		Optional<T> existingDetail = BasicTokenElementInfo.getFirstDetailOfType((Class<T>) newDetail.getClass(), details);
		if (existingDetail.isEmpty()) {
			details.add(newDetail);
			return newDetail;
		}
		return existingDetail.get();
	}

	/**
	 * Adds all local, external, input and output variables to the given variable declaration detail based on the
	 * given AST elements.
	 */
	public static void addVariablesFromAST(VariableDeclarationDetail variableDeclarationDetail, List<ShallowEntity> entities) {
		// Only META entities carry the variable blocks; META entities of any other subtype, such
		// as TYPE, are ignored.
		for (ShallowEntity metaEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.META)) {
			switch (metaEntity.getSubtype()) {
			case "VAR":
			case "VAR_ACCESS":
			case "VAR_CONFIG":
				getVariablesAndTypes(metaEntity.getChildren())
						.forEach(variableDeclarationDetail::addLocalVariable);
				break;
			case "VAR_EXTERNAL":
			case "VAR_GLOBAL":
				getVariablesAndTypes(metaEntity.getChildren())
						.forEach(variableDeclarationDetail::addExternalVariable);
				break;
			case "VAR_INPUT":
			case "VAR_OUTPUT":
			case "VAR_IN_OUT":
				getVariablesAndTypes(metaEntity.getChildren())
						.forEach(variableDeclarationDetail::addInputOrOutputVariable);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @return a mapping (variable name -> variable type) for all variables within the given list of entities
	 */
	private static PairList<String, String> getVariablesAndTypes(UnmodifiableList<ShallowEntity> children) {
		// Only ATTRIBUTE entities with the subtype "variable" count. The type is the third token
		// of the first IDENTIFIER COLON IDENTIFIER run, so "x : INT" gives x -> INT. Declarations
		// without that pattern are skipped.
		PairList<String, String> variablesAndTypes = new PairList<>();
		for (ShallowEntity variableDefinition : children) {
			if (variableDefinition.getType() != EShallowEntityType.ATTRIBUTE
					|| !variableDefinition.getSubtype().equals("variable")) {
				continue;
			}
			int definitionTokensStart = TokenStreamUtils.firstTokenOfTypeSequence(variableDefinition.includedTokens(), 0,
					ETokenType.IDENTIFIER, ETokenType.COLON, ETokenType.IDENTIFIER);
			if (definitionTokensStart == -1) {
				continue;
			}
			// The name comes from the entity, not from the matched identifier token.
			variablesAndTypes.add(variableDefinition.getName(),
					variableDefinition.includedTokens().get(definitionTokensStart + 2).getText());
		}
		return variablesAndTypes;
	}
}
