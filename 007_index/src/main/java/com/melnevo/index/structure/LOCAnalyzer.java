package com.melnevo.index.structure;

import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Analyzer that calculates the lines of code (LOC) for single files. */
public class LOCAnalyzer extends NumericMetricAnalyzerBase {

	/** The Structure analyzer's metric identifier. */
	private static final String METRIC_NAME = "LoC";

	private final LazyModelLoader modelLoader;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Whether the runtime is older than Java 16, which affects how {@link LineNumberReader} counts the last line.
	 */
	private static final boolean IS_PRE_JAVA_16_LINE_NUMBER_READER = Runtime.version().feature() < 16;

	public LOCAnalyzer(BinaryElementIndex binaryElementIndex) {
		this.modelLoader = new LazyModelLoader(binaryElementIndex);
	}

	@Override
	protected String getMetricName() {
		return METRIC_NAME;
	}

	@Override
	protected String getValueFindingProperty() {
		return "Lines";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		if (isSkipped(element)) {
			return;
		}
		try {
			reportMetricValue(countLoc(element));
		} catch (SolmeRioException e) {
			LOGGER.error("Error counting LOC for " + element + ": " + e, e);
		}
	}

	static boolean isSkipped(TokenElementInfo element) {
		// These languages get no LoC value at all.
		if (element.getLanguage() == ELanguage.ABAP_DDIC) {
			return true;
		}
		if (WiaUtils.isWiaEnabledLanguage(element.getLanguage())) {
			return true;
		}
		if (element.getLanguage() == ELanguage.TEXT) {
			String uniformPath = element.getUniformPath();
			// Only architecture files among plain text files are skipped; other text files are
			// counted.
			return UniformPathUtils.isArchitectureFile(uniformPath);
		}
		return false;
	}

	private int countLoc(TokenElementInfo element) throws SolmeRioException {

		// Simulink models report their block count as LoC, not text lines.
		if (element.getLanguage() == ELanguage.SIMULINK &&
				SimulinkUtils.isSimulinkModelPath(element.getUniformPath())) {
			try {
				Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(element.getUniformPath());
				if (!model.isPresent()) {
					throw new SolmeRioException("Model not found: " + element.getUniformPath());
				}
				return SimulinkUtils.getBlockCount(model.get());
			} catch (StorageException e) {
				throw new SolmeRioException("Error loading model " + element.getUniformPath() + ":" + e, e);
			}
		}

		// Filtered text is used, so code removed by filters is not counted.
		return countLoc(element.getFilteredText());
	}

	/**
	 * Calculates lines of code for String.
	 */
	private static int countLoc(String code) {
		try (BufferedReader reader = new BufferedReader(new StringReader(code))) {
			return countLoc(reader);
		} catch (IOException e) {
			// Reading from a String never throws, so an exception here means something unexpected.
			throw new AssertionError("Impossible with StringReader", e);
		}
	}

	/**
	 * Counts the lines in the given reader. This works similar to {@link LineNumberReader#getLineNumber()} but
	 * correctly handles cases where the number of lines cannot be reported.
	 *
	 * @param reader {@link BufferedReader}
	 * @return the number of lines.
	 * @throws IOException if an I/O error occurs.
	 */
	public static int countLoc(BufferedReader reader) throws IOException {
		try (LineNumberReader lineNumberReader = new LineNumberReader(reader)) {
			boolean lastCharWasEndOfLine = false;
			boolean isEmpty = true;

			char[] buffer = new char[8192];
			while (true) {
				// Only the last character of each read chunk is kept, so after the loop it holds
				// the final character of the input.
				int readChars = lineNumberReader.read(buffer);
				if (readChars == -1) {
					break;
				} else if (readChars > 0) {
					isEmpty = false;
					// '\r' or '\n'
					char lastChar = buffer[readChars - 1];
					// True when the input ends with a line break.
					lastCharWasEndOfLine = lastChar == 0xd || lastChar == 0x0a;
				}
			}

			if (isEmpty) {
				// LineNumberReader does not like empty files
				return lineNumberReader.getLineNumber();
			}
			// Before Java 16 the reader did not count a final line without a break, so one is
			// always added. From Java 16 on, only a trailing break needs the extra line; for
			// "a\nb" the reader reports 2 itself, for "a\n" it reports 1 and this returns 2.
			if (IS_PRE_JAVA_16_LINE_NUMBER_READER || lastCharWasEndOfLine) {
				return lineNumberReader.getLineNumber() + 1;
			}

			return lineNumberReader.getLineNumber();
		}
	}

	/** Returns the finding type id for the metric of this analyzer. */
	public static String getFindingTypeId() {
		return getFindingTypeId(METRIC_NAME);
	}
}
