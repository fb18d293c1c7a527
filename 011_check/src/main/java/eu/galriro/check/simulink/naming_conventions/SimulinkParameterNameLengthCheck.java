/*
 * Checks the length of parameter names found in a data dictionary file or in a model file, and
 * passes each name to the shared length helper with a lower bound of 0 and the maximumLength
 * option as the upper bound. For a dictionary, each Simulink.Parameter entry is checked at its
 * entry. For a model, identifiers taken from each block's parameter value expressions are checked
 * at that block. Names that appear in a dictionary referenced by the model are skipped there.
 * Model workspace parameters that no block check covered are then checked once at the model
 * itself.
 */
package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * The model path reads the result of SimulinkDataDictionaryLoadingPhase through accessPhaseResult,
 * so that phase has to stay in this list.
 */
@Check(id = "cqse.jmaab.jc_0246", languages = { ELanguage.SIMULINK }, phases = {
		SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class,
		SimulinkModelBlockIdListingPhase.class })
public class SimulinkParameterNameLengthCheck extends CheckImplementationBase {

	/** {@link CheckOption} for option maximumLength. */
	@CheckOption(name = "Maximum length of parameter names", description = "The maximum number of characters for names of parameters.")
	private int maximumLength = 60;

	// The two branches are independent: a dictionary file gets only the dictionary check, a model
	// file only the model check, and a context with neither produces no findings.
	@Override
	public void execute() {
		context.getSimulinkContext().getSimulinkDataDictionaryForDictionaryFile()
				.ifPresent(this::checkDataDictionary);
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(this::checkModel);
	}

	/** Checks the data dictionary for invalid length of parameter names. */
	private void checkDataDictionary(SimulinkDataDictionary dataDictionary) {
		// Only SimulinkParameter entries are kept; every other kind of dictionary entry is ignored
		// by this check.
		List<ISimulinkDataDictionaryEntry> parameters = dataDictionary.getEntries().stream()
				.filter((entry) -> entry instanceof SimulinkParameter).collect(Collectors.toList());
		for (ISimulinkDataDictionaryEntry parameter : parameters) {
			// The entry's own type is passed as the kind label, and the location points at the
			// dictionary entry rather than at a model block.
			SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, parameter.getName(),
					parameter.getEntryType(), buildLocation().forSimulinkDataDictionaryEntry(parameter));
		}
	}

	/**
	 * Checks the model for invalid length of parameter names. All blocks must be checked
	 * (if available).
	 */
	private void checkModel(SimulinkModel model) {
		// The names are copied into a HashSet for the membership tests in getParameterOrigin and
		// for the set difference at the end.
		Set<String> parameterNamesInModelWorkspace = new HashSet<>(SimulinkUtils.getSimulinkParameterNames(model));
		Set<String> parameterNamesCheckedOnBlocks = new HashSet<>();

		// The names come from the dictionaries that the model references, resolved against the
		// result of the dictionary loading phase.
		Set<String> parameterNamesInDictionaries = SimulinkUtils.getAllNamesOfDictionaryType(
				new SimulinkCheckFileReferencesResolver(context).getSimulinkDataDictionariesForModel(model,
						context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class)),
				SimulinkParameter.class);

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			List<IToken> extractedIdentifierTokens = SimulinkUsableCharactersForParameterNamesCheck
					.getIdentifiersFromParameterValueExpression(block, context.getUniformPath());
			for (IToken token : extractedIdentifierTokens) {
				String parameterName = token.getText();

				// A name defined in a referenced dictionary is skipped before it is recorded as
				// checked. If the same name is also in the model workspace, it is not in
				// parameterNamesCheckedOnBlocks and is therefore still checked by the final loop
				// at model level.
				if (parameterNamesInDictionaries.contains(parameterName)) {
					continue;
				}
				// The name is recorded before the check so the final loop does not check it again.
				// A name used on several blocks is still checked once per block.
				parameterNamesCheckedOnBlocks.add(parameterName);

				String parameterOrigin = SimulinkUsableCharactersForParameterNamesCheck
						.getParameterOrigin(parameterName, parameterNamesInModelWorkspace);

				SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, parameterName,
						"Simulink.Parameter" + parameterOrigin, buildLocation().forSimulinkBlock(block));
			}
		}

		// Example: with workspace names {a, b} and only a used in some block expression, the
		// difference is {b}, so b is checked once with the model as its location.
		for (String parameterName : CollectionUtils.differenceSet(parameterNamesInModelWorkspace,
				parameterNamesCheckedOnBlocks)) {
			String parameterOrigin = SimulinkUsableCharactersForParameterNamesCheck.getParameterOrigin(parameterName,
					parameterNamesInModelWorkspace);

			SimulinkNameLengthCheckUtils.performLengthRestrictionCheck(context, 0, maximumLength, parameterName,
					"Simulink.Parameter" + parameterOrigin, buildLocation().forSimulinkBlock(model));
		}

	}

}
