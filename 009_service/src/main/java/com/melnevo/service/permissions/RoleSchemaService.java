package com.melnevo.service.permissions;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.RoleSchema;
import com.melnevo.core.permissions.RoleSchemaData;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class realizes a part of the API that is used for viewing role schemas.
 */
@Path("api/roles")
public class RoleSchemaService extends ApiBase {

    /**
     * This function is used to return the {@link RoleSchemaData}.
     */
    @GET
    @RequiresNoPermission
    @Operation(summary = "Get role schema",
            description = "Returns the RoleSchema holding all existing global and project roles.",
            tags = "Permission")
    public RoleSchemaData getRoleSchema() throws StorageException {
        // Any caller may read the schema; it lists role definitions only, with no assignments.
        RoleSchema roleSchema = openGlobalIndex(PermissionIndex.class).getRoleSchema();
        // Global and project roles come from one schema snapshot, so both lists are consistent
        // with each other.
        return new RoleSchemaData(roleSchema.getGlobalRoles(), roleSchema.getProjectRoles());
    }
}
