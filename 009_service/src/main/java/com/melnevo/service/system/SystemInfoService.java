/*
 * Reports the system information fragments of each process found in the system info index, for
 * callers allowed to view system status. getSystemInformation groups all valid fragments by
 * process id and fails with a server error if there are none. It then builds one SystemProcessInfo
 * per process, in sorted id order. Each process orders its fragments by fragment order, then by
 * caption, and turns each fragment into a SystemInfoSection that holds the caption and its
 * key-value entries.
 */
package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.system_info.SystemInfoEntry;
import com.melnevo.index.system_info.SystemInfoFragmentBase;
import com.melnevo.index.system_info.SystemInfoIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Provides information about the system. */
@Path("api/system-info")
public class SystemInfoService extends ApiBase {

	/** Returns system information. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system information.", description = "Returns system information.", tags = { "System" })
	public List<SystemProcessInfo> getSystemInformation() throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class);
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments().stream()
				.collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));
		// An empty grouping means no valid fragment exists at all, so the client gets a 500 that
		// points to the log instead of an empty list.
		if (byProcessId.isEmpty()) {
			throw new InternalServerErrorException("Could not find any valid processes in the database, "
					+ "probably something went wrong with the system information library. "
					+ "Please have a look at the melnevo.log for further debugging.");
		}
		List<SystemProcessInfo> result = new ArrayList<>();
		// Sorting the ids keeps the response order stable between calls, because the grouping
		// map's iteration order is not defined.
		for (String processId : CollectionUtils.sort(byProcessId.keySet())) {
			result.add(new SystemProcessInfo(processId, byProcessId.get(processId)));
		}
		return result;
	}

	/** Represents system information for a single process. */
	public static class SystemProcessInfo {

		@JsonProperty("processId")
		private final String processId;

		@JsonProperty("sections")
		private final List<SystemInfoSection> sections;

		private SystemProcessInfo(String processId, List<SystemInfoFragmentBase> fragments) {
			this.processId = processId;
			// Fragments with the same order value are ranked by caption; e.g. two order-1
			// fragments captioned Memory and CPU appear as CPU, then Memory.
			sections = CollectionUtils.map(CollectionUtils.sort(fragments,
							Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
									.thenComparing(SystemInfoFragmentBase::getFragmentCaption)),
					SystemInfoSection::new);
		}
	}

	/** Represents system information from a source as section. */
	public static class SystemInfoSection {

		@JsonProperty("caption")
		private final String caption;

		@JsonProperty("entries")
		private final List<SystemInfoEntry> entries;

		private SystemInfoSection(SystemInfoFragmentBase fragment) {
			this.caption = fragment.getFragmentCaption();
			// Each fragment converts its own data to entries, so the section does not depend on
			// the fragment's concrete type.
			this.entries = fragment.convertToKeyValuePairs();
		}
	}
}
