@NullMarked
package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import org.jspecify.annotations.NullMarked;
