package app.protocol.s5;

/**
 * Formats text for the command station display: each line is cut or padded to the display width,
 * and at most the display's number of lines is kept.
 */
final class MessageBundle {

    private final int columns;
    private final int rows;

    MessageBundle(final int columns, final int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    String format(final String... lines) {
        final StringBuilder sb = new StringBuilder(columns * rows);
        for (int row = 0; row < rows && row < lines.length; ++row) {
            final String line = lines[row] != null ? lines[row] : "";
            if (line.length() > columns) {
                sb.append(line, 0, columns);
            } else {
                sb.append(line);
                for (int i = line.length(); i < columns; ++i) {
                    sb.append(' ');
                }
            }
        }
        return sb.toString();
    }
}
