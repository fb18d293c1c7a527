/*
 * Counts how often one array element gets initialized, and remembers whether any of those
 * initializations used a designator.
 */
package eu.galriro.check.cpp.misra.arrays;

class ArrayElement {

    private int initializationCounter;
    private boolean designated;

    ArrayElement() {
        this.initializationCounter = 0;
        this.designated = false;
    }

    public void increaseInitializationCounter(boolean designated) {
        this.initializationCounter++;
        // The flag stays true once set, so a later non-designated initialization cannot clear it.
        this.designated = this.designated || designated;
    }

    public boolean isMultiplyInitialized() {
        return initializationCounter > 1;
    }

    public boolean isDesignated() {
        return designated;
    }
}
