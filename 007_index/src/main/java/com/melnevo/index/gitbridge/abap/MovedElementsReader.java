package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Reads moved.xml from ABAP git exports and provides access to the data. */
public class MovedElementsReader extends AbapExportXmlTableReaderBase<EMovedElements> {

	private final List<ElementMove> moves = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @throws GitBridgeException
	 *             if data can not be read.
	 */
	public MovedElementsReader(String content) throws GitBridgeException {
		super(EMovedElements.class);
		// All records are read in the constructor, so the moves list is complete once it is built.
		readRecords(content);
	}

	@Override
	protected EMovedElements getRecordElement() {
		return EMovedElements.item;
	}

	@Override
	protected void processRecord() {
		UniqueAbapElementName element = readElementName(EMovedElements.OBJ_NAME, EMovedElements.OBJECT);
		// ElementMove normalizes the path and needs a non-null value, so a missing
		// NEW_PACKAGE_PATH will fail here.
		ElementMove move = new ElementMove(element, getChildText(EMovedElements.NEW_PACKAGE_PATH));
		moves.add(move);
	}

	/** Returns the element-move pairs read. */
	public List<ElementMove> getMoves() {
		return moves;
	}

	/** Returns true if move pairs were read. */
	public boolean hasMoves() {
		return !moves.isEmpty();
	}
}
