/*
 * Serves a GET endpoint that exports the global project activity history index as a downloadable
 * CSV; callers need the global VIEW_USER_STATISTICS permission. The handler loads every entry
 * first, then hands CsvServiceUtils a callback that writes one header row and one row per entry.
 * Each row turns the entry's timestamp into a calendar date and adds a derived contributors
 * column.
 */
package com.melnevo.service.admin;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.ProjectActivityEntry;
import com.melnevo.core.user.ProjectActivityHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.supercsv.io.CsvListWriter;

/**
 * CSV export of project activity history.
 */
@Path("api/admin/project-activity-history.csv")
public class ProjectActivityHistoryCsvService extends ApiBase {

    /**
     * These header constants are written in the same order as the values in each data row, so
     * adding or reordering a column means changing both writeCsv calls together.
     */
    private static final String CSV_HEADER_DATE = "Date";
    private static final String CSV_HEADER_PROJECT = "Project";
    private static final String CSV_HEADER_ACTIVE_USERS = "Active Users";
    private static final String CSV_HEADER_COMMITTERS = "Committers";
    private static final String CSV_HEADER_CONTRIBUTORS = "Contributors";

    @GET
    @RequiresGlobalPermission(EGlobalPermission.VIEW_USER_STATISTICS)
    @Operation(
            summary = "Export project activity history as CSV",
            description = "Returns a CSV file containing project activity data including active users, committers, " +
                    "and contributors per project and date. This data is recorded weekly.",
            tags = "License"
    )
    @Produces("text/csv")
    public Response getProjectActivityCountsCsv() throws StorageException {
        ProjectActivityHistoryIndex index = openGlobalIndex(ProjectActivityHistoryIndex.class);
        // Entries are read here, outside the writer callback, so a StorageException comes from the
        // handler itself and the callback only has to handle IOException.
        List<ProjectActivityEntry> entries = index.getAllEntries();

        return CsvServiceUtils.createCsvResponse(
                "project-activity-history",
                csvListWriter -> writeCsv(entries, (CsvListWriter) csvListWriter)
        );
    }

    private static void writeCsv(List<ProjectActivityEntry> entries, CsvListWriter csvListWriter) throws IOException {
        csvListWriter.writeHeader(CSV_HEADER_DATE, CSV_HEADER_PROJECT, CSV_HEADER_ACTIVE_USERS, CSV_HEADER_COMMITTERS,
                CSV_HEADER_CONTRIBUTORS);

        // An empty entry list yields a CSV with only the header row.
        for (ProjectActivityEntry entry : entries) {
            String date = formatDate(entry.timestamp());
            String project = entry.project().toString();
            int activeUsers = entry.activeUserCount();
            int committers = entry.committerCount();
            // Contributors is the larger of the two counts; for example, 12 active users and 15
            // committers gives 15.
            int contributors = Math.max(activeUsers, committers);

            csvListWriter.write(date, project, activeUsers, committers, contributors);
        }
    }

    private static String formatDate(long timestamp) {
        // The zone chosen by DateTimeUtils.atZone fixes which calendar day a timestamp near
        // midnight falls on, and LocalDate.toString prints it as yyyy-MM-dd.
        return DateTimeUtils.atZone(timestamp).toLocalDate().toString();
    }
}
