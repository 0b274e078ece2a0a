package calnevan.protocol;

import app.core.control.station.PacketReader;

/**
 * Special marker to distinguish between message streams with various message types
 */
public interface MessageReader extends PacketReader<CalnevanMessage> {
}
