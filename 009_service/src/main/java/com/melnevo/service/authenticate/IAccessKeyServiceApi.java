/*
 * Declares the JAX-RS operations for one user's access keys: generating a new random key, revoking
 * a set of keys, and listing the metadata of every key. None of the methods has its own path, so
 * all three share one resource path and are told apart only by HTTP method. Each one reads the
 * user name from the "user" path parameter, is guarded by the EDIT basic permission, and lets
 * storage failures surface as StorageException.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyDTO;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.service.framework.authorization.RequiresUserPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

public interface IAccessKeyServiceApi {

	/** Creates a new random access key and returns it */
	@POST
	@Operation(summary = "Generate Access Key", description = "Generates a new access key.", tags = "Users")
	@RequiresUserPermission(EBasicPermission.EDIT)
	String createNewRandomAccessKey(@PathParam("user") String user) throws StorageException;

	/** Removes the given access keys of the user. */
	@DELETE
	@Operation(summary = "Revoke Access Keys", description = "Revokes the given access key of the user.", tags = "Users")
	@RequiresUserPermission(EBasicPermission.EDIT)
	void removeAccessKeys(@PathParam("user") String user, @QueryParam("keys") Set<String> accessKeys)
			throws StorageException;

	/** Returns the metadata of all access keys of the user. */
	@GET
	@Operation(summary = "List Access Keys Metadata", description = "List the metadata of all access keys of the user", tags = "Users")
	@RequiresUserPermission(EBasicPermission.EDIT)
	List<AccessKeyDTO> getAccessKeysMetadata(@PathParam("user") String user) throws StorageException;

}
