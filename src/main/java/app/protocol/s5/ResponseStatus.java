package app.protocol.s5;

/**
 * The status byte of an MX1 answer: 0 is success, any other value is an error code.
 */
final class ResponseStatus {

    private static final ResponseStatus OK = new ResponseStatus(0);

    private final int code;

    private ResponseStatus(final int code) {
        this.code = code;
    }

    static ResponseStatus of(final int code) {
        return code == 0 ? OK : new ResponseStatus(code);
    }

    boolean isOk() {
        return code == 0;
    }

    boolean hasError() {
        return code != 0;
    }

    String getMessage() {
        return "status " + code;
    }
}
