/*
 * Holds a fixed set of email addresses added in the constructor and answers membership queries
 * against it. getInstance returns one shared instance created when the class loads. Matching uses
 * exact String equality, so case and surrounding whitespace must match.
 */
package app.license;

import app.collect.immutable.Sets;

import java.util.Set;

public final class EmailWhitelist {
    private static final EmailWhitelist INSTANCE = new EmailWhitelist();

    private final Set<String> emails;

    public EmailWhitelist() {
        emails = Sets.newHashSet();

        addEmail("customer1@mail.example");
        addEmail("customer2@mail.example");
        addEmail("customer3@mail.example");
        addEmail("customer4@mail.example");
        addEmail("customer5@mail.example");
        addEmail("customer6@mail.example");
        addEmail("customer7@mail.example");
    }

    private void addEmail(String email) {
        emails.add(email);
    }

    public static EmailWhitelist getInstance() {
        return INSTANCE;
    }

    /**
     * The set is filled only in the constructor, so each lookup sees the same contents.
     */
    public synchronized boolean isWhitelisted(String email) {
        return emails.contains(email);
    }
}
