@NullMarked
package com.melnevo.service.precommit.filters;

import org.jspecify.annotations.NullMarked;
