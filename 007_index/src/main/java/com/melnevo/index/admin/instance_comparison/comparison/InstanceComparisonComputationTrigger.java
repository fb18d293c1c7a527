/*
 * Maintenance job that compares a local snapshot with a remote snapshot for the comparison whose
 * key is passed as the job parameter, and stores the results in
 * InstanceComparisonComputationIndex. execute loads the comparison metadata and the remote
 * snapshot, reads the local snapshot, and records the projects seen on either side. It then
 * matches contributions from both sides by contribution key. Keys present on both sides are
 * compared in parallel batches; keys present on one side only are reported or logged. execute sets
 * the three instance fields that the helpers read, and the metadata is written back whether the
 * run completes or fails.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.admin.instance_comparison.option.IInstanceComparisonAcceptableDeviationsOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonFindingOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonLogErrorOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonMaintenanceLogOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonMetricOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonTestGapOption;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.LogErrorsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContribution;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger that computes the differences between the local snapshot and a remote snapshot.
 */
public class InstanceComparisonComputationTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * These fields are assigned at the start of execute; the private helpers read them and so only
	 * work after execute has set them.
	 */
	private InstanceComparisonComputationIndex computationIndex;
	private String combinedKey;
	private InstanceComparisonSnapshotLoader snapshotLoader;

	@Override
	public void execute() throws Exception {
		// The job parameter is the comparison key; an empty value fails the assertion before any
		// index is opened.
		combinedKey = jobDescriptor.getParameter();
		CCSMAssert.isFalse(
				StringUtils.isEmpty(combinedKey),
				"Could not find instance comparison id (must be supplied as job parameter)");

		computationIndex = indexLayer.openGlobalIndex(InstanceComparisonComputationIndex.class);
		// Missing metadata throws before the try block, so no failed status is stored for an
		// unknown key.
		InstanceComparisonComputationMetadata comparisonMetadata =
				computationIndex.getComparisonMetadata(combinedKey).orElseThrow(
						() -> new IllegalStateException("No instance comparison metadata found for id %s".formatted(
								combinedKey)));

		snapshotLoader = new InstanceComparisonSnapshotLoader(indexLayer, this);

		// Any Throwable, including cancellation, marks the metadata failed and is rethrown. The
		// finally block persists the metadata on both paths, so the stored status is always
		// completed or failed once the try is entered.
		try {
			performComputation(comparisonMetadata);
			comparisonMetadata.setCompleted();
		} catch (Throwable t) {
			comparisonMetadata.setFailed(t);
			throw t;
		} finally {
			computationIndex.updateComparisonMetadata(combinedKey, comparisonMetadata);
		}
	}

	private void performComputation(InstanceComparisonComputationMetadata comparison)
			throws SolmeRioException, ExecutionCanceledException, ExecutionException {
		InstanceComparisonComputationOptions options = comparison.getOptions();
		// The remote name and version are persisted at once, before the longer comparison work, so
		// they are stored while the job is still running.
		InstanceComparisonSnapshotDto remoteSnapshot = snapshotLoader.getRemoteSnapshot(comparison, options);
		comparison.setRemoteInstanceName(remoteSnapshot.instanceName());
		comparison.setRemoteInstanceMelnevoVersion(remoteSnapshot.melnevoVersion());
		computationIndex.updateComparisonMetadata(combinedKey, comparison);

		InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions localSnapshot = snapshotLoader.readLocalSnapshot(
				options.getLocalSnapshotId(), Instant.ofEpochMilli(comparison.getCreatedOn()), comparison.getId());

		// The processed projects come only from the project contributions of both sides. The
		// comparison below uses getAllComparisonInputs instead.
		comparison.addProcessedProjects(
				getProcessedProjects(localSnapshot.projectComparisonInputs(), remoteSnapshot.projectComparisonInputs()));

		processInputs(comparison, localSnapshot.getAllComparisonInputs(), remoteSnapshot.getAllComparisonInputs());
	}

	private static Set<String> getProcessedProjects(List<ProjectComparisonContributionBase> localComparisonInputs,
													List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		// Collecting into a set makes a project found on both sides count once; for example, local
		// [A, B] and remote [B, C] give {A, B, C}.
		return Stream.of(localComparisonInputs, remoteComparisonInputs)
				.flatMap(Collection::stream)
				.map(ProjectComparisonContributionBase::getProject)
				.collect(Collectors.toSet());
	}

	private void processInputs(InstanceComparisonComputationMetadata comparison,
							   List<? extends InstanceComparisonContributionBase> localComparisonInputs,
							   List<? extends InstanceComparisonContributionBase> remoteComparisonInputs)
			throws StorageException, ExecutionException {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so each side must have
		// unique contribution keys.
		Map<String, InstanceComparisonContributionBase> localComparisonInputMap =
				buildComparisonInputMap(localComparisonInputs);
		Map<String, InstanceComparisonContributionBase> remoteComparisonInputMap =
				buildComparisonInputMap(remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		// The context creator is built once, before the parallel loop, so project grouping and
		// option lookups are not repeated for each key.
		Function<InstanceComparisonContributionBase, InstanceComparisonContributionBase.ComparisonContext> contextCreator =
				prepareContextCreator(localComparisonInputs, remoteComparisonInputs);

		// Sorting gives the batches a fixed order. For example, local keys {a, b, c} and remote
		// keys {b, c, d} give compared keys [b, c], local only [a] and remote only [d].
		List<String> inputKeysFromBothInstances = CollectionUtils.sort(CollectionUtils.intersectionSet(localKeys, remoteKeys));
		executeInParallelBatches(inputKeysFromBothInstances, inputKeyBatch -> {
			for (String key : inputKeyBatch) {
				// Cancellation is checked before each key, so a cancel takes effect between two
				// comparisons instead of after the whole batch.
				verifyNotCanceled();
				InstanceComparisonContributionBase localComparisonInput = localComparisonInputMap.get(key);
				// The local contribution computes the result, taking the remote contribution with
				// the same key; the context is derived from the local contribution.
				InstanceComparisonResultBase result = localComparisonInput.computeComparisonResult(
						remoteComparisonInputMap.get(key), contextCreator.apply(localComparisonInput));
				computationIndex.addResult(comparison, result);
			}
		});

		// Unmatched keys are sorted and mapped back to their contributions before they are
		// reported.
		Set<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		Set<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
		handleUnprocessedInputs(comparison,
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal), localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	private Function<InstanceComparisonContributionBase, InstanceComparisonContributionBase.ComparisonContext> prepareContextCreator(
			List<? extends InstanceComparisonContributionBase> localComparisonInputs,
			List<? extends InstanceComparisonContributionBase> remoteComparisonInputs) throws StorageException {
		Map<String, List<InstanceComparisonContributionBase>> localComparisonsByProject = localComparisonInputs
				.stream()
				.collect(Collectors.groupingBy(InstanceComparisonContributionBase::getProject));

		Map<String, List<InstanceComparisonContributionBase>> remoteComparisonsByProject = remoteComparisonInputs
				.stream()
				.collect(Collectors.groupingBy(InstanceComparisonContributionBase::getProject));

		Map<Class<? extends InstanceComparisonContributionBase>, InstanceComparisonContributionBase.AcceptedComparisonDeviations> acceptedComparisonDeviations =
				getAcceptedComparisonDeviations(localComparisonInputs);

		// The creator is applied only to local contributions, so the local project list and the
		// accepted deviations for the class are always found. The remote list is null when the
		// remote side has no contribution for that project.
		return comparisonContribution -> new InstanceComparisonContributionBase.ComparisonContext(
				localComparisonsByProject.get(comparisonContribution.getProject()),
				remoteComparisonsByProject.get(comparisonContribution.getProject()),
				acceptedComparisonDeviations.get(comparisonContribution.getClass())
		);
	}

	private static Map<String, InstanceComparisonContributionBase> buildComparisonInputMap(
			List<? extends InstanceComparisonContributionBase> comparisonInputs) {
		return comparisonInputs
				.stream()
				.collect(Collectors.toMap(InstanceComparisonContributionBase::makeContributionKey, Function.identity()));
	}

	/**
	 * Options are looked up once per contribution class, not once per contribution. The map only
	 * calls the lookup for a class not yet present, and StorageException from reading the option
	 * propagates to the caller.
	 */
	private Map<Class<? extends InstanceComparisonContributionBase>, InstanceComparisonContributionBase.AcceptedComparisonDeviations> getAcceptedComparisonDeviations(
			List<? extends InstanceComparisonContributionBase> comparisonInputs) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		Map<Class<? extends InstanceComparisonContributionBase>, InstanceComparisonContributionBase.AcceptedComparisonDeviations> result =
				new HashMap<>();
		for (InstanceComparisonContributionBase comparisonInput : comparisonInputs) {
			CollectionUtils.computeIfAbsentWithException(
					result, comparisonInput.getClass(),
					ignored -> getAcceptedComparisonDeviations(comparisonInput, registry, optionIndex));
		}
		return result;
	}

	private static InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations(
			InstanceComparisonContributionBase comparisonInput, ServerOptionRegistry registry,
			ServerOptionIndex optionIndex) throws StorageException {
		// A pattern switch on the runtime type selects the server option for each known
		// contribution kind. Any other class yields null and falls back to EMPTY below, which
		// means it is compared with no accepted deviations.
		IInstanceComparisonAcceptableDeviationsOption option = switch (comparisonInput) {
			case MetricsComparisonContribution ignored ->
					registry.getServerOption(
							"instance-comparison-metrics", InstanceComparisonMetricOption.class, optionIndex);

			case FindingsComparisonContribution ignored -> registry.getServerOption(
					"instance-comparison-findings", InstanceComparisonFindingOption.class, optionIndex);

			case TestGapAnalysisComparisonContribution ignored -> registry.getServerOption(
					"instance-comparison-test-gaps", InstanceComparisonTestGapOption.class, optionIndex);

			case LogErrorsComparisonContribution ignored -> registry.getServerOption(
					"instance-comparison-log-error", InstanceComparisonLogErrorOption.class, optionIndex);

			case MaintenanceLogErrorsComparisonContribution ignored -> registry.getServerOption(
					"instance-comparison-maintenance-log", InstanceComparisonMaintenanceLogOption.class, optionIndex);

			default -> null;
		};

		if (option == null) {
			return InstanceComparisonContributionBase.AcceptedComparisonDeviations.EMPTY;
		}

		return option.getAcceptedComparisonDeviations();
	}

	private void handleUnprocessedInputs(InstanceComparisonComputationMetadata comparison,
										 Collection<? extends InstanceComparisonContributionBase> localUnprocessedInputs,
										 Collection<? extends InstanceComparisonContributionBase> remoteUnprocessedInputs)
			throws StorageException {

		// If every key matched, this returns early and no "Projects only in one instance" result
		// is stored.
		if (localUnprocessedInputs.isEmpty() && remoteUnprocessedInputs.isEmpty()) {
			return;
		}

		Map<String, List<InstanceComparisonContributionBase>> unprocessedLocalInputsByProject =
				localUnprocessedInputs
						.stream()
						.collect(Collectors.groupingBy(InstanceComparisonContributionBase::getProject));

		Map<String, List<InstanceComparisonContributionBase>> unprocessedRemoteInputsByProject =
				remoteUnprocessedInputs
						.stream()
						.collect(Collectors.groupingBy(InstanceComparisonContributionBase::getProject));

		List<InstanceComparisonDiffEntryBase<?>> localOnlyProjectNames = new ArrayList<>();
		List<InstanceComparisonDiffEntryBase<?>> remoteOnlyProjectNames = new ArrayList<>();

		for (String project : CollectionUtils.unionSet(
				unprocessedLocalInputsByProject.keySet(),
				unprocessedRemoteInputsByProject.keySet())) {
			// A project missing from the comparison's contributors map becomes a project-name diff
			// entry. The local side is checked first, so a project with unmatched inputs on both
			// sides is listed as local only. Projects that are in the map are only logged, with
			// their contributor names, and stored nowhere.
			if (!comparison.getContributorsByProject().containsKey(project)) {
				if (unprocessedLocalInputsByProject.containsKey(project)) {
					localOnlyProjectNames.add(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(
							"Project Name", project, "<not found>", false));
				} else {
					remoteOnlyProjectNames.add(PredefinedImprovedInstanceComparisonDiffEntry.fromObject(
							"Project Name", "<not found>", project, false));
				}
				continue;
			}

			LOGGER.warn(
					"Found snapshot contributors only present in one instance for project \"{}\".\nLocal Only: {}\nRemote Only: {}",
					project, extractContributorNames(
							unprocessedLocalInputsByProject.getOrDefault(project, Collections.emptyList())),
					extractContributorNames(
							unprocessedRemoteInputsByProject.getOrDefault(project, Collections.emptyList())));
		}

		// This global result is stored even when both lists are empty, for example when every
		// unmatched project was only logged.
		computationIndex.addResult(
				comparison,
				new GlobalComparisonResult("Projects only in one instance", localOnlyProjectNames, remoteOnlyProjectNames,
						Collections.emptyList()));
	}

	private static List<String> extractContributorNames(Collection<? extends InstanceComparisonContributionBase> unprocessedInputs) {
		// distinct keeps first-seen order, so each contributor name appears once in the log line.
		return unprocessedInputs.stream().map(InstanceComparisonContributionBase::getContributor).distinct().toList();
	}
}
