package com.melnevo.service.resource;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.net.URI;
import java.util.List;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.adt.AdtResourceUrls;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class to create ADT urls for code findings reported by Melnevo.
 */
public class AdtUrlAnnotator {

	/**
	 * Line 1 is the first line of the source object, so every URL built here opens the object at
	 * its start.
	 */
	private static final int DEFAULT_LINE = 1;

	/**
	 * Column offset paired with DEFAULT_LINE; every URL built here points at the beginning of the
	 * line.
	 */
	private static final int DEFAULT_COLUMN = 0;

	/** Create URI under which the finding entry can be navigated in Eclipse ADT. */
	public static URI getAdtResourceUrl(TokenElementInfo element, String sapSystemId) throws SolmeRioException {

		// The object type comes only from the uniform path, not from the element's tokens, so a
		// path that AbapUtils cannot classify fails here before any URL is built.
		EAbapObjectType sourceObjectType = getSourceObjectType(element);

		URI uri;
		switch (sourceObjectType) {

		/* Domains. */
		case DOMA:
			uri = AdtResourceUrls.createDdicDomainUrl(sapSystemId,
					getSourceObjectName(element));
			break;

		/* Data Elements. */
		case DTEL:
			uri = AdtResourceUrls.createDdicDataElementUrl(sapSystemId,
					getSourceObjectName(element));
			break;

		/* Table Types. */
		case TTYP:
			uri = AdtResourceUrls.createDdicTableTypeUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* Tables. */
		case TABL:
			uri = AdtResourceUrls.createDdicTableUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* Structures. */
		case STRU:
			uri = AdtResourceUrls.createDdicStructureUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* Views. */
		case VIEW:
			uri = AdtResourceUrls.createDdicViewUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* Type Groups. */
		case TYPE:
			uri = AdtResourceUrls.createDdicTypeGroupUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* Programs. */
		case PROG:
			uri = createProgramElementUrl(element, sapSystemId);
			break;

		/* Function modules and includes in function groups. */
		case FUGR:
			// This branch can yield null when no function group name is derivable from the path,
			// so callers of getAdtResourceUrl must handle a null URI for FUGR elements.
			uri = createFunctinGroupElementUrl(element, sapSystemId);
			break;

		/* Classes. */
		case CLAS:
			uri = AdtResourceUrls.createClassUrl(sapSystemId, getSourceObjectName(element), DEFAULT_LINE,
					DEFAULT_COLUMN);
			break;

		/* Interfaces. */
		case INTF:
			uri = AdtResourceUrls.createInterfaceUrl(sapSystemId, getSourceObjectName(element), DEFAULT_LINE,
					DEFAULT_COLUMN);
			break;

		/* Enhancemens */
		case ENHO:
			uri = AdtResourceUrls.createEnhancementUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* CDS behavior definitions. */
		case BDEF:
			uri = AdtResourceUrls.createCdsBehaviorDefinitionUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* CDS role definition entities. */
		case DCLS:
			uri = AdtResourceUrls.createCdsRoleDefinitionEntityUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* CDS view entities. */
		case DDLS:
			uri = AdtResourceUrls.createCdsViewUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* CDS service definitions. */
		case SRVD:
			uri = AdtResourceUrls.createCdsServiceDefinitionUrl(sapSystemId, getSourceObjectName(element));
			break;

		/* For all remaining cases the element cannot be opened in Eclipse in a read-only mode. */
		default:

			// Implementation of the method was not updated to support a new object type.
			throw new IllegalStateException("Unknown object type: " + sourceObjectType);
		}

		return uri;
	}

	/** Get name of the source object, in which the provided element is declared. */
	private static String getSourceObjectName(TokenElementInfo element) throws SolmeRioException {
		return AbapUtils.buildObjectNameFromUniformPath(element.getUniformPath());
	}

	/** Create ADT Url for program or program include elements. */
	private static URI createProgramElementUrl(TokenElementInfo element, String sapSystemId) throws SolmeRioException {

		String programName = getSourceObjectName(element);

		// The keyword check decides between a program URL and a program include URL; the object
		// name is the same for both.
		if (isExecutableProgram(element)) {
			return AdtResourceUrls.createProgramUrl(sapSystemId, programName, DEFAULT_LINE, DEFAULT_COLUMN);
		}

		return AdtResourceUrls.createProgramIncludeUrl(sapSystemId, programName, DEFAULT_LINE, DEFAULT_COLUMN);
	}

	/**
	 * Test whether the given element source object is a executable program (not just a program include).
	 *
	 * We assume the given program is a program include if the first ABAP keyword in the corresponding file is neither
	 * 'REPORT' nor 'PROGRAM'.
	 * */
	private static boolean isExecutableProgram(TokenElementInfo element) {
		// Only the first keyword token matters: non-keyword tokens such as comments are skipped,
		// and the loop returns as soon as a keyword is seen.
		for (IToken token : element.getTokens()) {
			ETokenType tokenType = token.getType();

			if (tokenType.getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
				return (tokenType == ETokenType.REPORT || tokenType == ETokenType.PROGRAM);
			}
		}

		// An element with no keyword token at all, including an empty one, is treated as an
		// include rather than an executable program.
		return false;
	}

	/**
	 * Builds the URL for an element of a function group: a function module URL when the file
	 * declares a function, otherwise a function group include URL. Returns null if the path yields
	 * no function group name.
	 */
	private static URI createFunctinGroupElementUrl(TokenElementInfo element, String sapSystemId)
			throws SolmeRioException {

		String functionGroupName = getFunctionGroupName(element);

		if (StringUtils.isEmpty(functionGroupName)) {
			return null;
		}

		String functionModuleName = getFunctionModuleName(element);

		// No function entity in the file means the file is treated as an include of the group,
		// addressed by its own object name.
		if (StringUtils.isEmpty(functionModuleName)) {
			String includeName = getSourceObjectName(element);
			return AdtResourceUrls.createFunctionGroupIncludeUrl(sapSystemId, functionGroupName, includeName,
					DEFAULT_LINE, DEFAULT_COLUMN);
		}

		return AdtResourceUrls.createFunctionModuleUrl(sapSystemId, functionGroupName, functionModuleName,
				DEFAULT_LINE, DEFAULT_COLUMN);
	}

	private static String getFunctionGroupName(TokenElementInfo element) throws SolmeRioException {
		return AbapUtils.buildFunctionGroupNameFromPath(element.getUniformPath());
	}

	private static EAbapObjectType getSourceObjectType(TokenElementInfo element) throws SolmeRioException {
		return AbapUtils.buildObjectTypeFromUniformPath(element.getUniformPath());
	}

	/** Get name of the (first) function module in a given function group file. */
	public static String getFunctionModuleName(TokenElementInfo element) {
		// Only entities of type METHOD with subtype "function" count; if several are declared, the
		// first one in selection order wins.
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		List<ShallowEntity> functions = ShallowEntityTraversalUtils.selectEntities(entities,
				m -> (m.getType() == EShallowEntityType.METHOD && m.getSubtype().equals("function")));

		if (functions.isEmpty()) {
			return null;
		}

		ShallowEntity firstFunction = functions.get(0);
		return firstFunction.getName();
	}
}
