/*
 * Reports every data name that is defined both in a data dictionary the model refers to and in the
 * model's own workspace. execute fetches the model and, through the resolver, the dictionaries
 * found for it in the result of the dictionary loading phase; it stops when either is missing.
 * Entry names from all dictionaries are flattened into one list and intersected with the workspace
 * names. Each name in the intersection gives one finding carrying the same recommended action.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.simulink.phases.SimulinkCheckFileReferencesResolver;
import eu.galriro.check.simulink.simulink.phases.SimulinkDataDictionaryLoadingPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReferencesPhase;
import eu.galriro.check.simulink.simulink.phases.SimulinkModelBlockIdListingPhase;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataStorage;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Checks that no data name is defined both in a data dictionary of the model and in its model workspace.
 */
@Check(id = "cqse.jmaab.jc_0791", languages = {
		ELanguage.SIMULINK }, phases = {SimulinkDataDictionaryLoadingPhase.class, SimulinkFileReferencesPhase.class, SimulinkModelBlockIdListingPhase.class})
public class SimulinkDuplicationOfDataNamesCheck extends CheckImplementationBase {

	// The %s placeholder receives the duplicate name after it has been formatted as source code.
	private static final String FINDING_MESSAGE = "Duplicate data name %s in data dictionary and model workspace";
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action", "Rename the duplicate data name either in the data dictionary or the model workspace.");

	@Override
	public void execute() {
		SimulinkModel model = this.context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		List<SimulinkDataDictionary> dictionaries = new SimulinkCheckFileReferencesResolver(context).getSimulinkDataDictionariesForModel(model, context.accessPhaseResult(SimulinkDataDictionaryLoadingPhase.class));

		// Without a model or with no dictionaries there is nothing to compare, so no findings are
		// created.
		if (model == null || dictionaries.isEmpty()) {
			return;
		}
		checkDuplicatesBetweenModelWorkspaceAndDictionaries(model, dictionaries);
	}

	private void checkDuplicatesBetweenModelWorkspaceAndDictionaries(SimulinkModel model, List<SimulinkDataDictionary> dictionaries){
		// The list can repeat a name found in several dictionaries, but the intersection is a set,
		// so each shared name is reported once.
		List<String> dictionaryNames = getDictionaryEntryNames(dictionaries);
		Set<String> modelWorkspaceNames = model.modelWorkspace.getEntryNames();
		HashSet<String> duplicates = CollectionUtils.intersectionSet(dictionaryNames, modelWorkspaceNames);
		for (String duplicate : duplicates) {
			String message = String.format(FINDING_MESSAGE, MarkupUtils.formatAsSourceCode(duplicate));

			// The finding is placed on the file element as a whole, not on a block, because a
			// workspace entry has no block location.
			this.buildFinding(message, this.buildLocation().forElement())
					.addFindingProperties(RECOMMENDED_ACTION)
					.createAndStore();
		}
	}

	/**
	 * Get all the names of the entries in the given dictionaries.
	 */
	private static List<String> getDictionaryEntryNames(List<SimulinkDataDictionary> dictionaries) {
		// Flattens the entries of every dictionary in order; for example, dictionaries holding [a,
		// b] and [b] give [a, b, b].
		return dictionaries
				.stream()
				.map(SimulinkDataStorage::getEntries)
				.flatMap(Collection::stream)
				.map(ISimulinkDataDictionaryEntry::getName)
				.collect(Collectors.toList());
	}
}
