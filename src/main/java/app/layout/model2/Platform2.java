/*
 * Immutable platform entry. It holds a name, a description, primary and secondary flags, a number,
 * a side and a note. For sided entries the name ends in a side suffix, which getBaseName strips
 * and getOppositeName swaps for the opposite side. The with-methods return the same instance when
 * nothing changes and otherwise copy every field except the ones replaced.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public final class Platform2 {
    /**
     * Has an empty name and side NONE, so getBaseName and getOppositeName return that empty name
     * unchanged.
     */
    public static final Platform2 NONE = new Platform2("", Messages.translate("function.other"), false, false, 0, SideSelection.NONE, "");
    private final String name;
    private final String description;
    private final boolean primary;
    private final boolean secondary;
    private final int number;
    /**
     * Decides how many trailing characters the name methods treat as the side suffix.
     */
    private final SideSelection side;
    private final String note;

    /**
     * Package-private; outside the package, instances come only from NONE and the with-methods.
     */
    Platform2(String name, String description, boolean primary, boolean secondary, int number, SideSelection side, String note) {
        this.name = name;
        this.description = description;
        this.primary = primary;
        this.secondary = secondary;
        this.number = number;
        this.side = side;
        this.note = note;
    }

    public String getDescription() {
        return this.description;
    }

    public int getNumber() {
        return this.number;
    }

    public String getName() {
        return this.name;
    }

    public String getNote() {
        return this.note;
    }

    /**
     * FRONT and RIGHT strip 6 characters (".front", ".right"); REAR and LEFT strip 5 (".rear",
     * ".left"). "p1.front" gives "p1". A name shorter than the stripped length makes substring
     * throw.
     */
    public String getBaseName() {
        int length;
        switch(this.side) {
            case FRONT:
            case RIGHT: {
                length = this.name.length() - 6;
                break;
            }
            case REAR:
            case LEFT:
                length = this.name.length() - 5;
                break;
            default:
                return this.name;
        }

        return this.name.substring(0, length);
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        check: {
            if (o != this) {
                sameClass: {
                    if (o != null) {
                        Class<?> otherClass = o.getClass();
                        if (Platform2.class == otherClass) {
                            break sameClass;
                        }
                    }

                    result = false;
                    return result;
                }

                Platform2 other = (Platform2)o;
                // Side and note do not take part, so entries differing only there are equal.
                if (this.name.equals(other.name) && this.description.equals(other.description) && this.primary == other.primary && this.secondary == other.secondary && this.number == other.number) {
                    break check;
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Strips the same suffix length as getBaseName, then appends the opposite side: "a.left" gives
     * "a.right" and "b.rear" gives "b.front". Any other side returns the name as is.
     */
    public String getOppositeName() {
        int length;
        StringBuilder builder;
        String baseName;
        switch(this.side) {
            case FRONT:
                length = this.name.length() - 6;
                builder = new StringBuilder();
                baseName = this.name.substring(0, length);
                return builder.append(baseName).append(".rear").toString();
            case REAR:
                length = this.name.length() - 5;
                builder = new StringBuilder();
                baseName = this.name.substring(0, length);
                return builder.append(baseName).append(".front").toString();
            case LEFT:
                length = this.name.length() - 5;
                builder = new StringBuilder();
                baseName = this.name.substring(0, length);
                return builder.append(baseName).append(".right").toString();
            case RIGHT:
                length = this.name.length() - 6;
                builder = new StringBuilder();
                baseName = this.name.substring(0, length);
                return builder.append(baseName).append(".left").toString();
            default:
                return this.name;
        }
    }

    public SideSelection getSide() {
        return this.side;
    }

    public boolean isSecondary() {
        return this.secondary;
    }

    @Override
    public int hashCode() {
        // Built from name and description, both of which equals checks, so equal entries hash
        // alike.
        return this.name.hashCode() ^ this.description.hashCode();
    }

    public boolean isPrimary() {
        return this.primary;
    }

    /**
     * Replaces only description and primary; returns this when both already match.
     */
    public Platform2 withDescription(String description, boolean primary) {
        Platform2 result;
        if (this.description.equals(description) && this.primary == primary) {
            result = this;
        } else {
            result = new Platform2(this.name, description, primary, this.secondary, this.number, this.side, this.note);
        }

        return result;
    }

    /**
     * Also replaces secondary and number, keeping name, side and note.
     */
    public Platform2 withDetails(String description, boolean primary, boolean secondary, int number) {
        Platform2 result;
        if (this.description.equals(description) && this.primary == primary && this.secondary == secondary && this.number == number) {
            result = this;
        } else {
            result = new Platform2(this.name, description, primary, secondary, number, this.side, this.note);
        }

        return result;
    }

    /**
     * Returns this when the flag is unchanged.
     */
    public Platform2 withPrimary(boolean primary) {
        Platform2 result;
        if (this.primary == primary) {
            result = this;
        } else {
            result = new Platform2(this.name, this.description, primary, this.secondary, this.number, this.side, this.note);
        }

        return result;
    }

    @Override
    public String toString() {
        return this.name + " / " + this.description;
    }
}
