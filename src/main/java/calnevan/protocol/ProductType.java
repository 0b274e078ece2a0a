/*
 * Lists the known device kinds, each with its vendor, a numeric product code and a display label.
 * find resolves a node to an entry by comparing the node's masked product id and its vendor id
 * against every entry in declaration order, and falls back to UNKNOWN. Codes repeat across
 * vendors, for example two entries use 107 and two use 117, so the vendor has to match too. Labels
 * are not unique either, so neither toString nor getName can tell every entry apart.
 */
package calnevan.protocol;

import calnevan.vendor.Vendor;

public enum ProductType {

	  /**
	   * GBMBoost
	   */
	  GBM_BOOST(Vendor.PD_DIY, 103, "GBMBoost"),

	  /**
	   * GBMBoost Master
	   */
	  GBM_MASTER(Vendor.PD_DIY, 104, "GBMBoost Master"),

	  /**
	   * CalneVan S88-Bridge
	   */
	  S88_BRIDGE(Vendor.PD_DIY, 105, "CalneVan S88-Bridge"),

	  /**
	   * CalneVan IO-16
	   */
	  IO_16(Vendor.PD_DIY, 106, "CalneVan IO-16"),

	  /**
	   * LightControl
	   */
	  LIGHT_CONTROL(Vendor.PD_DIY, 107, "LightControl"),

	  /**
	   * MoBaList
	   */
	  MOBA_LIST(Vendor.PD_DIY, 108, "MoBaList"),
	  
	  
	  /**
	   * OneHUB
	   */
	  ONE_HUB(Vendor.PD_DIY, 114, "OneHub"),
	  
	  
	  /**
	   * OneDMX
	   */
	  ONE_DMX(Vendor.PD_DIY, 115, "OneDMX"),
	  
	  
	  /**
	   * OneControl
	   */
	  ONE_CONTROL(Vendor.PD_DIY, 117, "OneControl"),
	  
	  
	  /**
	   * StepControl
	   */
	  STEP_CONTROL(Vendor.PD_DIY, 120, "StepControl"),
	  
	  
	  /**
	   * OneST
	   */
	  ONE_ST(Vendor.PD_DIY, 121, "OneST"),
	  
	  
	  /**
	   * OneDriveTurn
	   */
	  ONE_DRIVETURN(Vendor.PD_DIY, 122, "OneDriveTurn"),
	  

	  /**
	   * IF2
	   */
	  IF2(Vendor.PD_DIY, 132, "IF2"),


	  /**
	   * GBM16TS
	   */
	  GBM_16TS(Vendor.PD_DIY, 134, " GBM16TS"),
	  
	  
	  /**
	   * CalneVan-Pi
	   */
	  BIPI(Vendor.PD_DIY, 136, "CalneVan-Pi"),
	  
	  
	  /**
	   * CalneVanOne
	   */
	  ONE_OC(Vendor.PD_DIY, 204, "CalneVanOne"),
	  
	  
	  /**
	   * NeoControl Light
	   */
	  NEO_LIGHT(Vendor.PD_DIY, 205, "NeoControl Light"),
	  
	  
	  /**
	   * NeoControl Signal
	   */
	  NEO_SIGNAL(Vendor.PD_DIY, 206, "NeoControl Signal"),
	  
	  
    /**
     * RS-Bus gateway
     */
    RS_GATEWAY(Vendor.PD_DIY, 207, "RS-Bus-Gateway"),
    
    
	  /**
	   * RF Basis
	   */
	  RF_BASIS(Vendor.PD_DIY, 0x8002, "RF-Basis"),
	  
	  

	  /**
	   * TamsMC2
	   */
	  TAMS_MASTER(Vendor.TAMS, 100, "TAMS MC²"),

	  /**
	   * TAMS interface
	   */
	  TAMS_INTERFACE(Vendor.TAMS, 144, "TAMS Interface"),

	  /**
	   * TAMS S88 adapter
	   */
	  TAMS_S88(Vendor.TAMS, 145, "TAMS S88 Adapter"),
	  
	  /**
	   * TAMS booster
	   */
	  TAMS_BOOSTER(Vendor.TAMS, 146, "TAMS Booster"),
	  
	  /**
	   * TAMS Hermes
	   */
	  TAMS_HERMES(Vendor.TAMS, 147, "TAMS Hermes"),
	  
	  /**
	   * TAMS Artemis
	   */
	  TAMS_ARTEMIS(Vendor.TAMS, 148, "TAMS Artemis"),
	  
	  /**
	   * TAMS WD-34
	   */
	  TAMS_WD34(Vendor.TAMS, 149, "TAMS WD-34"),
	  
	  /**
	   * TAMS SD-34
	   */
	  TAMS_SD34(Vendor.TAMS, 150, "TAMS SD-34"),
	  
	  /**
	   * TAMS Multi-Decoder
	   */
	  TAMS_MD(Vendor.TAMS, 151, "TAMS Multi-Decoder"),
	  
	  /**
	   * TAMS Multi-Decoder V2
	   */
	  TAMS_MD_V2(Vendor.TAMS, 152, "TAMS Multi-Decoder"),
	  
	  /**
	   * TAMS WD-34M
	   */
	  TAMS_WD34M(Vendor.TAMS, 153, "TAMS WD-34.M"),
	  
	  

	  /**
	   * readyRS
	   */
	  READY_RS(Vendor.FICHTELBAHN, 102, "ReadyRS"),

	  /**
	   * readyHUB
	   */
	  READY_HUB(Vendor.FICHTELBAHN, 107, "ReadyHUB"),
	  
	  /**
	   * ReadyDMX
	   */
	  READY_RMX(Vendor.FICHTELBAHN, 112, "ReadyDMX"),
	  
	  /**
	   * readyBoost
	   */
	  READY_BOOST(Vendor.FICHTELBAHN, 117, "ReadyBoost"),
	  
	  /**
	   * readyBoost prog. track
	   */
	  READY_BOOST_PROG(Vendor.FICHTELBAHN, 118, "ReadyBoostProg"),
	  
	  /**
	   * readyBoost general
	   */
	  READY_BOOST_GEN(Vendor.FICHTELBAHN, 119, "ReadyBoostGen"),
	  
	  /**
	   * readyStepControl
	   */
	  READY_STEP_CONTROL(Vendor.FICHTELBAHN, 202, "StepControl"),

	  /**
	   * readyRfBasis
	   */
	  READY_RF_BASIS(Vendor.FICHTELBAHN, 0x012e, "RF-Basis V2.0"),
	  
	  
	  /**
	   * Unknown device.
	   */
	  UNKNOWN(Vendor.NONE, 0, "");
	
	
	  /**
	   * Compared through getValue against the node's vendor id in find.
	   */
	  private final Vendor vendor;
	  /**
	   * Matched against the masked product id; only the pair of vendor and code identifies an
	   * entry.
	   */
	  private final int code;
	  /**
	   * Display text returned by getName and toString; several entries share the same text.
	   */
	  private final String label;
	
  /**
   * Cached once, because values() returns a fresh copy of the array on every call.
   */
  private static final ProductType[] ALL = values();

  /**
   * Walks ALL and returns the first entry whose code and vendor value both match. A node matching
   * no entry yields UNKNOWN rather than null, so the result is never null.
   */
  public static ProductType find(NodeId nodeId, int loadId) {
  	int pid = nodeId.maskedPid(loadId);
  	int vendor = nodeId.getVendorId();
  	for(ProductType product : ALL) {
  		if(product.code == pid && product.vendor.getValue() == vendor)
  			return product;
  	}
  	return UNKNOWN;
  }
  
  ProductType(Vendor owner, int number, String productName) {
  	vendor = owner;
    code = number;
    label = productName;
  }

  /**
   * False only for the UNKNOWN fallback that find returns when nothing matches.
   */
  public boolean isKnown() {
    return this != UNKNOWN;
  }
  
  public String getName() {
    return label;
  }

  /**
   * Prints the label rather than the constant name, so entries that share a label print alike.
   */
  @Override
  public String toString() {
    return label;
  }
  
  public Vendor getVendorType() {
  	return vendor;
  }
  
  /**
   * Two entries from different vendors count here, so a single call covers both.
   */
  public boolean isRfBasis() {
  	return (this == RF_BASIS || this == READY_RF_BASIS);
  }
}
