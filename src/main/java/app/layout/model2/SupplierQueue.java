/*
 * Processes queued event listeners one at a time, giving each the session the supplier returns at
 * that moment; control actions go to the front. I/O failures raised by a listener go to the error
 * handler instead of leaving process.
 */
package app.layout.model2;

import app.loco.command.ControlAction;
import app.queue2.WorkQueue;
import app.station.AccessoryHandler;
import app.station.ErrorHandler;
import app.station.EventListener;

import java.io.EOFException;
import java.io.IOException;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * A work queue that runs events with a session from the supplier.
 */
public final class SupplierQueue extends WorkQueue<EventListener> {

  private static final Logger LOG = Logger.getLogger(SupplierQueue.class.getName());
  private final Supplier<AccessoryHandler> sessionSupplier;
  private final ErrorHandler errorHandler;

  public SupplierQueue(String name,
      Supplier<AccessoryHandler> sessionSupplier, ErrorHandler errorHandler) {
    super("Interface Queue "+name);
    this.sessionSupplier = sessionSupplier;
    this.errorHandler = errorHandler;
  }

  public boolean dispatch(EventListener a) {
    // ControlAction instances are queued with offerFirst; every other listener is appended with
    // offerLast.
    return (a instanceof ControlAction) ? offerFirst(a) : offerLast(a);
  }

  @Override
  protected void process(EventListener t) {
    var s = sessionSupplier.get();
    try {
      t.onEvent(s);
    } catch (EOFException e) {
      errorHandler.onError(e);
    } catch (IOException e) {
      errorHandler.onError(e);
      LOG.severe("Failed: " + t);
    }
  }

}
