@NullMarked
package com.melnevo.core.utils.ssl;

import org.jspecify.annotations.NullMarked;
