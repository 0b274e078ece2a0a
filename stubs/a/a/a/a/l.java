/*
 * Stand-in for the obfuscated support-library classes FragmentManager and FragmentTransaction.
 * They hand on to the platform android.app.FragmentManager and FragmentTransaction.
 */
package a.a.a.a;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class l {
    final FragmentManager manager;

    l(final FragmentManager manager) {
        this.manager = manager;
    }

    /** Begins a transaction (beginTransaction). */
    public Transaction a() {
        return new Transaction(manager.beginTransaction());
    }

    /** The fragment shown in the container with the given id, or null (findFragmentById). */
    public g c(final int id) {
        return (g) manager.findFragmentById(id);
    }

    /** A fragment transaction. */
    public static final class Transaction {
        private final FragmentTransaction transaction;

        Transaction(final FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** Adds a fragment to the container with the given id (add). */
        public Transaction b(final int containerId, final g fragment) {
            transaction.add(containerId, fragment);
            return this;
        }

        /** Adds a fragment without a view under a tag (add). */
        public Transaction c(final g fragment, final String tag) {
            transaction.add(fragment, tag);
            return this;
        }

        /** Commits the transaction (commit). */
        public int d() {
            return transaction.commit();
        }

        /** Removes a fragment (remove). */
        public Transaction f(final g fragment) {
            transaction.remove(fragment);
            return this;
        }
    }
}
