package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader for <code>EXT_ABAP_RESOURCE_UPD</code>. Provides access to the information what files were deleted in an
 * update.
 */
public class DeletedElementsReader extends AbapExportXmlTableReaderBase<EDeletedElements> {

	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();
	private boolean isLegacyExport = false;

	/**
	 * Create reader and read objects.
	 */
	public DeletedElementsReader(String content) throws GitBridgeException {
		super(EDeletedElements.class);

		// Exports without "item" elements use the legacy ZCQSEEXPOBJ record name; this must be
		// decided before readRecords, which calls getRecordElement.
		if (!content.contains("<" + EDeletedElements.item.name() + ">")) {
			isLegacyExport = true;
		}

		readRecords(content);
	}

	/**
	 * Returns the deleted elements id of the last update records read.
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
