/*
 * Drives a request/response link in which each timer tick sends one message and passes the reply,
 * possibly null, to enqueue. That message is either a request handed over by queueRequest or an
 * empty one. Requests pass through a SynchronousQueue, so queueRequest blocks its caller until a
 * tick takes the array, and no tick takes one while the last reply reported hold. flushInput
 * starts the timer.
 */
package accessory.pm32;

import app.concurrent.ThreadPriority;
import app.packet.PacketListener;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.EventQueueDevice;
import app.station.TaskScheduler;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DinamoDriver extends EventQueueDevice<Om32Message3>
{
   private final static Logger LOG = Logger.getLogger(DinamoDriver.class.getName());
   private final static int[] EMPTY_MESSAGE = new int[0];
   private final TaskScheduler timer;
   private final int timerPeriod;
   private final Om32Reader reader;
   private final BlockingQueue<int[]> pendingRequests;
   private boolean paused;
   private boolean hold;
   private boolean fault;
   /**
    * Toggle bit, flipped after each request.
    */
   private boolean toggle;

   public DinamoDriver(DuplexStream stream, ErrorHandler errorHandler,
      PacketListener<Om32Message3> messageListener, int interval)
   {
      super("Dinamo", stream, errorHandler, messageListener);
      reader = new Om32Reader(stream.getInput());
      pendingRequests = new SynchronousQueue<>();
      timer = new TaskScheduler("Transmission timer", ThreadPriority.HIGH);
      // Never above 100, whatever interval is passed.
      timerPeriod = Math.min(interval, 100);
   }

   private synchronized void setPaused(boolean paused)
   {
      this.paused = paused;
   }

   private synchronized Om32Message3 sendRequest(int[] args) throws IOException
   {
      boolean t = toggle;
      // The paused flag goes into the argument that sets header bit 0x20, which create applies
      // only to messages with fewer than eight parameters.
      Om32Message3 request = Om32Message3.create(t, paused, false, args);
      writeMessage(request);
      if(LOG.isLoggable(Level.FINEST) && request.getSize2() > 0)
         LOG.finest("Request: " + request);
      long currentTime = System.currentTimeMillis();
      // 200ms response timeout
      @SuppressWarnings("unchecked") Om32Message3 response = readWithTimeout(currentTime + 200);
      // Resends every 200 ms until a reply arrives, the device closes, or more than one second has
      // passed since the first send; the result can still be null.
      while(response == null && !isClosed())
      {
         long now = System.currentTimeMillis();
         if(now > currentTime + 1000)
            break;
         writeMessage(request);
         if(LOG.isLoggable(Level.FINEST) && request.getSize2() > 0)
            LOG.finest("Repeat request: " + request);
         response = readWithTimeout(now + 200);
      }
      // Flipped whether or not a reply came, so the next request carries the other toggle value.
      toggle = !t;
      // Hold and fault are taken only from replies whose header has bit 0x08 set, since only that
      // header form carries them.
      if(response != null && !response.isShortForm())
      {
         boolean oldValue = hold;
         hold = response.isHold();
         if(oldValue != hold)
         {
            if(LOG.isLoggable(Level.CONFIG))
               LOG.config("Hold=" + hold);
         }
         oldValue = fault;
         fault = response.isFault();
         if(oldValue != fault)
         {
            if(LOG.isLoggable(Level.CONFIG))
               LOG.config("Fault=" + fault);
         }
      }
      return response;
   }

   private void transmitAll()
   {
      if(isClosed())
         return;
      // While hold is set nothing is taken, so a queueRequest caller keeps waiting. poll does not
      // block and returns null when no caller is waiting.
      int[] poll = isHold() ? null : pendingRequests.poll();
      poll = poll != null ? poll : EMPTY_MESSAGE;
      try
      {
         enqueue(sendRequest(poll));
      }
      catch(IOException e)
      {
         LOG.warning("Could not write null message: " + e);
         onError(e);
      }
   }

   public synchronized void pause()
   {
      setPaused(true);
   }

   @Override
   public void close()
   {
      timer.shutdown(timerPeriod);
      super.close();
   }

   @Override
   public void flushInput() throws IOException
   {
      super.flushInput();
      // Starts the transmission timer after the inherited flush.
      timer.scheduleWithDelay(timerPeriod, this::transmitAll);
   }

   @Override
   protected boolean hasData(Om32Message3 message)
   {
      return message != null && message.getSize2() > 0;
   }

   public void resume()
   {
      setPaused(false);
      // Blocks until a timer tick takes the request.
      queueRequest(1, 0);
   }

   public synchronized boolean isHold()
   {
      return hold;
   }

   public void queueRequest(int... args)
   {
      try
      {
         pendingRequests.put(args);
      }
      catch(InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }

   @Override
   protected Om32Message3 readMessage() throws IOException
   {
      return reader.read();
   }
}
