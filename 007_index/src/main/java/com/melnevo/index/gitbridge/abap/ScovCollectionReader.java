package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader for the SAP system table that stores coverage collections. Only the
 * date and time of each collection is read.
 */
public class ScovCollectionReader extends AbapExportXmlTableReaderBase<EScovCollection> {

	/** Time zone of the SAP system. */
	private final ZoneOffset sapSystemTimeZone;

	/** The dates. */
	private final List<Instant> collectionDates;

	/** Constructor. */
	public ScovCollectionReader(ZoneOffset sapSystemTimeZone) {
		super(EScovCollection.class);
		collectionDates = new ArrayList<>();
		this.sapSystemTimeZone = sapSystemTimeZone;
	}

	@Override
	protected EScovCollection getRecordElement() {
		return EScovCollection.item;
	}

	@Override
	protected void processRecord() {
		// One instant is added per record, in read order; duplicates are kept.
		Instant collectionDate = readDateAndTime(EScovCollection.LOCAL_DATE, EScovCollection.LOCAL_TIME,
				sapSystemTimeZone);
		collectionDates.add(collectionDate);
	}

	/** Returns a list of dates on which coverage was collected. */
	public List<Instant> getCollectionDates() {
		// The internal list itself is returned, so callers see later additions and can change it.
		return collectionDates;
	}
}
