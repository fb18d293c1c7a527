package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Moves an ABAP element to a new development class path. To execute the move
 * use the method {@link #buildDestinationPath(String)}.
 */
public class ElementMove {

	/** The element to move. */
	private final UniqueAbapElementName element;

	/** The new development class path. */
	private final String newPackagePath;

	/** Constructor. */
	public ElementMove(UniqueAbapElementName element, String newPackagePath) {
		this.element = element;

		// Separators are normalized and a trailing one is added, so appending the element path
		// always yields a well-formed path.
		newPackagePath = FileSystemUtils.normalizeSeparators(newPackagePath);
		if (!newPackagePath.endsWith(UniformPathUtils.SEPARATOR)) {
			newPackagePath += UniformPathUtils.SEPARATOR;
		}

		this.newPackagePath = newPackagePath;
	}

	/** Returns the element to move. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/**
	 * Builds the destination path for the move. Only works if the provided source
	 * path points to the moved element or to a part of its class, interface or
	 * function group.
	 *
	 * @throws GitBridgeException
	 *             if the source path is not valid.
	 */
	public String buildDestinationPath(String sourcePath) throws GitBridgeException {
		ParsedAbapElementPath parsedSourcePath = AbapGitImporterUtils.buildParsedAbapElementPath(sourcePath);

		checkElementPath(parsedSourcePath);

		// Only the element-relative part of the source is kept; the old package prefix is replaced
		// by the new path.
		return newPackagePath + parsedSourcePath.getElementPath();
	}

	/**
	 * Ensures that the provided parsed path points to an element with the same
	 * object type and name as {@link #element}. Provided paths can point to inner
	 * elements (functions, methods) of such elements.
	 *
	 * @throws GitBridgeException
	 *             if the path is not valid.
	 */
	private void checkElementPath(ParsedAbapElementPath path) throws GitBridgeException {
		UniqueAbapElementName pathElement = path.getElementName();

		// Exact matches are accepted for any type; the checks below only widen this for parts of
		// function groups, classes and interfaces.
		if (pathElement.equals(element)) {
			// Path points exactly to the element
			return;
		}

		EAbapObjectType pathElementType = pathElement.getObjectType();
		EAbapObjectType moveElementType = element.getObjectType();

		if (pathElementType == moveElementType) {
			if (pathElementType == EAbapObjectType.FUGR && path.getFunctionGroup().equals(element.getObjectName())) {
				// Path points to a function that is part of the element's function group
				return;
			}
			if (pathElementType == EAbapObjectType.CLAS || pathElementType == EAbapObjectType.INTF) {
				if (path.getClassName().equals(element.getObjectName())) {
					// Path points to a part of the element's class/interface
					return;
				}
			}
		}

		throw new GitBridgeException(path + " does not point to an ABAP element with name " + element);
	}
}
