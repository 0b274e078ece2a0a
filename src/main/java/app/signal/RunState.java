/*
 * Two-valued run state: started or stopped.
 */
package app.signal;

public enum RunState { STARTED, STOPPED }
