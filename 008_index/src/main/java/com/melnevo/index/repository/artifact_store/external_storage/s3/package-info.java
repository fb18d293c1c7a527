@NullMarked
package com.melnevo.index.repository.artifact_store.external_storage.s3;

import org.jspecify.annotations.NullMarked;
