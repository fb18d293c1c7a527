package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/**
 * Reads the list of deleted ABAP elements from an export, supporting both the item-based and the
 * legacy record format.
 */
public class DeletedElementsReader extends AbapExportXmlTableReaderBase<EDeletedElements> {

	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();

	private boolean isLegacyExport = false;

	/**
	 * Constructor.
	 *
	 * @param content the XML content listing the deleted objects
	 * @throws GitBridgeException if data can not be read.
	 */
	public DeletedElementsReader(String content) throws GitBridgeException {
		super(EDeletedElements.class);
		// Content without any item element is treated as the legacy format whose records are
		// ZCQSEEXPOBJ elements.
		if (!content.contains("<" + EDeletedElements.item.name() + ">")) {
			isLegacyExport = true;
		}
		// Must run after the format flag is set, because getRecordElement depends on it during
		// reading.
		readRecords(content);
	}

	/**
	 * @return the list of deleted objects.
	 */
	public List<UniqueAbapElementName> getDeletedObjects() {
		return deletedObjects;
	}

	@Override
	protected EDeletedElements getRecordElement() {
		if (isLegacyExport) {
			return EDeletedElements.ZCQSEEXPOBJ;
		}
		return EDeletedElements.item;
	}

	@Override
	protected void processRecord() {
		UniqueAbapElementName element = readElementName(EDeletedElements.OBJ_NAME, EDeletedElements.OBJECT);
		deletedObjects.add(element);
	}
}
