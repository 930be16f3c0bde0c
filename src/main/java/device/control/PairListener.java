/*
 * Callback for selecting or deselecting an item at a parent and child position.
 */
package device.control;

public interface PairListener {
    void onSelected(final int parentPos, final int childPos);
    void onDeselected(final int parentPos, final int childPos);
}
