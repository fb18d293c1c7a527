@NullMarked
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import org.jspecify.annotations.NullMarked;
