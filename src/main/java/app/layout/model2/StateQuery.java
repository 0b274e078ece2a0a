/*
 * Three state tests on an object: whether it is closed, open or unknown.
 */
package app.layout.model2;

public interface StateQuery {
    
    public boolean isClosed();
    
    public boolean isOpen();
    
    public boolean isUnknown();
}
