package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** CQSE-CHECK_BEGIN HISL_0066 true */
@Check(id = "cqse.hism.hisl_0066", languages = ELanguage.SIMULINK, phases = { SimulinkFileReferencesPhase.class,
		SimulinkDataDictionaryLoadingPhase.class, SimulinkModelBlockIdListingPhase.class })
public class SimulinkUsageOfGainBlocksCheck extends CheckImplementationBase {

	/** Finding message to be used in all findings of this check */
	private static final String USAGE_OF_GAIN_BLOCK_FINDING_MESSAGE = "The value of a Gain block shall not resolve to 1";

	/** Recommended action to be added to findings of this check */
	private static final FindingPropertyList USAGE_OF_GAIN_BLOCK_RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Remodel the Gain blocks so that the gain value does not resolve to 1, an identity matrix, or a matrix of ones.");

	/** The name of the Auto Storage Class for Simulink Parameters */
	private static final String SIMULINK_PARAMETER_AUTO_STORAGE_CLASS_NAME = "Auto";

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}
		List<SimulinkDataDictionary> dataDictionaries = new SimulinkCheckFileReferencesResolver(context)
				.getSimulinkDataDictionariesForModel(model,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

		// Iteration over Gain type blocks
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton("Gain"),
				false, false)) {
			checkGainValueInBlock(model, dataDictionaries, block);
		}
	}

	/**
	 * Resolves the Gain value of the block via the model workspace and the data
	 * dictionaries and reports a finding if it resolves to 1.
	 */
	private void checkGainValueInBlock(SimulinkModel model, List<SimulinkDataDictionary> dataDictionaries,
			SimulinkBlock block) {
		// The raw parameter may be a literal or a variable name; it is replaced by the workspace
		// value first and then possibly again by a dictionary value, so a dictionary entry named
		// like the workspace value wins.
		String gainValueString = block.getParameter("Gain");

		Optional<ISimulinkDataDictionaryEntry> entry = model.modelWorkspace.findEntry(gainValueString);

		// If the entry was found in the model work space, use its value as the Gain
		// value.
		if (entry.isPresent()) {

			if (entry.get() instanceof SimulinkParameter) {
				gainValueString = ((SimulinkParameter) entry.get()).value;
			} else if (entry.get() instanceof MatlabVariable) {
				gainValueString = ((MatlabVariable) entry.get()).value;
			}
		}

		// Only the first dictionary holding a matching parameter or variable is used; entries of
		// other kinds are ignored and the search goes on.
		for (SimulinkDataDictionary dictionary : dataDictionaries) {
			entry = dictionary.findEntry(gainValueString);

			// If the entry is present in a data dictionary, resolve its value:
			if (entry.isPresent()) {

				// If the entry is a simulink parameter, check the storage class and use its
				// value if the storage class is Auto, else stop the checking.
				if (entry.get() instanceof SimulinkParameter) {
					if (SIMULINK_PARAMETER_AUTO_STORAGE_CLASS_NAME
							.equals(((SimulinkParameter) entry.get()).storageClass)) {
						gainValueString = ((SimulinkParameter) entry.get()).value;
					} else {
						// A dictionary parameter with a storage class other than Auto can be tuned
						// at runtime, so its value is not treated as fixed and no finding is
						// reported.
						return;
					}
					break;

					// If the entry is a MATLAB variable, use its value.
				} else if (entry.get() instanceof MatlabVariable) {
					gainValueString = ((MatlabVariable) entry.get()).value;
					break;
				}
			}
		}
		// If the resolved gain value is numeric and represents 1, an identity matrix or
		// a matrix of ones, a finding should be reported.
		parseStringAndCheckValues(gainValueString, block);
	}

	/** Parses the string representation of a value. Reports a finding if isIdentityMatrixOrMatrixOfOnes method returns true. */
	private void parseStringAndCheckValues(String gainValueString, SimulinkBlock block) {
		// Brackets and parentheses are stripped, so "[1 0; 0 1]" becomes rows "1 0" and " 0 1".
		gainValueString = gainValueString.replaceAll("[\\[\\]()]", "");
		String[] rows = gainValueString.split(";");
		List<List<Double>> matrixAsList = new ArrayList<List<Double>>();

		for (int i = 0; i < rows.length; i++) {
			matrixAsList.add(new ArrayList<Double>());
			String row = rows[i].trim();
			String[] matrixCells = row.split("\\s+"); // split by whitespace, tab, paragraph

			// If any comma appears anywhere, every row is split by commas instead of whitespace,
			// so mixed forms like "1, 0; 0 1" fail to parse and produce no finding.
			if (gainValueString.contains(",")) { // split by comma
				matrixCells = row.split(",");
			}

			for (String cell : matrixCells) {
				double value = 0;
				try {
					value = Double.parseDouble(cell.trim());

					// Any value other than 0 or 1, or any non-numeric cell such as a variable
					// name, ends the check without a finding.
					if (value == 0 || value == 1) {
						matrixAsList.get(i).add(value);
					} else {
						return;
					}
				} catch (NumberFormatException e) {
					return;
				}
			}
		}

		if (isIdentityMatrixOrMatrixOfOnes(matrixAsList)) {
			buildFinding(USAGE_OF_GAIN_BLOCK_FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
					.addFindingProperties(USAGE_OF_GAIN_BLOCK_RECOMMENDED_ACTION).createAndStore();
		}
	}

	/**
	 * Ensures that the gain block does not have an identity matrix, or a matrix of ones value.
	 * Returns a boolean true if the matrix contains an identity matrix, or matrix of ones.
	 */
	private static boolean isIdentityMatrixOrMatrixOfOnes(List<List<Double>> matrix) {
		// Accepts a single row of ones, a block of leading all-ones rows, or a square-style
		// identity; "1" and "[1 1; 1 1]" pass, "[1 0; 0 1]" passes, "[0 1; 1 0]" fails.
		int oneRows = 0;
		for (int i = 0; i < matrix.size(); i++) {
			List<Double> row = matrix.get(i);
			if (row.stream().allMatch(number -> number == 1)) {
				// All-ones rows must form an unbroken prefix, so a row of ones after a non-ones
				// row rejects the matrix.
				if (oneRows != i) {
					return false;
				}
				oneRows++;
			} else {
				// A single non-one value, a single-row matrix with a zero, or an identity row
				// after ones rows cannot match either shape.
				if (row.size() == 1 || matrix.size() == 1 || oneRows != 0) {
					return false;
				}
				for (int j = 0; j < row.size(); j++) {
					double value = row.get(j);
					boolean isZeroOnDiagonal = value == 0 && j == i;
					boolean isOneNotOnDiagonal = value == 1 && j != i;
					// Row i must have 1 at column i and 0 elsewhere; values are already 0 or 1
					// from parsing, so the range test never triggers here.
					if (value > 1 || value < 0 || isZeroOnDiagonal || isOneNotOnDiagonal) {
						return false;
					}
				}
			}
		}
		return true;
	}

}
