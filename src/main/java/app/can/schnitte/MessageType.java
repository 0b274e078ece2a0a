package app.can.schnitte;

public enum MessageType {

  /** Terminal-Meldung. */
  TERMINAL('t'),

  /** Konfigurationsabfrage / Konfigurationsdaten übertragen */
  CONFIG('s'),

  /** Versions-Abfrage / Versionsdaten übertragen */
  VERSION('v'),

  /** Meldung über die Anzahl der an Status abgefragten Module */
  MODULES('m'),

  /** Meldung zur Änderung eines Wertes eines oder mehrerer Eingänge */
  INPUT('i'),

  /** Meldung, daß der Text gelöscht werden soll */
  CLEAR_TEXT('k'),

  /** Meldung, daß die Module programmiert werden sollen. */
  PROGRAM('p'),

  /** Beendet die aktuelle Sitzung. */
  END('e'),

  /** Durchführung des Reset */
  RESET('r'),

  /**
   * Meldung, daß das Programm eine Registrierung durchführen will, um
   * Rückmelder zu erhalten.
   */
  REGISTER('w'),

  UNKNOWN(' ');

  /**
   * Matching ignores case: 'S' and 's' both give CONFIG. The int is cut to a char first, and any
   * code not listed gives UNKNOWN.
   */
  public static final MessageType fromCode(int v) {
    char c = (char) v;
    c = Character.toLowerCase(c);
    for (MessageType type : values()) {
      if (type.getCode() == c) {
        return type;
      }
    }
    return UNKNOWN;
  }

  private final char code;

  private MessageType(char code) {
    this.code = code;
  }

  public char getCode() {
    return code;
  }

  /**
   * For UNKNOWN and END, ProtocolSession writes the request but never waits for a reply.
   */
  public boolean isValid() {
    return this != UNKNOWN && this != END;
  }

  public boolean matches(Message m) {
    // A REGISTER request is answered by the text "OK", not by a message carrying the REGISTER
    // code.
    if (this == REGISTER)
      return m.getText().equals("OK");
    return this == m.getType();
  }

}
