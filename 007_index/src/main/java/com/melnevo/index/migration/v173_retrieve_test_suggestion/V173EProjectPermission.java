package com.melnevo.index.migration.v173_retrieve_test_suggestion;

/** Permissions for a project */
public enum V173EProjectPermission {

  /** Allows viewing the project. */
  VIEW,

  /** Allows editing the project. */
  EDIT,

  /** Allows to delete a project. */
  DELETE,

  /** Allows setting baselines. */
  EDIT_BASELINES,

  /** Allows editing of tasks. */
  EDIT_TASKS,

  /** Allows updating task status. */
  UPDATE_TASK_STATUS,

  /** Allows to exclude red findings. */
  EXCLUDE_RED_FINDINGS,

  /** Allows to exclude yellow findings. */
  EXCLUDE_YELLOW_FINDINGS,

  /** Allows to edit architecture models. */
  EDIT_ARCHITECTURES,

  /** Allows to edit issue queries. */
  EDIT_ISSUE_QUERIES,

  /** Allows to edit spec item queries. */
  EDIT_SPEC_ITEM_QUERIES,

  /** Allows to edit test queries. */
  EDIT_TEST_QUERIES,

  /** Test selection ranking permission */
  TEST_SELECTION_RANKING,

  /** Melnevo external uploads */
  EXTERNAL_UPLOADS,

  /** Triggering commit-level hooks */
  TRIGGER_COMMIT_HOOK,

  /** Backup (import/export) permission */
  BACKUP_DATA,

  /** Role editing permission */
  EDIT_ROLES,

  /** Assigning specific project options to other project roles */
  EDIT_PROJECT_OPTION,

  /** Permission to view all user data */
  VIEW_ALL_USER_DATA,

  /** Permission to resolve tasks */
  UPDATE_TASK_RESOLUTION,

  /** Permission to edit retrospectives */
  EDIT_RETROSPECTIVES,

  /** Retrieve test suggestions */
  RETRIEVE_TEST_SUGGESTIONS;
}
