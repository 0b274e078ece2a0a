/*
 * Runs an external command to completion, keeping its standard output as an immutable list of
 * lines and its exit code, while standard error is thrown away. The constructor starts the
 * process, reads the output until end of stream, and then waits for exit. executeCommand first
 * turns a single string into arguments with splitCommandLine, which supports simple quoting.
 * Results are read afterwards through getOutput, getOutputText, findLine, getExitCode and
 * isSuccess.
 */
package app.collect.immutable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class CommandExecution {

    public static CommandExecution execute(ImmutableList<String> cmdAndArgs) throws IOException {
        return new CommandExecution(cmdAndArgs);
    }

    public static CommandExecution executeCommand(String cmdAndArgs) throws IOException {
        List<String> args = splitCommandLine(cmdAndArgs);
        return new CommandExecution(args);
    }

    private final ImmutableList<String> output;
    private final int exitCode;

    private CommandExecution(List<String> args) throws IOException {
        // Discarding stderr means no error pipe is left unread, which could otherwise fill up and
        // stall the child process.
        Process proc = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ImmutableList<String> lines = ImmutableList.empty();
        // Stays -1 if waitFor is interrupted, so isSuccess reports false in that case.
        int exitCode = -1;
        // All output is read before waitFor, so the child never blocks on a full stdout pipe while
        // this thread waits for it to exit.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 128)) {
            lines = readLines(reader);
            exitCode = proc.waitFor();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, including an IOException that propagates, so the final fields
            // get assigned and the process is destroyed.
            output = lines;
            this.exitCode = exitCode;
            proc.destroy();
        }
    }

    /**
     * Reads ahead one line so that zero or one line of output needs no ArrayList. Two or more
     * lines are gathered and then copied into an immutable list.
     */
    private ImmutableList<String> readLines(BufferedReader reader) throws IOException {
        List<String> lines = null;
        String nue;
        if ((nue = reader.readLine()) != null) {
            String nextLine = reader.readLine();
            if (nextLine == null) {
                return ImmutableList.ofSingle(nue);
            }
            lines = new ArrayList<>();
            lines.add(nue);
            lines.add(nextLine);
            while ((nue = reader.readLine()) != null) {
                lines.add(nue);
            }
        } else {
            return ImmutableList.empty();
        }
        return ImmutableList.copyOf(lines);
    }

    /**
     * Splits on single space characters, and runs of spaces produce no empty arguments. A quote
     * switches to literal mode until the same kind of quote appears again, so a "b c" d gives [a,
     * b c, d]. Quotes inside a word join the parts, and an empty pair of quotes adds nothing.
     */
    static final List<String> splitCommandLine(String string) {
        // Simple command line parser
        int len = string.length();
        StringBuilder buff = new StringBuilder(len);
        List<String> result = new ArrayList<>();
        // prev starts as a space, so a quote at the very start is never taken as a doubled quote.
        char prev = ' ';
        char quoteNext = 0;
        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);
            // Inside quotes every character except the matching quote is kept, including spaces
            // and the other kind of quote.
            if (quoteNext != 0) {
                if (c == quoteNext) {
                    quoteNext = 0;
                } else {
                    buff.append(c);
                }
            } else {
                if (c == '"' || c == '\'') {
                    if (c == prev) {
                        buff.append(c); // a quote right after the same closing quote is kept literally
                    }
                    quoteNext = c;
                } else if (c == ' ') {
                    if (buff.length() > 0) {
                        result.add(buff.toString());
                        buff.setLength(0);
                    }
                } else {
                    buff.append(c);
                }
            }
            prev = c;
        }
        // Flushes the last argument, because the string need not end with a space.
        if (buff.length() > 0) {
            result.add(buff.toString());
        }
        return result;
    }

    /**
     * Returns the first output line containing substring, or null when no line does.
     */
    public String findLine(String substring) {
        ImmutableList<String> out = getOutput();
        for (String line : out) {
            if (line.contains(substring)) {
                return line;
            }
        }
        return null;
    }

    public int getExitCode() {
        return exitCode;
    }

    public ImmutableList<String> getOutput() {
        return output;
    }

    /**
     * Joins the lines with '\n' and adds no trailing newline. One line is returned as it is,
     * without building a string.
     */
    public String getOutputText() {
        ImmutableList<String> l = getOutput();
        int len = l.size();
        switch (len) {
            case 0:
                return "";
            case 1:
                return l.getFirst();
            default:
                // The capacity is only an estimate of 16 characters per line, and the builder
                // grows as needed.
                StringBuilder sb = new StringBuilder(len * 16);
                for (String s : l) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(s);
                }
                return sb.toString();
        }
    }

    public boolean isSuccess() {
        // Also false when the wait was interrupted, because exitCode stays -1.
        return exitCode == 0;
    }

    @Override
    public String toString() {
        return getOutputText();
    }
}
