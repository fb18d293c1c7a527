package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

/** Reads changed package paths from ABAP git exports and provides access to the data. */
public class ChangedPackagePathsReader extends AbapExportXmlTableReaderBase<EChangedPackages> {

	/**
	 * Kept in record order; the same list instance is handed out by getFromToPathsList.
	 */
	private final List<Pair<String, String>> fromToPathsList = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @throws GitBridgeException
	 *             if data can not be read.
	 */
	public ChangedPackagePathsReader(String content) throws GitBridgeException {
		super(EChangedPackages.class);
		// All records are read in the constructor, so the reader is fully populated once built.
		readRecords(content);
	}

	@Override
	protected EChangedPackages getRecordElement() {
		return EChangedPackages.item;
	}

	@Override
	protected void processRecord() {
		String fromPath = getChildText(EChangedPackages.FROM_PATH);
		String toPath = getChildText(EChangedPackages.TO_PATH);
		// Either path may be null if the child element is missing.
		fromToPathsList.add(new Pair<>(fromPath, toPath));
		// the dev class is not read
	}

	/**
	 * @return the pairs of fromPath/toPath read.
	 */
	public List<Pair<String, String>> getFromToPathsList() {
		return fromToPathsList;
	}

	/**
	 * @return true if pairs of fromPath/toPath were read.
	 */
	public boolean hasChanges() {
		return !fromToPathsList.isEmpty();
	}
}
