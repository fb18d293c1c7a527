/*
 * Answers a request for finding type descriptions by looking the ids up in the project's findings
 * schema index. Each found description is passed through the global description override cache.
 * Ids without a description get an empty description carrying the id. The result has one entry per
 * requested id, in request order.
 */
package com.melnevo.service.findings;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.service.base.ApiBase;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;

/** OpenAPI-specified path to service implementation. */
@Path("api/projects/{project}/finding-type-descriptors")
public class FindingTypeDescriptorService extends ApiBase implements IFindingTypeDescriptorService {

	@Override
	public List<FindingTypeDescription> getFindingTypeDescriptions(@RequestBody(required = true) List<String> findingTypeIds) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = openProjectIndex(FindingsSchemaIndex.class, null);
		// The override cache access is obtained once per request and reused for every id in the
		// loop.
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess =
				getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(
						FindingsDescriptionOverrideCache.class);
		List<FindingTypeDescription> result = new ArrayList<>();
		List<FindingTypeDescription> values = findingsSchemaIndex.getFindingTypeDescriptions(findingTypeIds);
		// Descriptions are read by position, so this relies on the index returning one entry per
		// requested id in the same order.
		for (int i = 0; i < findingTypeIds.size(); i++) {
			FindingTypeDescription findingTypeDescription = values.get(i);
			result.add(getFindingTypeDescriptionNullSafe(findingTypeIds.get(i),findingTypeDescription, cacheAccess));
		}
		return result;
	}

	/**
	 * Returns the description adjusted by the override cache, or an empty description for the type id if none is
	 * given.
	 */
	public static FindingTypeDescription getFindingTypeDescriptionNullSafe(
			String typeId,
			FindingTypeDescription findingTypeDescription,
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess
	) throws StorageException {
		// Null means no schema entry, so the cache is not consulted and an empty description is
		// returned instead.
		if (findingTypeDescription == null) {
			return new FindingTypeDescription(typeId, "", null);
		} else {
			return cacheAccess.getOrUpdate(cache -> cache.adjustDescription(findingTypeDescription));
		}
	}
}
