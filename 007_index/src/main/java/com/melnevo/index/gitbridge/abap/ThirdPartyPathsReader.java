package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.PrintWriter;

import org.solmerio.engine.abap.EThirdPartyObjectPathFields;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Reads an XML file from a ZIP file that contains a list of object paths for
 * third-party code and writes the object types, names and paths as CSV.
 */
public class ThirdPartyPathsReader extends AbapExportXmlTableReaderBase<EThirdPartyObjectPathFields> {

	/** The writer to write the object types, names, and paths to. */
	private final PrintWriter writer;

	/**
	 * Private because instances are only created by readFromZipAndWriteCsv for a single read.
	 */
	private ThirdPartyPathsReader(PrintWriter writer) {
		super(EThirdPartyObjectPathFields.class);
		this.writer = writer;
	}

	/**
	 * Reads the object types, names, and paths of all third-party paths from the
	 * given ZIP and writes it to the given writer as CSV with ";" separator.
	 */
	public static void readFromZipAndWriteCsv(String inputFilename, ZipFile zipFile, PrintWriter outputWriter) throws GitBridgeException {
		String content = AbapGitImporterUtils.readXmlContent(zipFile, inputFilename);
		// The caller owns the writer; it is neither flushed nor closed here.
		new ThirdPartyPathsReader(outputWriter).readRecords(content);
	}

	@Override
	protected EThirdPartyObjectPathFields getRecordElement() {
		return EThirdPartyObjectPathFields.item;
	}

	@Override
	protected void processRecord() {
		// Values are written unescaped, so a ';' or line break inside a field shifts the CSV
		// columns.
		writer.print(getChildText(EThirdPartyObjectPathFields.OBJTYPE));
		writer.print(";");
		writer.print(getChildText(EThirdPartyObjectPathFields.OBJNAME));
		writer.print(";");
		writer.print(getChildText(EThirdPartyObjectPathFields.PATH));
		// Every record ends with '\n' regardless of platform.
		writer.print("\n");
	}
}
