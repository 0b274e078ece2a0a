package app.layout.model2;

/**
 * An object of the layout: its name, description and comment.
 */
public interface LayoutObject extends NamedElement {

    void setComment(String comment);
}
