package eu.galriro.check.clike;

/**
 * Base class for checks reporting catch clauses of exception classes that should not be caught,
 * because they indicate bugs or critical failures. Subclasses decide by the caught class name.
 */
public abstract class CatchUnwantedExceptionCheckBase extends CatchExceptionCheckBase {
	// The findings use the default message "Catch of `Name`" of the base class.
}
