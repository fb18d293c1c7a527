@NullMarked
package com.melnevo.core.runtime.api.rollback;

import org.jspecify.annotations.NullMarked;
