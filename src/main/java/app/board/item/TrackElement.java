/*
 * A marker for block elements that track items take as their source.
 */
package app.board.item;

public interface TrackElement extends BlockElement { }
