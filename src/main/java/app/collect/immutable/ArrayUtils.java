/*
 * Static helpers for plain Object arrays, mostly over a window given as an offset plus a length:
 * copying, equality and identity search, in-place shuffling and duplicate removal, typed copies
 * and formatting. Search results are positions relative to the offset, and removeDuplicates relies
 * on lastIndexOf.
 */
package app.collect.immutable;

import java.lang.reflect.Array;
import java.util.concurrent.ThreadLocalRandom;

public final class ArrayUtils {
    public static final Object[] EMPTY_ARRAY = {};

    public static Object[] copyOfRange(Object[] array, int offset, int len) {
        // A zero length returns the shared empty array instead of allocating a new one.
        if (len == 0) {
            return EMPTY_ARRAY;
        }
        Object[] newarr = new Object[len];
        System.arraycopy(array, offset, newarr, 0, len);
        return newarr;
    }

    /**
     * Returns the position relative to offset, or -1 if nothing matches; with offset 3, a match at
     * array[5] gives 2. A null obj matches only null slots; otherwise obj.equals decides.
     */
    public static final int indexOf(Object[] array, int offset, int limit, Object obj) {
        int i;
        if (obj == null) {
            for (i = 0; i < limit; ++i) {
                if (array[offset + i] == null) {
                    return i;
                }
            }
        } else {
            for (i = 0; i < limit; ++i) {
                if (obj.equals(array[offset + i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Compares references, so an equal but distinct object is not found.
     */
    public static final int identityIndexOf(Object[] array, int offset, int limit, Object obj) {
        int i;
        if (obj == null) {
            for (i = 0; i < limit; ++i) {
                if (array[offset + i] == null) {
                    return i;
                }
            }
        } else {
            for (i = 0; i < limit; ++i) {
                if (obj == array[offset + i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Scans the window backwards and gives the relative position of the last match.
     */
    public static final int lastIndexOf(Object[] array, int offset, int limit, Object obj) {
        int i;
        if (obj == null) {
            for (i = limit - 1; i >= 0; --i) {
                if (array[offset + i] == null) {
                    return i;
                }
            }
        } else {
            for (i = limit - 1; i >= 0; --i) {
                if (obj.equals(array[offset + i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void shuffle(Object[] array) {
        shuffleRange(array, 0, array.length);
    }

    public static void shuffleRange(Object[] array, int offset, int len) {
        if (len < 2) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Fisher–Yates shuffle: each slot i, from the end down to 1, swaps with a random slot in
        // 0..i, so every order of the window is equally likely.
        for (int i = len - 1; i > 0; i--) {
            int idx = random.nextInt(i + 1);
            if (idx != i) {
                int current = offset + i;
                int other = offset + idx;
                Object tmp = array[other];
                array[other] = array[current];
                array[current] = tmp;
            }
        }
    }

    /**
     * Keeps the first occurrence of each value in its original order by moving kept values to the
     * front, then nulls the tail and returns the kept count: [a,b,a,c] becomes [a,b,c,null] with
     * result 3.
     */
    public static int removeDuplicates(Object[] array) {
        int endIndex = array.length;
        if (endIndex == 0) {
            return 0;
        }
        int last = 1;
        for (int i = 1; i < endIndex; i++) {
            Object obj = array[i];
            if (lastIndexOf(array, 0, last, obj) < 0) {
                if (i != last) {
                    array[last] = obj;
                }
                last++;
            }
        }
        for (int rest = last; rest < endIndex; rest++) {
            array[rest] = null;
        }
        return last;
    }

    static final <T> T[] singletonArray(T[] array, Object val) {
        // An empty array is replaced by a one-slot array of the same component type; a longer
        // array is reused, and only slot 0 is written.
        if (array.length < 1) {
            array =
                    (T[]) Array.newInstance(array.getClass().getComponentType(), 1);
        }
        array[0] = (T)val;
        return array;
    }

    static final <T> T[] copyInto(T[] array, Object[] oldArray, int offset, int len) {
        // Allocates only when the given array is too short; any slots after len keep their old
        // contents.
        if (array.length < len) {
            array =
                    (T[]) Array.newInstance(array.getClass().getComponentType(), len);
        }
        System.arraycopy(oldArray, offset, array, 0, len);
        return array;
    }

    public static String arrayToString(Object[] array, int offset, int len) {
        if (len == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(array[offset]);
        for (int i = 1; i < len; ++i) {
            sb.append(',');
            sb.append(array[offset + i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
