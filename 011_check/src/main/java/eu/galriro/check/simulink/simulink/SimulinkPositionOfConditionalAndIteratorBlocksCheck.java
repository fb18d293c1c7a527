/*
 * Reports control blocks (enable, trigger and action ports) and iterator blocks that are not
 * placed beyond every other block of their subsystem on the required side. execute first parses
 * the configured iterator side into BlockPosition. Then, for each SubSystem block, it runs
 * checkPositionOfBlocks twice: once for control blocks against TOP and once for iterator blocks
 * against the configured side. checkPositionOfBlocks takes the extreme edge of all other
 * sub-blocks on that side as a limit and flags each visible, uncommented block whose facing edge
 * passes it.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Rectangle;
import java.awt.geom.RectangularShape;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * <p>
 * Checks the position of control and iterator blocks within subsystems. Control blocks need to be on the top of the subsystem. Iterator blocks need to be at the
 * configured position (Top, Left, Right or Bottom); an invalid value causes a {@link CheckException}.
 * </p>
 */
@Check(id = "cqse.jmaab.db_0146", languages = { ELanguage.SIMULINK })
public class SimulinkPositionOfConditionalAndIteratorBlocksCheck extends CheckImplementationBase {

    private static final Set<String> CONTROL_BLOCK_TYPES = Set.of("EnablePort", "TriggerPort", "ActionPort");
    private static final Set<String> ITERATOR_BOCK_TYPES = Set.of("WhileIterator", "ForIterator", "ForEach");

    /**
     * Allowed values are: Top, Left, Right, Bottom
     */
    @CheckOption(name = "Iterator Block Position", description = "Position, where all iterator blocks shall be placed. Possible Values are: Top, Left, Right, Bottom")
    private String iteratorBlockPosition = "Top";
    
    @Override
    public void execute() throws CheckException {
        BlockPosition expectedIteratorBlockPosition;
        try {
            // Matching ignores case: 'left' and 'Left' both give LEFT, while a value such as
            // 'Middle' fails valueOf and is turned into a CheckException before any model is
            // loaded.
            expectedIteratorBlockPosition = BlockPosition.valueOf(iteratorBlockPosition.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new CheckException("Illegal value for CheckOption Iterator Block Position.", exception);
        }

        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem"), true, false)) {
            Set<SimulinkBlock> controlSubBlocks = getControlSubBlocks(block);
            checkPositionOfBlocks(block, controlSubBlocks, BlockPosition.TOP);

            Set<SimulinkBlock> iteratorSubBlocks = getIteratorSubBlocks(block);
            checkPositionOfBlocks(block, iteratorSubBlocks, expectedIteratorBlockPosition);
        }
    }

    private void checkPositionOfBlocks(SimulinkBlock parentSubsystem, Set<SimulinkBlock> blocksToCheck, BlockPosition expectedPosition) {
        if (blocksToCheck.isEmpty()) {
            return;
        }

        // The limit comes from every other sub-block, so for the iterator pass control blocks
        // count as obstacles and vice versa. Commented or hidden blocks still take part here even
        // though they are never reported themselves.
        Set<SimulinkBlock> comparisonBlocks = parentSubsystem.getSubBlocks().stream().filter(block -> !blocksToCheck.contains(block)).collect(Collectors.toSet());

        double limit = getMostDistantCoordinate(comparisonBlocks, expectedPosition);

        for (SimulinkBlock block : blocksToCheck) {
            // Skip commented and not user visible blocks
            if (SimulinkUtils.isCommentedBlock(block) || !SimulinkUtils.isUserVisible(block)) {
                continue;
            }
            Rectangle rectangle = block.obtainBlockLayoutData().getPosition();

            // Example for TOP: if the other blocks' top edges lie at y 50 and 80, the limit is 50;
            // a control block spanning y 10 to 40 passes, while one spanning 30 to 60 is reported
            // because 60 > 50.
            if (isInWrongPosition(rectangle, expectedPosition, limit)) {
                String findingMessage = createFindingMessage(block, expectedPosition);
                String recommendedActionMessage = createRecommendedActionMessage(block, expectedPosition);
                buildFinding(findingMessage, buildLocation().forSimulinkBlock(block))
                .addFindingProperties(FindingPropertyList.singleton("Recommended Action", recommendedActionMessage))
                .createAndStore();
            }
        }
    }

    private static Set<SimulinkBlock> getControlSubBlocks(SimulinkBlock block) {
        return block.getSubBlocks().stream().filter(SimulinkPositionOfConditionalAndIteratorBlocksCheck::isControlBlock).collect(Collectors.toSet());
    }

    private static boolean isControlBlock(SimulinkBlock block) {
        return CONTROL_BLOCK_TYPES.contains(block.getType());
    }

    private static Set<SimulinkBlock> getIteratorSubBlocks(SimulinkBlock block) {
        return block.getSubBlocks().stream().filter(SimulinkPositionOfConditionalAndIteratorBlocksCheck::isIteratorBlock).collect(Collectors.toSet());
    }

    private static boolean isIteratorBlock(SimulinkBlock block) {
        return ITERATOR_BOCK_TYPES.contains(block.getType());
    }

    // The block's edge facing the other blocks is compared with the limit: for TOP and LEFT it
    // must not be greater, for RIGHT and BOTTOM it must not be smaller, so an edge lying exactly
    // on the limit passes.
    private static boolean isInWrongPosition(Rectangle rectangle, BlockPosition expectedPosition, double limit) {
        double closestCoordinate = getClosestCoordinate(rectangle, expectedPosition);
        if (expectedPosition == BlockPosition.TOP || expectedPosition == BlockPosition.LEFT) {
            return closestCoordinate > limit;
        } else {
            return closestCoordinate < limit;
        }
    }

    private static String getIteratorOrControlBlockTypeAsString(SimulinkBlock block) {
        // Only control types are named explicitly; any other block is called Iterator, which holds
        // because callers pass blocks from one of the two filtered sets.
        if (isControlBlock(block)) {
            return "Control";
        }
        return "Iterator";
    }

    private static String createRecommendedActionMessage(SimulinkBlock block, BlockPosition expectedPosition) {
        return "Reposition the " + getIteratorOrControlBlockTypeAsString(block) + " block such that it is " + expectedPosition.getDescription() + " of the subsystem";
    }

    private static String createFindingMessage(SimulinkBlock block, BlockPosition expectedPosition) {
        return getIteratorOrControlBlockTypeAsString(block) + " block must be positioned " + expectedPosition.getDescription() + " of the subsystem";

    }

    // Picks the other blocks' edge nearest the required side: smallest left x for LEFT, largest
    // right x for RIGHT, largest bottom y for BOTTOM and smallest top y for TOP, treating smaller
    // y as higher.
    private static double getMostDistantCoordinate(Set<SimulinkBlock> blocks, BlockPosition position) {
        Stream<Rectangle> rectangleStream = blocks.stream().map(block -> block.obtainBlockLayoutData().getPosition());

        switch (position) {
        case LEFT:
            return rectangleStream.mapToDouble(RectangularShape::getMinX).min().orElse(Double.MAX_VALUE);
        case RIGHT:
            return rectangleStream.mapToDouble(RectangularShape::getMaxX).max().orElse(Double.MIN_VALUE);
        case BOTTOM:
            return rectangleStream.mapToDouble(RectangularShape::getMaxY).max().orElse(Double.MAX_VALUE);
        default:
            // Default is TOP
            return rectangleStream.mapToDouble(RectangularShape::getMinY).min().orElse(Double.MIN_VALUE);
        }
    }

    // Returns the checked block's edge that faces the rest of the subsystem, the edge opposite to
    // the one getMostDistantCoordinate takes from the other blocks; for TOP this is the bottom
    // edge.
    private static double getClosestCoordinate(Rectangle rectangle, BlockPosition position) {
        switch (position) {
        case LEFT:
            return rectangle.getMaxX();
        case RIGHT:
            return rectangle.getMinX();
        case BOTTOM:
            return rectangle.getMinY();
        default:
            // Default TOP:
            return rectangle.getMaxY();
        }
    }

    /**
     * An enum representing the different Block positions of iterator and control blocks.
     */
    private enum BlockPosition {

        /**
         * The descriptions complete the messages, giving for example 'Control block must be
         * positioned on the top of the subsystem'.
         */
        TOP("on the top"), LEFT("at the left side"), RIGHT("at the right side"), BOTTOM("on the bottom");

        private final String description;

        private BlockPosition(String description) {
            this.description = description;
        }

        private String getDescription() {
            return description;
        }
    }
}
