/*
 * Maps two-letter codes, which are the enum constant names, to display names in local spelling.
 * toCountryName scans the constants in declaration order and falls back to its input, so callers
 * can pass either a code or text that is already readable.
 */
package app.collect.immutable;

/**
 * Country definitions.
 */
public enum Country {
	
	NL("Nederland"),
	BE("België"),
	LU("Luxembourg"),
	FR("France"),
	AD("Andorra"),
	ES("España"),
	PT("Portugal"),
	DE("Deutschland"),
	AT("Österreich"),
	LI("Liechtenstein"),
	CH("Schweiz"),
	IT("Italia"),
	UK("United Kingdom"),
	IE("Ireland"),
	IS("Iceland"),
	DK("Denmark"),
	NO("Norway"),
	SE("Sweden"),
	FI("Finland"),
	EE("Estonia"),
	LT("Lithuania"),
	LV("Latvia"),
	PO("Polska"),
	CZ("Česká republika"),
	SK("Slovakia"),
	HU("Hungary"),
	SI("Slovenia"),
	HR("Croatia"),
	RS("Serbia"),
	AL("Albania"),
	GR("Greece"),
	MC("Macedonia"),
	BG("Bulgaria"),
	RO("Romania"),
	MD("Molodva"),
	UA("Ukraine"),
	BY("Belarus"),
	RU("Russia"),
	CA("Canada"),
	US("United States"),
	MX("Mexico"),
	BR("Brazil"),
	AR("Argentina"),
	CL("Chile"),
	NZ("New Zealand"),
	AU("Australia"),
	TH("Thailand"),
	PH("Philippines"),
	JP("Japan"),
	CN("China"),
	IN("India"),
	IL("Israel"),
	ZA("South Africa");
	
	/**
	 * Holds the constants in declaration order for toCountryName to scan.
	 */
	private static final ImmutableList<Country> COUNTRIES = ImmutableList.copyOfEnum(Country.class);

	/**
	 * Returns the country name for a country code.
	 * @param text country code
	 * @return the country name, or the text itself if no code matches
	 */
	public static String toCountryName(String text) {
		// Matching is exact and case-sensitive: "DE" becomes "Deutschland", while "de" or a null
		// text comes back unchanged.
		for (Country country : COUNTRIES) {
			if (country.getCode().equals(text)) {
				text = country.getCountryName();
				break;
			}
		}
		return text;
	}
	
	private final String countryName;
	
	private Country(String countryName) {
		this.countryName = countryName;
	}
	
	public String getCode() {
		return name();
	}
	
	public String getCountryName() {
		return countryName;
	}
	
	@Override
	public String toString() {
		// Gives, for example, "NL : Nederland".
		return getCode() + " : " + getCountryName();
	}
	
}
