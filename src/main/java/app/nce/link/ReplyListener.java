/*
 * Receives a reply that NceTransport read for an opcode other than the one it was waiting for.
 */
package app.nce.link;

public interface ReplyListener {
  void onReply(NceCommand command, NceReply message);
}
