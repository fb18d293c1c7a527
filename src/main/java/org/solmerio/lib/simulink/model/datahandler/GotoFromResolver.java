package org.solmerio.lib.simulink.model.datahandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves which Goto and From blocks are connected through their tags. A From block reads a Goto block with the
 * same {@code GotoTag} if the Goto's tag visibility allows it: local tags only within the same system, scoped tags
 * below a system holding a Goto Tag Visibility block for the tag, global tags everywhere.
 */
public class GotoFromResolver {

	/** The visibility of a Goto tag. */
	public enum ETagVisibility {

		/** Visible in the Goto block's system only. */
		LOCAL,

		/** Visible below the system holding the matching Goto Tag Visibility block. */
		SCOPED,

		/** Visible in the whole model. */
		GLOBAL
	}

	/** All Goto blocks below the root. */
	private final List<SimulinkBlock> gotoBlocks = new ArrayList<>();

	/** All From blocks below the root. */
	private final List<SimulinkBlock> fromBlocks = new ArrayList<>();

	/** All Goto Tag Visibility blocks below the root. */
	private final List<SimulinkBlock> visibilityBlocks = new ArrayList<>();

	/** Constructor collecting the blocks below the given root (usually the model). */
	public GotoFromResolver(SimulinkBlock root) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(root, true, true)) {
			if (block.isOfType("Goto")) {
				gotoBlocks.add(block);
			} else if (block.isOfType("From")) {
				fromBlocks.add(block);
			} else if (block.isOfType("GotoTagVisibility")) {
				visibilityBlocks.add(block);
			}
		}
	}

	/** Returns the tag visibility of a Goto block ({@code TagVisibility} parameter, local by default). */
	public static ETagVisibility extractTagVisibility(SimulinkBlock block) {
		String visibility = block.getParameter("TagVisibility");
		if (visibility == null) {
			return ETagVisibility.LOCAL;
		}
		return switch (visibility.toLowerCase()) {
			case "scoped" -> ETagVisibility.SCOPED;
			case "global" -> ETagVisibility.GLOBAL;
			default -> ETagVisibility.LOCAL;
		};
	}

	/** Returns the From blocks reading the given Goto block. */
	public List<SimulinkBlock> getConnectedFromBlocks(SimulinkBlock gotoBlock) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock fromBlock : fromBlocks) {
			if (isConnected(gotoBlock, fromBlock)) {
				result.add(fromBlock);
			}
		}
		return result;
	}

	/** Returns the Goto blocks the given From block reads (normally one). */
	public List<SimulinkBlock> getConnectedGotoBlocks(SimulinkBlock fromBlock) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock gotoBlock : gotoBlocks) {
			if (isConnected(gotoBlock, fromBlock)) {
				result.add(gotoBlock);
			}
		}
		return result;
	}

	/** Returns whether the From block reads the Goto block. */
	private boolean isConnected(SimulinkBlock gotoBlock, SimulinkBlock fromBlock) {
		String tag = gotoBlock.getParameter("GotoTag");
		if (tag == null || !tag.equals(fromBlock.getParameter("GotoTag"))) {
			return false;
		}
		return switch (extractTagVisibility(gotoBlock)) {
			case LOCAL -> Objects.equals(gotoBlock.getParent(), fromBlock.getParent());
			case GLOBAL -> true;
			case SCOPED -> {
				SimulinkBlock scope = findScope(gotoBlock, tag);
				yield scope != null && isAncestorOrSelf(scope, fromBlock.getParent());
			}
		};
	}

	/** Returns the closest system above the Goto block that holds a Goto Tag Visibility block for the tag. */
	private @Nullable SimulinkBlock findScope(SimulinkBlock gotoBlock, String tag) {
		for (SimulinkBlock system = gotoBlock.getParent(); system != null; system = system.getParent()) {
			for (SimulinkBlock visibilityBlock : visibilityBlocks) {
				if (visibilityBlock.getParent() == system && tag.equals(visibilityBlock.getParameter("GotoTag"))) {
					return system;
				}
			}
		}
		return null;
	}

	/** Returns whether {@code ancestor} is the block itself or one of its ancestors. */
	private static boolean isAncestorOrSelf(SimulinkBlock ancestor, @Nullable SimulinkBlock block) {
		for (SimulinkBlock current = block; current != null; current = current.getParent()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}
}
