/*
 * Reads the element moves from the export XML: each record the base reader processes adds one
 * ElementMove, built from the object name, object type and new package path. Reading happens in
 * the constructor, so getMoves is complete once the reader exists.
 */
package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the element moves from the ABAP export XML.
 */
public class MovedElementsReader extends AbapExportXmlTableReaderBase<EMovedElements> {

	/** List of moves. */
	private final List<ElementMove> moves = new ArrayList<>();

	public MovedElementsReader(String xml) throws GitBridgeException {
		super(EMovedElements.class);
		readRecords(xml);
	}

	@Override
	protected EMovedElements getRecordElement() {
		return EMovedElements.item;
	}

	@Override
	protected void processRecord() {
		UniqueAbapElementName element = readElementName(EMovedElements.OBJ_NAME, EMovedElements.OBJECT);

		// ElementMove normalizes the separators of the package path and appends a trailing
		// separator if it is missing.
		ElementMove move = new ElementMove(element, getChildText(EMovedElements.NEW_PACKAGE_PATH));
		moves.add(move);
	}

	/** Returns the moves */
	public List<ElementMove> getMoves() {
		return moves;
	}
}
