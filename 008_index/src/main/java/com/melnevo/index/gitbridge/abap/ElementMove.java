package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 *  Repräsentiert eine Änderung des Paketpfades eines Objekts.
 */
public class ElementMove {

	/**
	 * The element whose package path changes; checkElementPath compares parsed paths against it.
	 */
	private final UniqueAbapElementName element;

	/** Der neue Pfad (inkl. Endseparator) des Paketes, in dem sich das Objekt befindet. */
	private final String newPackagePath;

	/** Konstruktor */
	public ElementMove(UniqueAbapElementName element, String newPackagePath) {
		this.element = element;

		// Separators are normalized and a trailing separator is ensured, so buildDestinationPath
		// can append the element path directly; "a\b" becomes "a/b/", and "a/b/" stays unchanged.
		newPackagePath = FileSystemUtils.normalizeSeparators(newPackagePath);
		if (!newPackagePath.endsWith(UniformPathUtils.SEPARATOR)) {
			newPackagePath = newPackagePath + UniformPathUtils.SEPARATOR;
		}
		this.newPackagePath = newPackagePath;
	}

	/** Returns the element which is affected by the move. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/**
	 * Determines the destination path the element will have after the move, if it is currently at the given original
	 * path (which is in the format VC-Path/Objektname.xyz). This also checks if the given parsed path and the element
	 * match. It returns the new path in the format New_Package_Path/VC-Path/Objektname.xyz
	 */
	public String buildDestinationPath(String originalPath) throws GitBridgeException {
		ParsedAbapElementPath path = AbapGitImporterUtils.buildParsedAbapElementPath(originalPath);
		checkElementPath(path);
		// newPackagePath always ends with the separator, so plain concatenation yields
		// New_Package_Path/VC-Path/Objektname.xyz.
		return newPackagePath + path.getElementPath();
	}

	/**
	 * Checks that the given path points to our element. Throws a GitBridgeException if this is not the case.
	 */
	private void checkElementPath(ParsedAbapElementPath path) throws GitBridgeException {
		UniqueAbapElementName pathElement = path.getElementName();

		// An exact name match is accepted first; the looser rules below apply only when this
		// fails.
		if (pathElement.equals(element)) {
			return;
		}
		EAbapObjectType pathElementType = pathElement.getObjectType();
		EAbapObjectType moveElementType = element.getObjectType();

		// Tables and structures are accepted as matching each other if the object names match.
		if (pathElement.getObjectName().equals(element.getObjectName())
				&& isDdicTableOrStructure(pathElementType) && isDdicTableOrStructure(moveElementType)) {
			return;
		}
		// Beyond this point a match needs equal object types, and only function groups and classes
		// or interfaces get a further name check.
		if (pathElementType == moveElementType) {
			// For a function group, a path to one of its parts matches when its function group
			// name equals the element's object name.
			if (pathElementType == EAbapObjectType.FUGR && path.getFunctionGroup().equals(element.getObjectName())) {
				return;
			}
			// For classes and interfaces, any path whose class name equals the element's object
			// name matches.
			if ((pathElementType == EAbapObjectType.CLAS || pathElementType == EAbapObjectType.INTF)
					&& path.getClassName().equals(element.getObjectName())) {
				return;
			}
		}

		// Reached only when none of the rules above accepted the path.
		throw new GitBridgeException(path + " does not point to an ABAP element with name " + element);
	}

	private static boolean isDdicTableOrStructure(EAbapObjectType type) {
		return type == EAbapObjectType.TABL || type == EAbapObjectType.STRU;
	}

}
