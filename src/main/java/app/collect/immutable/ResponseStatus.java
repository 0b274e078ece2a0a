/*
 * An immutable status made of an integer code and an optional message. NONE, with code -1 and no
 * message, is shared to stand for an absent status.
 */
package app.collect.immutable;

public final class ResponseStatus {

    public static final ResponseStatus NONE = new ResponseStatus(-1, null);
    /**
     * Any negative code maps to NONE, so of(-5).getCode() returns -1.
     */
    public static ResponseStatus of(int code) {
        if (code < 0) {
            return NONE;
        }
        return new ResponseStatus(code, null);
    }

    public static ResponseStatus of(int code, String msg) {
        // A negative code that comes with a message still builds a new instance and keeps the
        // given code.
        if (code < 0 && msg == null) {
            return NONE;
        }
        return new ResponseStatus(code, msg);
    }

    private ResponseStatus(int code, String msg) {
        this.code = code;
        this.message = msg;
    }

    private final String message;

    public String getMessage() {
        return message;
    }

    private final int code;

    public int getCode() {
        return code;
    }

    public boolean isContinue() {
        return code == 100;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || ResponseStatus.class != o.getClass()) {
            return false;
        }
        ResponseStatus other = (ResponseStatus) o;
        return this.code == other.code && (this.message == null ? other.message == null : this.message.equals(other.message));
    }

    @Override
    public int hashCode() {
        // Uses only the code, which stays consistent with equals because equal statuses share a
        // code.
        return code;
    }

    @Override
    public String toString() {
        // A missing message prints as "null".
        return code + " = " + message;
    }
}
