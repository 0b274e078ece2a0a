/*
 * Lets a listener registration be started with open and stopped with close.
 */
package c.a.n.e.table;

public interface Attachment {

    void close();

    void open();
}
