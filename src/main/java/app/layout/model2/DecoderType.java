package app.layout.model2;

import app.collect.immutable.Messages;

/**
 * Stationary decoder type
 */
public enum DecoderType implements StateQuery {
    /**
     * Unset type
     */
    NONE(0, "-", null),
    /**
     * Default type
     */
    DEFAULT(12, Messages.translate("decoder.default"), ""),
    /**
     * Rautenhaus decoder
     */
    RSLX(8, "SLX 815/819", "Rautenhaus"),
    /**
     * Digirail/Loklift
     */
    MUET(16, "M\u00fct Loklift", "Digirail"),
    /**
     * Calnevan StepControl
     */
    CALNEVAN(1, "CalneVan StepControl", "Fichtelbahn");

    /**
     * Codes do not follow declaration order: CALNEVAN is declared fifth but has code 1, so getCode is
     * not the ordinal.
     */
    private final int code;
    private final String vendor;
    private final String displayName;

    /**
     * Create constant
     *
     * @param code        decoder code
     * @param displayName name to display
     * @param vendor      vendor name
     */
    DecoderType(int code, String displayName, String vendor) {
        this.code = code;
        this.displayName = displayName;
        this.vendor = vendor;
    }

    /**
     * Check if decoder is set
     *
     * @return set type true
     */
    public final boolean isSet() {
        return this != NONE;
    }

    /**
     * Check if type supports closed state
     *
     * @return supported mode
     */
    @Override
    public final boolean isClosed() {
        // Only RSLX and MUET support the closed state.
        return this == RSLX || this == MUET;
    }

    /**
     * Check if type is stationary
     *
     * @return stationary flag
     */
    @Override
    public final boolean isOpen() {
        return StationaryCheck.isStationary(this);
    }

    @Override
    public final String toString() {
        return displayName;
    }

    /**
     * Check if the type counts as unknown
     *
     * @return unknown flag
     */
    @Override
    public final boolean isUnknown() {
        // MUET counts as unknown while also supporting the closed state; DEFAULT and RSLX are the
        // only known types.
        return this == NONE || this == MUET || this == CALNEVAN;
    }

    /**
     * Obtain internal code for the decoder
     *
     * @return decoder code
     */
    public final int getCode() {
        return code;
    }
}
