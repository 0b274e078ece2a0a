/*
 * Input changes typed on a device stand-in's standard input, shared by the stand-ins' main(): one
 * line a change, numbers separated by spaces (decimal, or hex as 0x..): the input as that stand-in
 * counts it (e.g. contact, or module and contact), then its new value (0 off, 1 on, or the bits
 * of a module or channel). A line that can't be taken is reported and skipped. When the input
 * ends, the stand-in serves on until it is killed.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class StandardInput {

    /** Takes the numbers of one line. */
    public interface Change {
        void set(int[] numbers) throws IOException;
    }

    /** Serves until stopped (a stand-in's serving loop). */
    public interface Serving {
        void serve() throws IOException;
    }

    private StandardInput() {
    }

    /** Runs the serving loop on its own thread, which is not a daemon. */
    public static void serve(Serving serving) {
        new Thread(() -> {
            try {
                serving.serve();
            } catch (IOException e) {
                System.err.println("Stopped serving: " + e.getMessage());
            }
        }).start();
    }

    /** Takes the changes typed on standard input until it ends, then waits until killed. */
    public static void read(Change change) throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.isBlank()) {
                try {
                    change.set(Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::decode).toArray());
                } catch (IOException | RuntimeException e) {
                    System.err.println("Not taken: " + line + " (" + e + ")");
                }
            }
        }
        Thread.currentThread().join(); // serves on its other threads until killed
    }
}
