package com.melnevo.index.architecture.assessment;

import com.melnevo.index.architecture.scope.ComponentNode;

/** Information about a component dependency that was subsumed by the given dependency */
public record SubsumedDependencyInfo(ComponentNode subsumedSource, ComponentNode subsumedTarget,
									 ComponentNode subsumingSource, ComponentNode subsumingTarget) {
}
