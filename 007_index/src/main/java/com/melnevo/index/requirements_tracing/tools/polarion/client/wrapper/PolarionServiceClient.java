package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.polarion.alm.ws.client.planning.PlanningWebService;
import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebService;
import com.polarion.alm.ws.client.types.Property;
import com.polarion.alm.ws.client.types.planning.Plan;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.Folder;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * Client to access the Polarion {@link SessionWebService} with the offered sub-services via the REST API (
 * {@link ProjectWebService}, {@link TrackerWebService}, {@link PlanningWebService}). Uses a thread pool to make
 * operations asynchronous.
 */
public class PolarionServiceClient implements AutoCloseable {

	/**
	 * Index to name the {@link ExecutorService} threads appropriately.
	 */
	private static final AtomicInteger THREAD_INDEX = new AtomicInteger();

	/**
	 * The Polarion document work item fields that should be filled when retrieving modules. This can significantly
	 * reduce the amount of data that is sent via the network for artifacts that use requirements management.
	 *
	 * @see TrackerWebService#getModuleByUriWithFields(String, String[])
	 */
	private static final String[] MODULE_FIELDS_TO_FETCH =
			new String[]{"id", "moduleFolder", "title", "homePageContent"};

	/**
	 * The Polarion plan work item fields that should be filled when retrieving plans. This can significantly reduce the
	 * amount of data that is sent via the network.
	 *
	 * @see PlanningWebService#searchPlansWithFields(String, String, int, String[])
	 */
	private static final String[] PLAN_FIELDS_TO_FETCH =
			new String[]{"name"};
	/**
	 * Plan URIs are of the form
	 * &quot;subterra:data-service:objects:/default/&lt;projectId&gt;${Plan}&lt;planId&gt;&quot;.
	 */
	private static final Pattern PLAN_URI_PATTERN =
			Pattern.compile("subterra:data-service:objects:/default/(?<projectId>.+)\\$\\{Plan}(?<planId>.+)");
	/**
	 * Query used to paginate the results by the Polarion work items by a lucene query on the ID. Query results are
	 * ordered by the ID and only those whose ID is greater than the last fetched ID are returned, limited to a
	 * configured count.
	 */
	private static final String PAGINATED_SQL_QUERY_TEMPLATE = "SELECT wi.C_PK" +
			" FROM POLARION.WORKITEM wi" + " INNER JOIN LUCENE_QUERY('WorkItem', '%s', 'id') lucene" +
			"   ON wi.C_PK = lucene.C_PK" + " WHERE wi.C_ID > '%s'" + " ORDER BY wi.C_ID ASC" + " LIMIT %d ";

	/**
	 * Number of artifacts that are fetched with each API request to Polarion
	 */
	private final int workItemPaginationSize = MelnevoSystemProperties.POLARION_WORKITEM_PAGINATION_SIZE.getValue();

	/**
	 * The execution service used for all async actions involving communication with the Polarion service.
	 */
	private final ExecutorService executorService;
	/**
	 * The service for session-specific actions: logging in, closing...
	 */
	private final SessionWebService sessionService;
	/**
	 * The tracker service for tracker-specific actions.
	 */
	private final ObjectPool<TrackerWebService> trackerServicePool;
	/**
	 * The project service for project-specific actions.
	 */
	private final ObjectPool<ProjectWebService> projectServicePool;
	/**
	 * The security service for permission-specific actions.
	 */
	private final ObjectPool<SecurityWebService> securityServicePool;
	/**
	 * The planning service, particularly for searching for plans.
	 */
	private final ObjectPool<PlanningWebService> planningServicePool;
	/**
	 * Stores the credentials used to log in. This is a hack since there is no explicit getter for it.
	 */
	private final Credentials credentials;

	/**
	 * Constructor. Creates the underlying SOAP client services and logs in to the server.
	 *
	 * @throws PolarionSessionException if the login process did not work as planned (e.g. due to wrong credentials)
	 */
	public PolarionServiceClient(String connectorId, Credentials credentials, int maximumParallelism)
			throws PolarionSessionException {

		// The fields are initialized before login because login reads the credentials.
		this.credentials = credentials;
		this.executorService = buildExecutorService(connectorId, maximumParallelism);
		PolarionWebServiceFactory factory = new PolarionWebServiceFactory(credentials.url());
		sessionService = factory.getSessionService();
		trackerServicePool = buildWebServicePool(factory::getTrackerService);
		projectServicePool = buildWebServicePool(factory::getProjectService);
		securityServicePool = buildWebServicePool(factory::getSecurityService);
		planningServicePool = buildWebServicePool(factory::getPlanningService);
		// Login happens last so that the session is only opened once every service and pool
		// exists. If login fails, the executor has already been built, and the exception leaves it
		// to the caller.
		login();
	}

	/**
	 * Creates the executor service for async Polarion tasks.
	 *
	 * @param connectorId        used so threads can easily be identified via a thread dump. Must be formatted for
	 *                           thread-viewer compatibility. Thus, special characters (in particular space) should be
	 *                           avoided.
	 * @param maximumParallelism the max number of threads open at a time.
	 */
	private static ExecutorService buildExecutorService(String connectorId, int maximumParallelism) {
		// The counter is static, so thread names stay unique across every client in the JVM.
		ThreadFactory threadFactory =
				r -> new Thread(r, connectorId + "-polarion-http-thread-" + THREAD_INDEX.getAndIncrement());
		// At least one thread and at most maximumParallelism threads are used, and idle threads
		// are released after 60 seconds.
		return MoreExecutors.newCachedThreadPool(1, maximumParallelism, 60, TimeUnit.SECONDS, threadFactory);
	}

	/**
	 * Returns a pool for web service implementations. This is necessary as the web service clients were not built for
	 * thread safety.
	 *
	 * @param webServiceFactory A factory method to create instances of the provided web service.
	 * @param <T>               The web service type.
	 */
	@SuppressWarnings("unchecked")
	private static <T> ObjectPool<T> buildWebServicePool(
			SupplierWithException<T, PolarionSessionException> webServiceFactory) {
		// Default pool settings are used. Each instance is created lazily from the factory the
		// first time it is borrowed.
		return new GenericObjectPool<>(new PolarionPooledWebServiceFactory<>(webServiceFactory));
	}

	/**
	 * Logs in to the session service.
	 */
	private void login() throws PolarionSessionException {
		try {
			// A single login on the shared session service serves every pooled service created by
			// the same factory.
			sessionService.logIn(credentials.username, credentials.password);
		} catch (RemoteException e) {
			throw new PolarionSessionException("Login to Polarion server failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Ends the session in the session service.
	 */
	private void endSession() throws PolarionSessionException {
		try {
			sessionService.endSession();
		} catch (RemoteException e) {
			throw new PolarionSessionException("Ending Polarion server session failed: " + e.getMessage(), e);
		}
	}

	/** Returns the Polarion credentials used to log in to the Polarion REST API. */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Fetches all {@linkplain Module modules} in the given project from the given document location. This also searches
	 * all subfolders of the provided document location for further modules.
	 *
	 * @param projectId        The ID of the Polarion project.
	 * @param documentLocation The title of the module's location.
	 * @return The task's result. Note that it may not include all existing modules, if there were modules added during
	 * the request.
	 */
	public FutureWithException<Set<Module>, PolarionServerException> getModules(String projectId,
			String documentLocation) {
		CompletableFuture<Set<Module>> resultFuture = new CompletableFuture<>();

		// The outer task only finds the spaces and then fans out one pooled task per space. The
		// result comes from resultFuture, not from the future of this outer task, which is why
		// this task always returns null.
		performWithService(trackerServicePool, trackerWebService -> {
			try {
				// Any failure here, including a missing document location, goes to the catch block
				// below.
				Set<String> spaces = getSpaces(projectId, documentLocation, trackerWebService);
				// This set is synchronized because CombiningTask instances on several executor
				// threads add to it at the same time.
				Set<Module> finalResult = Collections.synchronizedSet(new HashSet<>());
				Consumer<Module[]> onDelegateFinish = modules -> Optional.ofNullable(modules).map(Arrays::asList)
						.ifPresent(finalResult::addAll);
				Supplier<Set<Module>> onFinish = () -> finalResult;
				// Every per-space task decrements this shared counter. The task that brings it to
				// zero completes the future with the combined set.
				AtomicInteger remainingCalls = new AtomicInteger(spaces.size());

				// The folder named by documentLocation is always in spaces, so at least one task
				// is submitted and the counter can reach zero.
				for (String subspace : spaces) {
					performWithService(trackerServicePool,
							new CombiningTask<>(resultFuture, remainingCalls,
									createGetModulesTask(projectId, subspace),
									onDelegateFinish, onFinish));
				}

				return null;
			} catch (Exception e) {
				resultFuture.completeExceptionally(e);
				return null;
			}
		});

		return wrapFuture(resultFuture);
	}

	/**
	 * Retrieves the names of all subspaces of the given document location (including the document location itself).
	 *
	 * @param projectId         The ID of the Polarion project.
	 * @param documentLocation  The title of the module's location.
	 * @param trackerWebService The tracker service used to retrieve the space details.
	 * @return Set of space names.
	 * @throws PolarionServerException Thrown if communication with Polarion failed or if the given document location
	 *                                 could not be found.
	 */
	private static Set<String> getSpaces(String projectId, String documentLocation,
			TrackerWebService trackerWebService) throws PolarionServerException {
		try {
			Folder[] allFolders = trackerWebService.getFolders(projectId);
			// Matching uses the folder name, not the title. Only the first folder with that name
			// becomes the root.
			Folder rootFolder = Arrays.stream(allFolders)
					.filter(folder -> documentLocation.equals(folder.getName()))
					.findFirst()
					.orElseThrow(() -> spaceNotFoundException(documentLocation, allFolders));

			Set<String> result = new HashSet<>();
			Queue<Folder> folderToQuery = new LinkedList<>();
			folderToQuery.add(rootFolder);

			// Breadth-first walk over the folder tree, which makes one getChildFolders request per
			// folder. The result holds folder names, and child folders are looked up by name.
			while (!folderToQuery.isEmpty()) {
				Folder parentFolder = folderToQuery.poll();
				String parentFolderId = parentFolder.getName();
				result.add(parentFolderId);
				Folder[] childFolders = trackerWebService.getChildFolders(projectId, parentFolderId);
				// A folder with no children may come back as null instead of an empty array.
				if (childFolders != null) {
					folderToQuery.addAll(Arrays.asList(childFolders));
				}
			}

			return result;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve Polarion (sub)spaces", e);
		}
	}

	/**
	 * Constructs an exception that the wanted space was not found, together with a list of available spaces and their
	 * titles.
	 */
	private static PolarionServerException spaceNotFoundException(String documentLocation, Folder[] allFolders) {
		String allSpaces = Arrays.stream(allFolders)
				.map(folder -> folder.getName() + " (" + folder.getTitle() + ")")
				.collect(Collectors.joining(", "));
		return new PolarionServerException(
				"Could not find specification space with name \"%s\". Maybe the title was provided? Found spaces <name (title)>: %s"
						.formatted(documentLocation, allSpaces));
	}

	/**
	 * Creates an asynchronous task that fetches the modules in the given space.
	 *
	 * @param projectId The ID of the Polarion project that contains the space.
	 * @param subspace  The ID of the space to retrieve.
	 */
	private static AsyncTask<TrackerWebService, Module[]> createGetModulesTask(String projectId, String subspace) {
		return trackerWebService -> {
			try {
				return trackerWebService.getModulesWithFields(projectId, subspace, MODULE_FIELDS_TO_FETCH);
			} catch (RemoteException e) {
				throw new PolarionServerException("Retrieving module for space %s failed: %s"
						.formatted(subspace, e.getMessage()), e);
			}
		};
	}

	/**
	 * Retrieves the Polarion module with the given Polarion URI. This may return a module that has since been deleted.
	 *
	 * @param moduleUri The URI of the Polarion module to retrieve.
	 * @return The module that was found when the request was released.
	 */
	public FutureWithException<Module, PolarionServerException> getModuleByUri(String moduleUri) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				return trackerWebService.getModuleByUriWithFields(moduleUri, MODULE_FIELDS_TO_FETCH);
			} catch (RemoteException e) {
				throw new PolarionServerException(
						"Retrieving module for URI '%s' from Polarion server failed: %s".formatted(moduleUri,
								e.getMessage()), e);
			}
		}));
	}

	/**
	 * Retrieves the {@link Plan} with the given URI.
	 *
	 * @param planUri URI that references the Polarion plan.
	 * @return Found {@link Plan} when the task was performed. This might not be the latest status, if there were
	 * updates to the plan while the task is executed.
	 */
	public FutureWithException<Optional<Plan>, PolarionServerException> getPlanByUri(String planUri) {
		return wrapFuture(performWithService(planningServicePool,
				planningWebService -> fetchPlanByUri(planUri, planningWebService)));
	}

	/**
	 * Retrieves the Polarion {@linkplain Plan plan} with the given URI.
	 *
	 * @param planUri                The URI that references the plan.
	 * @param planningWebService The service used for performing the request.
	 * @return If found, the plan that matches the planUri. If not found, {@link Optional#empty()}.
	 * @throws PolarionServerException Thrown if the request fails or the planUri cannot be parsed.
	 */
	private static Optional<Plan> fetchPlanByUri(String planUri, PlanningWebService planningWebService)
			throws PolarionServerException {

		String query = buildPlanQuery(planUri);
		Plan[] plans;
		try {
			// No sort is requested and a limit of -1 is passed. The query can match more than the
			// plan wanted, so the exact URI is checked again below.
			plans = planningWebService.searchPlansWithFields(query, null, -1, PLAN_FIELDS_TO_FETCH);
			if (plans == null) {
				return Optional.empty();
			}
			return Arrays.stream(plans)
					.filter(plan -> planUri.equals(plan.getUri()))
					.findFirst();
		} catch (RemoteException e) {
			throw new PolarionServerException(
					"Retrieving plan for URI '%s' from Polarion server failed".formatted(planUri), e);
		}
	}

	/**
	 * Generates the lucene query for the given planUri.
	 *
	 * @throws PolarionServerException Thown if the planUri cannot be parsed.
	 */
	private static String buildPlanQuery(String planUri) throws PolarionServerException {
		// Both groups are greedy ".+", so if "${Plan}" appears more than once, the split happens
		// at the last occurrence. A URI that does not match at all fails the task instead of
		// returning an empty result.
		Matcher matcher = PLAN_URI_PATTERN.matcher(planUri);
		if (!matcher.matches()) {
			throw new PolarionServerException(
					"Unable to extract project ID and plan ID from plan URI: %s".formatted(planUri));
		}

		// Use projectId and planId as part of the query
		String projectId = matcher.group("projectId");
		String planId = matcher.group("planId");
		// The IDs are inserted into the query without escaping, so a double quote inside an ID
		// changes the query.
		return "project.id:\"%s\" AND id:\"%s\"".formatted(projectId, planId);
	}

	/**
	 * Generates a list of {@link Change} items for the {@link WorkItem} with the provided workItemUri. Certain fields
	 * can be excluded from the change history by providing a set of field names via ignoredFields.
	 *
	 * @param workItemUri   The {@linkplain WorkItem#uri URI} of the work item to get the history for.
	 * @param ignoredFields A set of field names to exclude from the change history.
	 * @return A list of {@link Change} objects, which represent the changes made to the work item.
	 */
	public FutureWithException<List<Change>, PolarionServerException> getWorkItemChangeHistory(String workItemUri,
			Set<String> ignoredFields) {

		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				// The empty second array asks for no further restriction of the history.
				Change[] changes = trackerWebService.generateHistory(workItemUri,
						ignoredFields.toArray(new String[] {}), new String[] {});
				if (changes == null) {
					return Collections.emptyList();
				}
				return Arrays.asList(changes);
			} catch (RemoteException e) {
				throw new PolarionServerException(
						"Obtaining work item history for the item " + workItemUri + " failed: " + e.getMessage(), e);
			}
		}));
	}

	/**
	 * Retrieves the snapshot of the Polarion {@linkplain WorkItem work item} with the given URI in the given revision.
	 *
	 * @param workItemUri  The URI of the Polarion work item to retrieve.
	 * @param revision     The revision from which to get the work item data.
	 * @param fieldsToFill The fields of the work item to fill.
	 * @return The work item that was found. There is the possibility to receive a modified item, if the work item was
	 * modified while the request was released.
	 */
	public FutureWithException<WorkItem, PolarionServerException> getWorkItemInRevision(String workItemUri, String revision, String[] fieldsToFill) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				return trackerWebService.getWorkItemByUriInRevisionWithFields(workItemUri, revision, fieldsToFill);
			} catch (RemoteException e) {
				throw new PolarionServerException(
						"Retrieving the work item " + workItemUri + " in revision " + revision + " failed: " + e
								.getMessage(), e);
			}
		}));
	}

	/**
	 * Executes the given lucene query to fetch Polarion work items from the server. The READ amount of work items per
	 * query call is limited, so all results could not fit into a single page. Thus, the results will get paginated with
	 * pages of {@link #workItemPaginationSize} and iteratively requested to fetch all results.
	 *
	 * @param query The lucene query to execute.
	 * @param fieldsToFill Optional field selection that can be passed to the web services client in order to not fetch all fields.
	 */
	public FutureWithException<List<WorkItem>, PolarionServerException> queryWorkItems(String query, String[] fieldsToFill) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			// Keyset pagination: each page asks only for IDs greater than the last one seen, so
			// pages never overlap. This stays correct only because the template orders by C_ID
			// ascending and the loop takes the ID of the final element as the cursor. For example,
			// with a page size of 100 and 250 matches, the pages hold 100, 100 and 50 items, and
			// the third page ends the loop.
			List<WorkItem> result = new ArrayList<>();
			// Every work item ID compares greater than the empty string, so the first page starts
			// at the lowest ID.
			String lastItemId = "";
			boolean notYetAllItemsFetched;

			// Fetch all pages until a fetched page has less items than were limited in the query
			do {
				WorkItem[] workItems;
				// Single quotes are doubled so the values stay inside their SQL string literals
				String paginatedSqlQuery =
						String.format(PAGINATED_SQL_QUERY_TEMPLATE, query.replace("'", "''"),
								lastItemId.replace("'", "''"), workItemPaginationSize);

				try {
					workItems = trackerWebService.queryWorkItemsBySQL(paginatedSqlQuery, fieldsToFill);
				} catch (RemoteException e) {
					throw new PolarionServerException(
							String.format("Querying work items with the query \"%s\" failed: %s", paginatedSqlQuery,
									e.getMessage()), e);
				}

				// An empty or null page means the previous page was exactly full and held the last
				// items. Returning here stops an endless loop over empty pages.
				if (workItems == null || workItems.length == 0) {
					return result;
				}
				result.addAll(Arrays.asList(workItems));
				lastItemId = workItems[workItems.length - 1].getId();
				// A short page means the server has nothing left. A full page always costs one
				// more request, which may come back empty.
				notYetAllItemsFetched = workItems.length == workItemPaginationSize;
			} while (notYetAllItemsFetched);

			return result;
		}));
	}

	/**
	 * Returns the Polarion {@linkplain Project project} with the specified project ID.
	 *
	 * @param projectId The ID of the project to retrieve.
	 */
	public FutureWithException<Project, PolarionServerException> getProject(String projectId) {
		return wrapFuture(performWithService(projectServicePool, projectService -> {
			try {
				return projectService.getProject(projectId);
			} catch (RemoteException e) {
				throw new PolarionServerException("Retrieving the Polarion project " + projectId + " failed: " + e
						.getMessage(), e);
			}
		}));
	}

	/**
	 * Checks if the user logged in to this client has the provided permission for the given project.
	 *
	 * @param projectId    The ID of the Polarion project.
	 * @param permissionId  The permission to check.
	 * @return <code>true</code> if the user has permission, <code>false</code> else.
	 * @throws PolarionServerException Thrown if communication with Polarion fails.
	 */
	public FutureWithException<Boolean, PolarionServerException> hasPermission(String projectId, String permissionId) {
		return wrapFuture(performWithService(securityServicePool, securityService -> {
			try {
				// The permission is always checked for the user who logged in, never for any other
				// user.
				return securityService.hasPermission(credentials.username, permissionId, projectId);
			} catch (RemoteException e) {
				throw new PolarionServerException("Checking the permission " + permissionId + " for project " + projectId
						+ " failed: " + e.getMessage(), e);
			}
		}));
	}

	/**
	 * Retrieves all {@link EnumOption}s related to the Polarion work item type definition in the given project.
	 *
	 * @param projectId              The ID of the Polarion project to query.
	 * @return The list of work item types defined for the project. Each type has a name, an ID, and an additional
	 * abbreviation that is not checked against the server - the abbreviation is generated as the literal at the first
	 * letter in each word of the name, or just the first two letters, if the name only contains one word.
	 */
	public FutureWithException<List<PolarionWorkItemType>, PolarionServerException> getWorkItemTypes(String projectId) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			List<PolarionWorkItemType> resolvedWorkItemTypes = new ArrayList<>();
			try {
				// The server reply is iterated directly without a null check, so a null array ends
				// the task with an exception.
				EnumOption[] workItemTypes = trackerWebService.getAllEnumOptionsForId(projectId, "workitem-type");
				for (EnumOption workItemType : workItemTypes) {
					String defaultAbbreviation =
							WorkItemUtils.generateWorkItemNameAbbreviation(workItemType.getName());
					resolvedWorkItemTypes.add(new PolarionWorkItemType(workItemType.getId(), workItemType.getName(),
							defaultAbbreviation));
				}
			} catch (RemoteException e) {
				throw new PolarionServerException(
						"Failed to retrieve work item type definitions for project '%s': %s".formatted(projectId,
								e.getMessage()), e);
			}
			return resolvedWorkItemTypes;
		}));
	}

	/**
	 * Retrieves all {@link EnumOption}s that could be set as work item status. They are mapped by the ID (key) to it's
	 * name (value).
	 */
	public FutureWithException<Map<String, String>, PolarionServerException> getWorkItemStatuses(String projectId) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				Map<String, String> statusIdToName = new HashMap<>();
				EnumOption[] workItemStatuses = trackerWebService.getAllEnumOptionsForId(projectId,
						EPolarionDefaultWorkItemField.STATUS.getPolarionFieldName());

				// If two options share an ID, the later option's name wins.
				Arrays.stream(workItemStatuses).forEach(status -> statusIdToName.put(status.getId(), status.getName()));

				return statusIdToName;
			} catch (RemoteException e) {
				throw new PolarionServerException(
						"Failed to retrieve work item statuses for project %s: %s".formatted(projectId,
								e.getMessage()), e);
			}
		}));
	}

	/**
	 * Retrieves a list of defined custom fields. This could be either directly the imported list of custom fields as
	 * defined in the specification module in Polarion (used to synchronize field contents from an import), or the list
	 * of fields currently existing in the system (in this case, there could exist additional fields that have not yet
	 * been synchronized into the respective specification module content.
	 *
	 * @param projectId    the Polarion project ID
	 * @param workItemTypeId the work item type to which the custom field list is asked
	 * @return the list of defined custom field types.
	 */
	public FutureWithException<List<CustomFieldType>, PolarionServerException> getDefinedCustomFieldTypes(
			String projectId, String workItemTypeId) {
		return wrapFuture(performWithService(trackerServicePool, trackerWebService -> {
			try {
				CustomFieldType[] definedCustomFieldTypes =
						trackerWebService.getDefinedCustomFieldTypes(projectId, workItemTypeId);
				if (definedCustomFieldTypes == null) {
					return Collections.emptyList();
				}
				return Arrays.asList(definedCustomFieldTypes);
			} catch (RemoteException e) {
				throw new PolarionServerException(
						"Failed to retrieve custom fields for work items of type %s in project %s: %s"
								.formatted(workItemTypeId, projectId, e.getMessage()), e);
			}
		}));
	}

	/**
	 * Retrieves the {@link EnumOption}s for the link types of work item relationships and their opposites set in the
	 * Polarion project.
	 *
	 * @param projectId              The ID of the Polarion project to query.
	 */
	public FutureWithException<List<PolarionWorkItemLinkRole>, PolarionServerException> getPolarionWorkItemLinkRoles(
			String projectId) {
		return wrapFuture(
				performWithService(trackerServicePool, trackerWebService -> {
					try {
						String oppositeName = "oppositeName";
						List<PolarionWorkItemLinkRole> workItemLinkRoles = new ArrayList<>();
						EnumOption[] linkRoles =
								trackerWebService.getAllEnumOptionsForId(projectId, "workitem-link-role");
						for (EnumOption enumOption : linkRoles) {
							// The getProperties result is wrapped without a null check.
							List<Property> properties = Arrays.asList(enumOption.getProperties());
							Property oppositeNameProperty = properties.stream()
									.filter(property -> property.getKey().equals(oppositeName))
									.findFirst()
									.orElse(new Property(oppositeName, ""));
							workItemLinkRoles.add(new PolarionWorkItemLinkRole(enumOption.getId(), enumOption.getName(),
									oppositeNameProperty.getValue()));
						}
						return workItemLinkRoles;
					} catch (RemoteException e) {
						throw new PolarionServerException(
								"Failed to retrieve work item link roles for project '%s': %s".formatted(projectId,
										e.getMessage()), e);
					}
				}));
	}

	/**
	 * Stops the ExecutorService and ends the Polarion client session.
	 *
	 * @throws PolarionSessionException thrown if ending the server session fails
	 */
	@Override
	public void close() throws PolarionSessionException {
		// Shutting down first lets tasks already queued, including per-space module tasks, finish
		// before the pools they borrow from are closed.
		executorService.shutdown();
		try {
			// The very long timeout means close waits for all running tasks without any practical
			// limit. An interrupt ends the wait early but keeps the interrupt flag set.
			executorService.awaitTermination(365, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		projectServicePool.close();
		securityServicePool.close();
		trackerServicePool.close();
		planningServicePool.close();
		// The session ends last, after no further task can use a service that belongs to it.
		endSession();
	}


	/**
	 * Returns a {@link FutureWithException} for a {@link Future} whose execution will throw
	 * {@link PolarionServerException} in case it gets stopped.
	 */
	private static <T> FutureWithException<T, PolarionServerException> wrapFuture(Future<T> future) {
		// Execution failures of the wrapped future are reported as PolarionServerException.
		return new FutureWithException<>(future, PolarionServerException.class);
	}

	/**
	 * Executes the given task with one of the services of the given pool.
	 * If the invocation fails, the web service instance is invalidated. Otherwise, the web service is returned and
	 * ready to be used again.
	 */
	private <T, S> Future<T> performWithService(ObjectPool<S> pool, AsyncTask<S, T> task) {
		// The borrow, the task and the return all run on the executor thread. Each pooled web
		// service instance is therefore used by at most one thread at a time.
		return executorService.submit(() -> {
			S webService = pool.borrowObject();
			try {
				return task.performTask(webService);
			} catch (Exception e) {
				// A service instance that threw is discarded instead of returned, so a client left
				// in a broken state is never handed out again. Setting it to null stops the
				// finally block from also returning it to the pool.
				pool.invalidateObject(webService);
				webService = null;
				throw e;
			} finally {
				// If the web service was valid, it is returned.
				if (webService != null) {
					pool.returnObject(webService);
				}
			}
		});
	}

	/**
	 * Simple interface for an action to take asynchronously. This interface is meant to be implemented with a lambda
	 * representing the actual call.
	 *
	 * @param <Input> The input type.
	 * @param <Output> The output type.
	 * @see #performWithService(ObjectPool, AsyncTask)
	 */
	private interface AsyncTask<Input, Output> {

		/**
		 * Executes a web service task asynchronously. Throws an exception on failure.
		 * @throws Exception Thrown, if an error occured.
		 */
		Output performTask(Input input) throws Exception;
	}


	/**
	 * This task takes partial results and delegates them to a future. Thus it allows transforming the stream of partial
	 * results to a single awaitable value without additional synchronization.
	 *
	 * @param <Input> The input data type.
	 * @param <ImmediateOutput> The output of the delegate, which are partial results that can be ignored.
	 * @param <Output> The targeted output of the future.
	 */
	private static class CombiningTask<Input, ImmediateOutput, Output> implements AsyncTask<Input, Void> {

		/**
		 * The future to keep post-combined data.
		 */
		private final CompletableFuture<Output> future;
		/**
		 * Counter of the tasks that still have to perform the delegate.
		 */
		private final AtomicInteger taskCount;
		/**
		 * The delegate of the combined tasks.
		 */
		private final AsyncTask<Input, ImmediateOutput> delegate;
		/**
		 * Consumes the delegates' result.
		 */
		private final Consumer<ImmediateOutput> onDelegateFinish;
		/**
		 * Called and set as the future's value, if this task finishes and all other tasks have finished, too.
		 */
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
		public Void performTask(Input input) {
			// If one of the tasks failed or the future got cancelled, do not continue processing
			if (future.isCancelled() || future.isCompletedExceptionally()) {
				return null;
			}

			try {
				ImmediateOutput immediateOutput = delegate.performTask(input);
				onDelegateFinish.accept(immediateOutput);

				// The counter is decremented only after this task's modules have been added. So
				// when the count reaches zero, every partial result is already in the set.
				if (taskCount.decrementAndGet() == 0) {
					future.complete(onFinish.get());
				}
			} catch (Exception e) {
				// The first exception wins. Calling completeExceptionally on a future that is
				// already completed has no effect.
				future.completeExceptionally(e);
			}
			return null;
		}
	}

	/**
	 * A class encapsulating the credentials to access the Polarion REST API.
	 */
	public record Credentials(String url, String username, String password) {

		public Credentials(ExternalCredentials externalCredentials) {
			this(externalCredentials.uri, externalCredentials.username, externalCredentials.password);
		}
	}

	/**
	 * Adapts a service supplier to the pool. Creation failures from the supplier propagate when a
	 * service is borrowed, and they fail that task.
	 */
	private static class PolarionPooledWebServiceFactory<T> extends BasePooledObjectFactory<T> {

		private final SupplierWithException<T, PolarionSessionException> supplier;

		private PolarionPooledWebServiceFactory(SupplierWithException<T, PolarionSessionException> supplier) {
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
