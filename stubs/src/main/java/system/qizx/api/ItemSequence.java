// Stand-in for system.qizx.api.ItemSequence, a class of a library no registry serves; called members only.
// A sequence of items read with a cursor: moveToNextItem, then read the current item.
package system.qizx.api;

public interface ItemSequence {

	/** Moves to the next item; false when there is none (the first call moves to the first item). */
	boolean moveToNextItem() throws EvaluationException;

	/** The current item, or null before the first move or after the end. */
	Item getCurrentItem();

	/** The current item as a node; null when it is an atomic value. */
	Node getNode() throws EvaluationException;

	/** Places the cursor so that the next moveToNextItem reads the item at index (0 for the first). */
	void moveTo(long index) throws EvaluationException;

	/** The number of items. */
	long countItems() throws EvaluationException;

	/** The string value of the current item (of the first item before the first move; "" when there is none). */
	String getString() throws EvaluationException;
}
