/*
 * Base class for signal head drawings, and the registry that picks one head per SignalType. Class
 * initialization sets the shared colours and builds one GeneralSignal as the fallback. It then
 * fills signalsByType, and forType hands back those same instances on every call. A head is
 * therefore shared by every caller asking for its type, including the lamp style set on it.
 * Subclasses supply the housing, the aspect and the size, and drawFrame outlines a getWidth by
 * getHeight box centred on the origin.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;
import app.draw.Stroke;
import app.layout.model2.ContentState;
import app.layout.model2.EventBus;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalType;

import java.util.EnumMap;

public abstract class SignalHead {
	/**
	 * colorWhite is Color2.GRAY_32. GeneralSignal, LightSignal, ClearanceSignal and
	 * SemaphoreSignal use it for lamps they give no aspect colour.
	 */
	public static final Color2		colorWhite;
	public static final Color2		colorBlack;
	public static final Color2		colorGray;
	/** Outline of a housing. */
	public static final Color2		BLACK = Color2.BLACK;
	/** An unlit lamp. */
	public static final Color2		WHITE = Color2.WHITE;
	/**
	 * forType returns this fallback, and it is also stored for NONE and GENERAL. Those types and
	 * any unmapped type all get one and the same object.
	 */
	private static final GeneralSignal defaultSignal;
	/**
	 * The field is private and written only in the static block, so the table is fixed once the
	 * class is initialized. Some types share a class but not an instance. DE_HP0_2 and DE_HP0_1_2
	 * each get their own SquareMark, and each CA_SL type with and without _DV gets its own
	 * instance.
	 */
	private static EnumMap<SignalType,SignalHead> signalsByType;
	static {
		colorWhite = Color2.GRAY_32;
		colorBlack = Color2.BLACK;
		colorGray = Color2.gray( 0xa0 );
		defaultSignal = new GeneralSignal();
		
		SignalHead.signalsByType = new EnumMap<SignalType,SignalHead>( SignalType.class );
		SignalHead.signalsByType.put( SignalType.NONE, SignalHead.defaultSignal );
		SignalHead.signalsByType.put( SignalType.GENERAL, SignalHead.defaultSignal );
		SignalHead.signalsByType.put( SignalType.DE_HP0_1, new DiamondMark() );
		SignalHead.signalsByType.put( SignalType.DE_HP0_2, new SquareMark() );
		SignalHead.signalsByType.put( SignalType.DE_HP0_1_2, new SquareMark() );
		SignalHead.signalsByType.put( SignalType.DE_HP0_1_2_SH1, new WideBlockMark() );
		SignalHead.signalsByType.put( SignalType.DE_SH0_1, new ShuntSignal2() );
		SignalHead.signalsByType.put( SignalType.DE_VR0_1_2, new ShuntSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.DE_HP0_1F, new HomeSignalOne() );
		SignalHead.signalsByType.put( SignalType.DE_HP0_2F, new HomeSignalTwo() );
		SignalHead.signalsByType.put( SignalType.DE_HP0_1_2F, new HomeSignalTwo() );
		SignalHead.signalsByType.put( SignalType.DE_SH0_1F, new ShuntSignal3() );
		SignalHead.signalsByType.put( SignalType.DE_VR0_1_2F, new ColorLightSignal() );
		SignalHead.signalsByType.put( SignalType.DE_KS_H, new FrontPanelPainter() );
		SignalHead.signalsByType.put( SignalType.DE_KS_M, new MainSignalTriple() );
		SignalHead.signalsByType.put( SignalType.DE_KS_V, new RearPanelPainter() );
		SignalHead.signalsByType.put( SignalType.DE_HL_H, new SwitchLayoutPainter() );
		SignalHead.signalsByType.put( SignalType.DE_HL_M, new HomeSignal() );
		SignalHead.signalsByType.put( SignalType.DE_HL_V, new HlSignal() );
		SignalHead.signalsByType.put( SignalType.CH_L_HOME2, new FbSignalA() );
		SignalHead.signalsByType.put( SignalType.CH_L_HOME3, new FbSignalB() );
		SignalHead.signalsByType.put( SignalType.CH_L_HOME4, new FbSignalC() );
		SignalHead.signalsByType.put( SignalType.CH_L_HOME5, new MainSignalSingle() );
		SignalHead.signalsByType.put( SignalType.CH_L_HOME7, new MainSignalDouble() );
		SignalHead.signalsByType.put( SignalType.CH_L_WARNING, new RoutingSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.CH_L_MIXED, new StatusPainter() );
		SignalHead.signalsByType.put( SignalType.CH_L_SHUNT, new TriangleMark() );
		SignalHead.signalsByType.put( SignalType.CH_N_HOME, new MainSignalDistant() );
		SignalHead.signalsByType.put( SignalType.CH_N_WARNING, new ShuntPlateSignal() );
		SignalHead.signalsByType.put( SignalType.AT_H1954, new ShuntSignalA() );
		SignalHead.signalsByType.put( SignalType.AT_H1980, new ShuntSignalB() );
		SignalHead.signalsByType.put( SignalType.AT_W, new DistantSignal() );
		SignalHead.signalsByType.put( SignalType.AT_S, new SquareShuntSignal() );
		SignalHead.signalsByType.put( SignalType.NL_P, new HpSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.NL_HC, new MainSignal() );
		SignalHead.signalsByType.put( SignalType.NL_V, new ShuntSignal() );
		SignalHead.signalsByType.put( SignalType.NL_VC, new HpSignalBox() );
		SignalHead.signalsByType.put( SignalType.NL_LOW, new SideLayoutPainter() );
		// Each of these four classes is registered twice: once built with false for the plain
		// type, and once with true for the _R type.
		SignalHead.signalsByType.put( SignalType.BE_HOME, new StandardPainter( false ) );
		SignalHead.signalsByType.put( SignalType.BE_HOME_R, new StandardPainter( true ) );
		SignalHead.signalsByType.put( SignalType.BE_HOMED, new ComboSignal( false ) );
		SignalHead.signalsByType.put( SignalType.BE_HOMED_R, new ComboSignal( true ) );
		SignalHead.signalsByType.put( SignalType.BE_WARNING, new CardinalMark( false ) );
		SignalHead.signalsByType.put( SignalType.BE_WARNING_R, new CardinalMark( true ) );
		SignalHead.signalsByType.put( SignalType.BE_WARNINGD, new ExtendedPainter( false ) );
		SignalHead.signalsByType.put( SignalType.BE_WARNINGD_R, new ExtendedPainter( true ) );
		SignalHead.signalsByType.put( SignalType.FR_A2, new StyleAPainter() );
		SignalHead.signalsByType.put( SignalType.FR_A2A, new ShuntSignalVariant() );
		SignalHead.signalsByType.put( SignalType.FR_A, new StyleBPainter() );
		SignalHead.signalsByType.put( SignalType.FR_B, new PillarTopmark() );
		SignalHead.signalsByType.put( SignalType.FR_C, new SpindleTopmark() );
		SignalHead.signalsByType.put( SignalType.FR_E, new LowerQuadSignal() );
		SignalHead.signalsByType.put( SignalType.FR_F, new DwarfSignal() );
		SignalHead.signalsByType.put( SignalType.FR_G, new BridgeDwarfSignal() );
		SignalHead.signalsByType.put( SignalType.FR_DI, new ConeMark() );
		SignalHead.signalsByType.put( SignalType.FR_M, new ShortRouteSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.FR_MH, new ShortSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.UK_H3A, new DistantSignal2() );
		SignalHead.signalsByType.put( SignalType.UK_H4A, new SpeedSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.UK_H3A_DV, new BaseMark() );
		SignalHead.signalsByType.put( SignalType.UK_H4A_DV, new DivergingSignalHead() );
		SignalHead.signalsByType.put( SignalType.US_SL_1H, new DistantSignal3() );
		SignalHead.signalsByType.put( SignalType.US_SL_2H, new SemaphoreSignal() );
		SignalHead.signalsByType.put( SignalType.US_SL_3H, new TrackSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.US_SL_1L, new CompactLayoutPainter() );
		SignalHead.signalsByType.put( SignalType.US_SL_2L, new SignalHeadA() );
		SignalHead.signalsByType.put( SignalType.CA_SL_1H, new DistantSignalB() );
		SignalHead.signalsByType.put( SignalType.CA_SL_2H, new ClearanceSignal() );
		SignalHead.signalsByType.put( SignalType.CA_SL_2H_DV, new ClearanceSignal() );
		SignalHead.signalsByType.put( SignalType.CA_SL_3H, new ExtendedTrackSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.CA_SL_3H_DV, new ExtendedTrackSignalDrawer() );
		SignalHead.signalsByType.put( SignalType.CA_SL_1L, new DividedLayoutPainter() );
		SignalHead.signalsByType.put( SignalType.CA_SL_1L_DV, new DividedLayoutPainter() );
		SignalHead.signalsByType.put( SignalType.CA_SL_2L, new SignalHeadB() );
		SignalHead.signalsByType.put( SignalType.CA_SL_2L_DV, new SignalHeadB() );
		SignalHead.signalsByType.put( SignalType.CAR, new LightSignal() );
	}

	/**
	 * Returns the registered head, or defaultSignal when the type has no entry. EnumMap.get
	 * returns null for a null key, so forType( null ) also yields the GeneralSignal.
	 */
	public static SignalHead forType( SignalType type ) {
		final SignalHead rv = SignalHead.signalsByType.get( type );
		return ( rv != null ) ? rv : SignalHead.defaultSignal;
	}
	
	public SignalHead() {
		// primaryState and secondaryState read ContentState.DEFAULT until setLampStyle replaces
		// it.
		this.lampStyle = ContentState.DEFAULT;
	}
	
	/**
	 * Draws the bounding box in Color2.RED_240 with the default stroke. For GeneralSignal, width
	 * 10.5 and height 16.8 give a rectangle from (-5.25, -8.4), the same box its housing fills.
	 */
	public void drawFrame( Graphics g ) {
		double w = this.getWidth();
		double h = this.getHeight();
		
		g.setColor( Color2.RED_240 );
		g.setStroke( Stroke.DEFAULT );
		g.drawRect( w * -0.5d, h * -0.5d, w, h );
	}
	
	/**
	 * GeneralSignal, LightSignal and SignalHeadBase draw the bottom line along the lower edge of
	 * their getWidth by getHeight box.
	 */
	public abstract void drawHousing( Graphics g, boolean bottom );
	
	/**
	 * GeneralSignal, LightSignal and TypedSignalHead cast state to their own aspect type, and use
	 * ALL when it is another type or null.
	 */
	public abstract void drawAspect( Graphics g, RouteSegment state );
	
	/**
	 * If setLampStyle was given null, this throws NullPointerException.
	 */
	public final EventBus primaryState() {
		final EventBus rv = this.lampStyle.getCurrent();
		return rv;
	}
	
	public final EventBus secondaryState() {
		final EventBus rv = this.lampStyle.getExpected();
		return rv;
	}
	
	public abstract double getWidth();
	public abstract double getHeight();
	
	/**
	 * This replaces the style on this instance, which forType shares with every user of its type.
	 */
	public final void setLampStyle( ContentState style ) {
		this.lampStyle = style;
	}

	private ContentState	lampStyle;
}
