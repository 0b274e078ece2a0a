/*
 * Marker type for block elements that act as item handles; it adds no members of its own.
 */
package app.board.item;

public interface ItemHandle extends BlockElement {}
