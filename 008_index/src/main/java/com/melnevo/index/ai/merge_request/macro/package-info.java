@NullMarked
package com.melnevo.index.ai.merge_request.macro;

import org.jspecify.annotations.NullMarked;
