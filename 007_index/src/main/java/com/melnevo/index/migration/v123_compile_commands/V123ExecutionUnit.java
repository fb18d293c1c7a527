/*
 * Serializable holder for an execution unit's uniform path, result, hash, duration, test names and
 * external link. It declares no constructor or accessors, and the test-name list starts empty.
 */
package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @category entity
 */
public class V123ExecutionUnit implements Serializable {

    private static final long serialVersionUID = 1;

    private String uniformPath;

    private final V123ETestExecutionResult result = null;

    private final String hash = null;

    private final Double durationSeconds = null;

    private final List<String> tests = new ArrayList<>();

    private final String externalLink = null;


}
