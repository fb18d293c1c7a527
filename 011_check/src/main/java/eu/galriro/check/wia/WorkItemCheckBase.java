/*
 * Base for checks that run on one work item of a fixed class. The framework-facing execute()
 * fetches that item from the context and throws IllegalStateException when it is absent. It skips
 * closed items unless the closed-items option is set, and otherwise calls the subclass's typed
 * execute(T). The fetched item is cached, and buildLocation reads its internal id, so
 * buildLocation works only after execute() has stored it. getAdditionalOptions appends the
 * closed-items option, whose setOption writes the flag of the check it targets.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.ManualTestCaseDescriber;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.SpecItemDescriber;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.WorkItemDescriberBase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.WorkItemLocationBuilder;
import eu.galriro.check.framework.core.option.CheckOptionBase;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public abstract class WorkItemCheckBase<T extends MelnevoIssue> extends CheckImplementationBase {

	/**
	 * Used to ask the context for the item of exactly this type.
	 */
	private final Class<T> workItemClass;

	/**
	 * Null until execute() runs; buildLocation depends on it.
	 */
	private T workItem;
	/**
	 * False unless the closed-items option sets it, so closed items are skipped by default.
	 */
	private boolean executeOnClosedItems;

	protected WorkItemCheckBase(Class<T> workItemClass) {
		CCSMAssert.isNotNull(workItemClass, () -> "Expected \"workItemClass\" to be not null");
		this.workItemClass = workItemClass;
	}

	public final void execute() throws CheckException {
		this.workItem = getWorkItem();
		// When the flag is true, the short circuit runs the check without consulting isClosed.
		if (executeOnClosedItems || !workItem.isClosed()) {
			this.execute(workItem);
		}
	}

	protected abstract void execute(T item) throws CheckException;

	/**
	 * Expects exactly one TYPE child under the root entity, so zero or several children fail the
	 * assertion. A CheckException is rethrown unchecked, so callers such as buildLocation need not
	 * declare it.
	 */
	protected ShallowEntity getWorkItemEntity() {
		try {
			ShallowEntity rootEntity = this.context.getRootEntity(getCodeViewOption());
			List<ShallowEntity> workItemEntities = rootEntity.getChildrenOfType(EShallowEntityType.TYPE);
			CCSMAssert.isTrue(workItemEntities.size() == 1, () -> String
					.format("Expected root entity %s to contain exactly one work item, but did contain %d", rootEntity,
							workItemEntities.size()));
			return workItemEntities.get(0);
		} catch (CheckException e) {
			throw new IllegalStateException("Unable to obtain root work item entity from context", e);
		}
	}

	@Override
	protected WorkItemLocationBuilder buildLocation() {
		// Combines the context location, the text view, the single work-item entity and the cached
		// item's internal id.
		return new WorkItemLocationBuilder(context.buildLocation(), getCodeViewOption().textView, getWorkItemEntity(),
				this.workItem.getId().getInternalId());
	}

	@SuppressWarnings("unchecked")
	protected WorkItemDescriberBase<T> getDescriber(MelnevoIssue specItem) {
		// ManualTestCase is tested before SpecItem, so an object matching both gets the
		// ManualTestCase describer. The unchecked casts do not verify T.
		if (specItem instanceof ManualTestCase) {
			return (WorkItemDescriberBase<T>) new ManualTestCaseDescriber();
		} else if (specItem instanceof SpecItem) {
			return (WorkItemDescriberBase<T>) new SpecItemDescriber();
		}
		return new WorkItemDescriberBase<>();
	}

	@Override
	public List<ICheckOption<?>> getAdditionalOptions(String readableCheckName) {
		// Copies into a fresh ArrayList so the list from super is never modified and the add works
		// whatever list type super returns.
		List<ICheckOption<?>> additionalOptions = new ArrayList<>(super.getAdditionalOptions(readableCheckName));
		additionalOptions.add(new ExecuteOnClosedItemsCheckOption(readableCheckName));
		return additionalOptions;
	}

	private T getWorkItem() throws CheckException {
		// A missing item is treated as a framework misuse and turned into an unchecked exception.
		return context.getWorkItem(workItemClass).orElseThrow(() -> new IllegalStateException(
				"Work item check was executed without work item of type: " + workItemClass));
	}

	private static class ExecuteOnClosedItemsCheckOption extends CheckOptionBase<Boolean> {

		private static final boolean DEFAULT_VALUE = false;

		private ExecuteOnClosedItemsCheckOption(String checkName) {
			// The option name is derived from the check name, e.g. "X" becomes "X - Execute on
			// closed items".
			super(checkName + " - Execute on closed items",
					"Whether the check should also be executed on closed items.",
					false, Boolean.class, false);
		}

		@Override
		public void setOption(CheckImplementationBase check, Boolean value) {
			// Only work item checks carry the flag; any other check gets an
			// IllegalArgumentException naming the option and the check class.
			if (check instanceof WorkItemCheckBase<?>) {
				WorkItemCheckBase<?> workItemCheck = (WorkItemCheckBase<?>) check;
				// The nested class may write the outer private field directly.
				workItemCheck.executeOnClosedItems = value;
			} else {
				throw new IllegalArgumentException("Cannot set option %s on check instance: %s"
						.formatted(getName(), check.getClass()));
			}
		}
	}
}
