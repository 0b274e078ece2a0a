package calnevan.protocol;

/**
 * Special marker to distinguish between message streams with various message types
 */
public interface MessageReader extends app.station.MessageReader<CalnevanMessage> {
}
