/*
 * Builds one page of running-profiler DTOs together with the total count taken before paging. The
 * client names a sort field, which is mapped to a comparator that the sort-and-pagination options
 * apply.
 */
package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.base.SortAndPaginationOptions;

import jakarta.ws.rs.BadRequestException;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public record RunningProfilersResult(@JsonProperty("resultSize") int resultSize,
                                     @JsonProperty("runningProfilers")
                                     List<RunningProfilerInfoDTO> runningProfilers) {

    @JsonCreator
    public RunningProfilersResult {
    }

    /**
     * resultSize is the size of the full input list, not of the returned page, so 25 profilers
     * give resultSize 25 however many entries the page holds.
     */
    public static RunningProfilersResult from(List<RunningProfilerInfoDTO> runningProfilers,
                                              SortAndPaginationOptions sortAndPaginationOptions) {
        // Passing a lookup function lets the pagination options request a comparator by the field
        // name the client asked for.
        Function<String, Comparator<RunningProfilerInfoDTO>> comparatorProvider = RunningProfilersResult::getComparatorForField;
        return new RunningProfilersResult(runningProfilers.size(),
                sortAndPaginationOptions.sortAndPaginate(runningProfilers, comparatorProvider));
    }

    /**
     * Any name not listed here becomes an HTTP 400 through BadRequestException.
     */
    private static Comparator<RunningProfilerInfoDTO> getComparatorForField(String sortBy) {
        return switch (sortBy) {
            case "hostname" -> Comparator
                    .comparing(profiler -> profiler.processInformation().hostname());
            case "pid" -> Comparator.comparing(profiler -> profiler.processInformation().pid());
            case "configurationId" -> Comparator.comparing(RunningProfilerInfoDTO::configurationId);
            case "startedAtTimestamp" -> Comparator
                    .comparing(profiler -> profiler.processInformation().startedAtTimestamp());
            case "lastHeartbeatTimestamp" -> Comparator.comparing(RunningProfilerInfoDTO::lastHeartbeatTimestamp);
            // Enum values compare by declaration order, so status sorting follows the order of the
            // EProfilerStatus constants.
            case "status" -> Comparator.comparing(RunningProfilerInfoDTO::status);
            case "health" -> Comparator.nullsLast(Comparator.comparing(RunningProfilerInfoDTO::health));
            default -> throw new BadRequestException("Invalid sort-by value " + sortBy);
        };
    }
}
