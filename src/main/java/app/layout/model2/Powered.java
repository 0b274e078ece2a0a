package app.layout.model2;

/**
 * Something that can be with or without power.
 */
public interface Powered {

    boolean isPowered();
}
