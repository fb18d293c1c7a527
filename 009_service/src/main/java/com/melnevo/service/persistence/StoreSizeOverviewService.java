/*
 * Builds a plain-text report with the total size of the global storage system and of each project
 * the caller can see. getStorageSystemSize scans every store in a storage system's schema into one
 * StatisticsCollectingCallback and adds up its key and value sizes. formatByteCount renders the
 * result with US digit grouping.
 */
package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.statistics.StatisticsCollectingCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns an overview of the size of all stores.
 */
@Path("api/store-overview")
public class StoreSizeOverviewService extends ApiBase {

	/**
	 * Retrieve Store size of Globals Storage and Project Storages
	 */
	@GET
	@Operation(summary = "Get store size overview", description = "Returns a textual overview of the size of all stores", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getStoreSizeOverview() throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		printWriter.println("Global storage: "
				+ formatByteCount(getStorageSystemSize(getGlobalStorageSystem())));
		printWriter.println();
		// Only projects returned by getVisibleProjects for the current permissions are listed;
		// each is opened through the index layer and labelled with its primary public id.
		List<ProjectInfo> list = getPermissions().getVisibleProjects();
		printWriter.println("Projects");
		for (ProjectInfo projectInfo : list) {
			SchemaAwareStorageSystem projectStorageSystem = getIndexLayer()
					.openProjectStorageSystem(projectInfo);
			printWriter.println("   "
					+ projectInfo.getPrimaryPublicId()
					+ ": "
					+ formatByteCount(getStorageSystemSize(projectStorageSystem)));
		}

		printWriter.close();

		return stringWriter.toString();

	}

	/** Format the given number of bytes for display. */
	private static String formatByteCount(long byteCount) {
		// Locale.US fixes the separator regardless of the server's locale: 1234567 becomes
		// "1,234,567 bytes".
		return NumberFormat.getIntegerInstance(Locale.US).format(byteCount)
				+ " bytes";
	}

	/** Retrieve the overall size of a storage system. */
	private static long getStorageSystemSize(
			SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		// One callback is shared by all stores, so its key and value sizes accumulate into the
		// storage system's total. Sorting only fixes the scan order, not the sum.
		StatisticsCollectingCallback statisticsCollectingCallback = new StatisticsCollectingCallback();
		for (String storeName : CollectionUtils.sort(storageSystem.getSchema()
				.getEntryNames())) {
			IStore store = storageSystem.openStore(storeName);
			store.scan(new byte[0], statisticsCollectingCallback);
		}

		// Key and value sizes are added; for 200 key bytes and 3000 value bytes, the result is
		// 3200.
		return statisticsCollectingCallback.getKeySize()
				+ statisticsCollectingCallback.getValueSize();
	}
}
