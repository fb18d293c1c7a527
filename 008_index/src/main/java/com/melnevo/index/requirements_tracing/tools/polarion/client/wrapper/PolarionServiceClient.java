package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice.PlanningWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice.ProjectWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.Project;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice.SecurityWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice.SessionWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.TrackerWebService;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Change;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Properties;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Property;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import jakarta.xml.ws.WebServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.solmerio.lib.commons.concurrent.MoreExecutors;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Encapsulates a particular client session with a Polarion server.
 */
@SuppressWarnings("WeakerAccess")
public class PolarionServiceClient implements AutoCloseable {

	/**
	 * Used to generate unique index numbers for the executor service threads.
	 */
	private static final AtomicInteger THREAD_INDEX = new AtomicInteger();

	/**
	 * The fields we need to fetch from Polarion for module details. Specifying the fields we need makes the calls
	 * faster.
	 */
	private static final List<String> MODULE_FIELDS_TO_FETCH = List.of("id", "moduleFolder", "title", "homePageContent");

	/**
	 * The fields we need to fetch from Polarion for plan details.
	 */
	private static final List<String> PLAN_FIELDS_TO_FETCH = List.of("name");

	/** The {@link Pattern} used to extract the plan ID and project ID from the given URI. */
	private static final Pattern PLAN_URI_PATTERN = Pattern.compile(
			"subterra:data-service:objects:/default/(?<projectId>.+)\\$\\{Plan}(?<planId>.+)");

	/**
	 * Keyset pagination: each page asks for items whose ID sorts after the last ID of the previous
	 * page, ordered by ID and limited to the page size. The Lucene query and the last ID are
	 * placed inside single-quoted SQL literals and must be escaped before formatting.
	 */
	private static final String PAGINATED_SQL_QUERY_TEMPLATE = "SELECT wi.C_PK FROM POLARION.WORKITEM wi INNER JOIN LUCENE_QUERY('WorkItem', '%s', 'id') lucene "
			+ "  ON wi.C_PK = lucene.C_PK WHERE wi.C_ID > '%s' ORDER BY wi.C_ID ASC LIMIT %d ";

	private final int workItemPaginationSize = MelnevoSystemProperties.POLARION_WORKITEM_PAGINATION_SIZE.getValue();

	/** Executes the asynchronous tasks that perform the Polarion web service calls. */
	private final ExecutorService executorService;

	/** The service for logging in and out. */
	private final SessionWebService sessionService;

	/** A pool for handling the heavy tracker web service calls. */
	private final ObjectPool<TrackerWebService> trackerServicePool;

	/** A pool for project web service calls. */
	private final ObjectPool<ProjectWebService> projectServicePool;

	private final ObjectPool<SecurityWebService> securityServicePool;

	private final ObjectPool<PlanningWebService> planningServicePool;

	/** The credentials to use for logging in. */
	private final Credentials credentials;

	/**
	 * Constructs a Polarion service client session for the given settings and carries out the login procedure as a side
	 * effect. The parallelism count of all operations through this client will be bounded by the given value.
	 */
	public PolarionServiceClient(String connectorId, Credentials credentials, int maximumParallelism)
			throws PolarionSessionException {
		this.credentials = credentials;
		executorService = buildExecutorService(connectorId, maximumParallelism);
		PolarionWebServiceFactory factory = new PolarionWebServiceFactory(credentials.url());
		sessionService = factory.getSessionService();
		trackerServicePool = buildWebServicePool(factory::getTrackerService);
		projectServicePool = buildWebServicePool(factory::getProjectService);
		securityServicePool = buildWebServicePool(factory::getSecurityService);
		planningServicePool = buildWebServicePool(factory::getPlanningService);
		// Login runs last, once all services and pools exist; a failure makes the constructor
		// throw.
		login();
	}

	/** Builds the {@link ExecutorService} */
	private static ExecutorService buildExecutorService(String connectorId, int maximumParallelism) {
		// The shared static counter keeps thread names unique across all clients in the process.
		ThreadFactory threadFactory = r -> new Thread(r,
				connectorId + "-polarion-http-thread-" + THREAD_INDEX.getAndIncrement());

		// Threads are created on demand up to maximumParallelism and removed after 60 seconds of
		// idling; this bounds the number of concurrent server calls made through this client.
		return MoreExecutors.newCachedThreadPool(1, maximumParallelism, 60, TimeUnit.SECONDS, threadFactory);
	}

	/**
	 * Builds a pool of web service clients.
	 *
	 * @param webServiceFactory Creates the pooled web service clients. Its exceptions are thrown when borrowing
	 *                          the pooled web service.
	 */
	private static <T> ObjectPool<T> buildWebServicePool(
			SupplierWithException<T, PolarionSessionException> webServiceFactory) {
		return new GenericObjectPool<>(new PolarionPooledWebServiceFactory<>(webServiceFactory));
	}

	/**
	 * Logs in at the Polarion server with the settings given at construction. This is automatically called when
	 * constructing a client.
	 */
	private void login() throws PolarionSessionException {
		try {
			sessionService.logIn(credentials.username, credentials.password);
		} catch (WebServiceException e) {
			throw new PolarionSessionException("Login to Polarion server failed: " + e.getMessage(), e);
		}
	}

	private void endSession() throws PolarionSessionException {
		try {
			sessionService.endSession();
		} catch (WebServiceException e) {
			throw new PolarionSessionException("Ending Polarion server session failed: " + e.getMessage(), e);
		}
	}

	/** Obtains the credentials used by this client. */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Obtains all module definitions for the project and spec space.
	 */
	public FutureWithException<Set<Module>, PolarionServerException> getModules(String projectId,
			String documentLocation) {
		// This implementation is a bit complex, so it warrants a detailed explanation:
		//      (1) The API of PolarionServiceClient promises to return a future which can be awaited and
		//          returns a Set<Module>.
		//      (2) Obtaining the Set<Module> itself consists of obtaining the getSpaces(projectId, documentLocation)
		//          Set<String> and then calling trackerWebService.getModulesWithFields(projectId, subspace, fieldsToFetch)
		//          asynchronously for each subspace in that Set<String>.
		//      (3) This implies that first one needs to call getSpaces(projectId, documentLocation), wait
		//          for its result and then register a combining task for all individual tasks for the subspaces.
		//      (4) This is what this code implements: It first starts a task that does the subspace collection
		//          and then registers the combining tasks, which complete the future returned by the method.

		CompletableFuture<Set<Module>> resultFuture = new CompletableFuture<>();

		// The outer task only collects the subspaces and schedules one task per subspace; it
		// returns null because the modules reach the caller through resultFuture, not through this
		// future.
		performWithService(trackerServicePool, trackerWebService -> {
			try {
				Set<String> spaces = getSpaces(projectId, documentLocation, trackerWebService);

				// The subspace tasks run concurrently on executor threads and all add into this
				// set, so it must be synchronized.
				Set<Module> finalResult = Collections.synchronizedSet(new HashSet<>());

				// A null module list from a subspace counts as empty.
				Consumer<List<Module>> onDelegateFinish = modules -> finalResult.addAll(
						Objects.requireNonNullElse(modules, Collections.emptyList()));
				Supplier<Set<Module>> onFinish = () -> finalResult;

				// The counter starts at the number of subspaces so that the last finishing
				// subspace task can complete resultFuture. getSpaces always adds at least the root
				// folder, so it is never zero here and the future cannot be left pending for an
				// empty set.
				AtomicInteger remainingCalls = new AtomicInteger(spaces.size());
				for (String subspace : spaces) {
					performWithService(trackerServicePool,
							new CombiningTask<>(resultFuture, remainingCalls, createGetModulesTask(projectId, subspace),
									onDelegateFinish, onFinish));
				}
			} catch (Exception e) {
				// Without this the returned future would never complete when the space lookup
				// fails, since no combining task would be scheduled.
				resultFuture.completeExceptionally(e);
			}
			// The result is delivered via resultFuture.
			return null;
		});

		return wrapFuture(resultFuture);
	}

	/** Retrieves all subspaces. */
	private static Set<String> getSpaces(String projectId, String documentLocation,
			TrackerWebService trackerWebService) throws PolarionServerException {
		try {
			List<Folder> allFolders = trackerWebService.getFolders(projectId);
			// Folders are matched by name, not title; the exception lists both to help when a
			// title was given by mistake.
			Folder rootFolder = allFolders.stream()
					.filter(folder -> documentLocation.equals(folder.getName()))
					.findFirst().orElseThrow(() -> spaceNotFoundException(documentLocation, allFolders));

			Set<String> result = new HashSet<>();
			Queue<Folder> folderToQuery = new LinkedList<>();
			folderToQuery.add(rootFolder);

			// Breadth-first walk from the matching root folder; the result holds the root and
			// every descendant folder name, and the set drops names seen more than once.
			while (!folderToQuery.isEmpty()) {
				Folder parentFolder = folderToQuery.poll();
				String parentFolderId = parentFolder.getName();
				result.add(parentFolderId);
				List<Folder> childFolders = trackerWebService.getChildFolders(projectId, parentFolderId);
				if (childFolders != null && !childFolders.isEmpty()) {
					folderToQuery.addAll(childFolders);
				}
			}
			return result;
		} catch (WebServiceException e) {
			throw new PolarionServerException("Failed to retrieve Polarion (sub)spaces", e);
		}
	}

	private static PolarionServerException spaceNotFoundException(String documentLocation, List<Folder> allFolders) {
		String allSpaces = allFolders.stream()
				.map(folder -> folder.getName() + " (" + folder.getTitle() + ")")
				.collect(Collectors.joining(", "));
		return new PolarionServerException(
				"Could not find specification space with name \"%s\". Maybe the title was provided? Found spaces <name (title)>: %s".formatted(
						documentLocation, allSpaces));
	}

	/** Creates a task that obtains the modules for the given subspace. */
	private static AsyncTask<TrackerWebService, List<Module>> createGetModulesTask(String projectId,
			String subspace) {
		return trackerWebService -> {
			try {
				return trackerWebService.getModulesWithFields(projectId, subspace,
						MODULE_FIELDS_TO_FETCH);
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						String.format("Retrieving module for space %s failed: %s", subspace, e.getMessage()), e);
			}
		};
	}

	/** Obains the {@link Module} for the given URI. */
	public FutureWithException<Module, PolarionServerException> getModuleByUri(String moduleUri) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				return trackerWebService.getModuleByUriWithFields(moduleUri, MODULE_FIELDS_TO_FETCH);
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						String.format("Retrieving module for URI '%s' from Polarion server failed: %s", moduleUri,
								e.getMessage()), e);
			}
		}));
	}

	/**
	 * Retrieves the {@link Plan} for the given URI from Polarion.
	 */
	public FutureWithException<Optional<Plan>, PolarionServerException> getPlanByUri(String planUri) {
		return wrapFuture(
				performWithService(planningServicePool, planningWebService -> fetchPlanByUri(planUri, planningWebService))
		);
	}

	/**
	 * Builds the query used to fetch the {@link Plan} for the given URI and returns it if it exists.
	 */
	private static Optional<Plan> fetchPlanByUri(String planUri, PlanningWebService planningWebService)
			throws PolarionServerException {
		String query = buildPlanQuery(planUri);

		try {
			// The query narrows the search by project and plan ID; the result is still filtered by
			// the exact URI, and no match gives an empty Optional.
			List<Plan> plans = planningWebService.searchPlansWithFields(query, null, -1, PLAN_FIELDS_TO_FETCH);
			if (plans == null || plans.isEmpty()) {
				return Optional.empty();
			}
			return plans.stream()
					.filter(plan -> planUri.equals(plan.getUri()))
					.findFirst();
		} catch (WebServiceException e) {
			throw new PolarionServerException(
					"Retrieving plan for URI '%s' from Polarion server failed".formatted(planUri), e
			);
		}
	}

	/**
	 * Creates the query to be used to retrieve the {@link Plan} for the given URI.
	 */
	private static String buildPlanQuery(String planUri) throws PolarionServerException {
		Matcher matcher = PLAN_URI_PATTERN.matcher(planUri);
		// The URI must match the whole pattern; anything else is rejected before any server call.
		if (!matcher.matches()) {
			throw new PolarionServerException(
					"Unable to extract project ID and plan ID from plan URI: %s".formatted(planUri));
		}
		String projectId = matcher.group("projectId");
		String planId = matcher.group("planId");
		return "project.id:\"%s\" AND id:\"%s\"".formatted(projectId, planId);
	}

	/** Obtains the history for the given work item URI, excluding the given ignored fields. */
	public FutureWithException<List<Change>, PolarionServerException> getWorkItemChangeHistory(
			String workItemUri, Set<String> ignoredFields) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				List<Change> changes = trackerWebService
						.generateHistory(workItemUri, new ArrayList<>(ignoredFields),
								Collections.emptyList());
				// A null history from the server is turned into an empty list.
				return Objects.requireNonNullElse(changes, Collections.emptyList());
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Obtaining work item history for the item " + workItemUri + " failed: " + e.getMessage(), e);
			}
		}));
	}

	/**
	 * Obtains the work item with the given URI in the given revision. Additionally, fills all requested fields
	 * in the returned {@link WorkItem} object.
	 *
	 * @param revision     The revision to retrieve the work item from.
	 * @param fieldsToFill List of WorkItem members to fill
	 */
	public FutureWithException<WorkItem, PolarionServerException> getWorkItemInRevision(String workItemUri,
			String revision, List<String> fieldsToFill) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				return trackerWebService.getWorkItemByUriInRevisionWithFields(workItemUri, revision, fieldsToFill);
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Retrieving the work item " + workItemUri + " in revision " + revision + " failed: " + e.getMessage(),
						e);
			}
		}));
	}

	/** Executes the given Lucene query and obtains the matching work items, fetched page by page. */
	public FutureWithException<List<WorkItem>, PolarionServerException> queryWorkItems(String query,
			List<String> fieldsToFill) {

		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			List<WorkItem> result = new ArrayList<>();
			// The empty string sorts before every ID, so the first page starts at the beginning.
			String lastItemId = "";
			boolean notYetAllItemsFetched;

			do {
				String paginatedSqlQuery = String.format(PAGINATED_SQL_QUERY_TEMPLATE, escapeSqlStringLiteral(query),
						escapeSqlStringLiteral(lastItemId), workItemPaginationSize);

				List<WorkItem> workItems;
				try {
					workItems = trackerWebService.queryWorkItemsBySQL(paginatedSqlQuery, fieldsToFill);
				} catch (WebServiceException e) {
					throw new PolarionServerException(
							String.format("Querying work items with the query \"%s\" failed: %s", paginatedSqlQuery,
									e.getMessage()),
							e);
				}

				if (workItems == null || workItems.isEmpty()) {
					return result;
				}

				result.addAll(workItems);

				// IDs are compared as strings, so the next page continues after this ID in text
				// order, not numeric order.
				lastItemId = workItems.getLast().getId();

				// A page shorter than the page size is the last one. A full page always causes one
				// more query, which may return nothing; that case ends the loop through the empty
				// check above. With a page size of 100 and 250 items, the pages are 100, 100 and
				// 50.
				notYetAllItemsFetched = workItems.size() == workItemPaginationSize;

			} while (notYetAllItemsFetched);

			return result;
		}));
	}

	/** Escapes the given value for use inside a single-quoted SQL string literal. */
	private static String escapeSqlStringLiteral(String value) {
		if (value == null) {
			return "";
		}
		// Doubling single quotes keeps the value inside its SQL literal; for example, a'b becomes
		// a''b.
		return value.replace("'", "''");
	}

	/** Obtains information about the given project ID. */
	public FutureWithException<Project, PolarionServerException> getProject(String projectId) {
		return wrapFuture(performWithService(projectServicePool, projectService -> {
			try {
				return projectService.getProject(projectId);
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Retrieving the Polarion project " + projectId + " failed: " + e.getMessage(), e);
			}
		}));
	}

	/**
	 * Returns, whether the logged-in user has the given permission for the given projectId.
	 */
	public FutureWithException<Boolean, PolarionServerException> hasPermission(String projectId, String permissionId) {
		return wrapFuture(performWithService(securityServicePool, securityService -> {
			try {
				return securityService
						.hasPermission(credentials.username, permissionId, projectId);
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Checking the permission " + permissionId + " for project " + projectId + " failed: " + e
								.getMessage(),
						e);
			}
		}));
	}

	public FutureWithException<List<PolarionWorkItemType>, PolarionServerException> getWorkItemTypes(String projectId) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			List<PolarionWorkItemType> resolvedWorkItemTypes = new ArrayList<>();
			try {
				List<EnumOption> workItemTypes = trackerWebService
						.getAllEnumOptionsForId(projectId, "workitem-type");
				for (EnumOption workItemType : workItemTypes) {
					String defaultAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(workItemType.getName());
					resolvedWorkItemTypes.add(new PolarionWorkItemType(workItemType.getId(), workItemType.getName(),
							defaultAbbreviation));
				}
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Failed to retrieve work item type definitions for project '" + projectId + "': " + e
								.getMessage(), e);
			}
			return resolvedWorkItemTypes;
		}));
	}

	public FutureWithException<Map<String, String>, PolarionServerException> getWorkItemStatuses(String projectId) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				Map<String, String> statusIdToName = new HashMap<>();
				List<EnumOption> workItemStatuses = trackerWebService
						.getAllEnumOptionsForId(projectId, EPolarionDefaultWorkItemField.STATUS.getPolarionFieldName());
				// If several statuses share an ID, the last one's name is kept.
				workItemStatuses.forEach(status -> statusIdToName.put(status.getId(), status.getName()));
				return statusIdToName;
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Failed to retrieve work item statuses for project " + projectId + ": " + e.getMessage(), e);
			}
		}));
	}

	/**
	 * Returns a List of all defined custom field types in the given Polarion project.
	 * It requires a work item type ID (that you can obtain from {@link EnumOption EnumOptions}),
	 * since custom fields are defined on a per work item type basis.
	 */
	public FutureWithException<List<CustomFieldType>, PolarionServerException> getDefinedCustomFieldTypes(
			String projectId, String workItemTypeId) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				List<CustomFieldType> definedCustomFieldTypes = trackerWebService
						.getDefinedCustomFieldTypes(projectId, workItemTypeId);
				// Null from the server becomes an empty list.
				return Objects.requireNonNullElse(definedCustomFieldTypes, Collections.emptyList());
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Failed to retrieve custom fields for work items of type " + workItemTypeId
								+ " in project " + projectId + ": " + e.getMessage(), e);
			}
		}));
	}

	/**
	 * Retrieve the work item link roles for the given project.
	 */
	public FutureWithException<List<PolarionWorkItemLinkRole>, PolarionServerException> getPolarionWorkItemLinkRoles(
			String projectId) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				String oppositeName = "oppositeName";
				List<PolarionWorkItemLinkRole> workItemLinkRoles = new ArrayList<>();
				List<EnumOption> linkRoles = trackerWebService
						.getAllEnumOptionsForId(projectId, "workitem-link-role");
				for (EnumOption enumOption : linkRoles) {
					Properties properties = enumOption.getProperties();
					// An option without properties yields an empty opposite name.
					List<Property> propertyList = properties != null ? properties.getProperty() : List.of();
					String oppositeNameValue = propertyList.stream().filter(
									property -> property.getKey().equals(oppositeName)).findFirst()
							.map(Property::getValue).orElse("");
					workItemLinkRoles.add(
							new PolarionWorkItemLinkRole(enumOption.getId(), enumOption.getName(), oppositeNameValue));
				}
				return workItemLinkRoles;
			} catch (WebServiceException e) {
				throw new PolarionServerException(
						"Failed to retrieve work item link roles for project '" + projectId + "': " + e.getMessage(), e);
			}
		}));
	}

	/**
	 * Closes the Polarion server session. After that, all further operations on the client will fail.
	 */
	@Override
	public void close() throws PolarionSessionException {
		// Queued tasks still run to completion before the pools are closed and the session is
		// ended, so running calls keep their clients and session. The very long wait makes this
		// effectively wait until all tasks are done.
		executorService.shutdown();
		try {
			executorService.awaitTermination(365, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			// When interrupted, the interrupt flag is restored and shutdown continues without
			// waiting further.
			Thread.currentThread().interrupt();
		}
		projectServicePool.close();
		securityServicePool.close();
		trackerServicePool.close();
		planningServicePool.close();
		// The session is ended last, after all web service calls have stopped.
		endSession();
	}

	/** Wraps a {@link Future} into a {@link FutureWithException}. */
	private static <T> FutureWithException<T, PolarionServerException> wrapFuture(Future<T> future) {
		return new FutureWithException<>(future, PolarionServerException.class);
	}

	/**
	 * Obtains web service for the given pool and performs the given task with it. The web service is handed back to the
	 * pool after performing the task.
	 */
	private <T, S> Future<T> performWithService(ObjectPool<S> pool, AsyncTask<S, T> task) {
		return executorService.submit(() -> {
			// Borrowing may throw the factory's PolarionSessionException when a new web service
			// client has to be created; it then fails the returned future.
			S webService = pool.borrowObject();
			try {
				return task.performTask(webService);
			} catch (Exception e) {
				// A client whose call threw is discarded from the pool rather than reused. It is
				// set to null so the finally block does not also return it.
				pool.invalidateObject(webService);
				webService = null;
				throw e;
			} finally {
				if (webService != null) {
					pool.returnObject(webService);
				}
			}
		});
	}

	/**
	 * Utility interface to avoid dealing with Callables when all that is needed is a function that might throw an
	 * exception.
	 */
	private interface AsyncTask<Input, Output> {

		Output performTask(Input input) throws Exception;

	}

	/**
	 * An asynchronous task that combines the result of an asynchronous subtask with a counter of remaining subtasks.
	 * Once the last subtask is finisched, the combined result is obtained by {@link #onFinish} and assigned to the
	 * given {@link #future}.
	 * <p>
	 * Note that the immediate result of {@link #delegate} is first send to {@link #onDelegateFinish} (even if that
	 * result were to be <code>null</code>). If an exception is caught, the {@link #future} is completed exceptionally.
	 */
	private static class CombiningTask<Input, ImmediateOutput, Output> implements AsyncTask<Input, Void> {

		private final CompletableFuture<Output> future;

		private final AtomicInteger taskCount;

		private final AsyncTask<Input, ImmediateOutput> delegate;

		private final Consumer<ImmediateOutput> onDelegateFinish;

		private final Supplier<Output> onFinish;

		private CombiningTask(CompletableFuture<Output> future, AtomicInteger taskCount,
							  AsyncTask<Input, ImmediateOutput> delegate, Consumer<ImmediateOutput> onDelegateFinish,
							  Supplier<Output> onFinish) {
			this.future = future;
			this.taskCount = taskCount;
			this.delegate = delegate;
			this.onDelegateFinish = onDelegateFinish;
			this.onFinish = onFinish;
		}

		@Override
		public Void performTask(Input trackerWebService) {
			// A sibling subspace task may already have failed or the caller may have cancelled;
			// later tasks then skip their web service call, since the outcome is already fixed.
			if (future.isCancelled() || future.isCompletedExceptionally()) {
				return null;
			}
			try {
				ImmediateOutput immediateOutput = delegate.performTask(trackerWebService);
				onDelegateFinish.accept(immediateOutput);
				// Only the subspace task that brings the shared counter to zero completes the
				// future, so the combined set is published once, after every subspace has added
				// its modules. Each task subtracts one exactly once, and only on success, so one
				// failure leaves the counter above zero and the future is completed exceptionally
				// instead.
				if (taskCount.decrementAndGet() == 0) {
					future.complete(onFinish.get());
				}
			} catch (Exception e) {
				// The first exception wins; later complete or completeExceptionally calls on an
				// already completed future have no effect.
				future.completeExceptionally(e);
			}
			return null;
		}

	}

	/** Credentials for connecting to the Polarion server. */
	public record Credentials(String url, String username, String password) {

		public Credentials(ExternalAccount externalAccount) {
			this(externalAccount.uri, externalAccount.username, externalAccount.password);
		}
	}

	/**
	 * Factory to generate pooled web service objects.
	 */
	private static class PolarionPooledWebServiceFactory<T> extends BasePooledObjectFactory<T> {

		private final SupplierWithException<T, PolarionSessionException> supplier;

		private PolarionPooledWebServiceFactory(
				SupplierWithException<T, PolarionSessionException> supplier) {
			this.supplier = supplier;
		}

		@Override
		public T create() throws Exception {
			return supplier.get();
		}

		@Override
		public PooledObject<T> wrap(T obj) {
			return new DefaultPooledObject<>(obj);
		}

	}

}
