/*
 * Defines every supported signal type as an enum constant that pairs a display label, a signal
 * standard, a signal function, a repeat mode and an ordered list of aspects. The constructor
 * copies the aspect list and turns it into lamp slots through buildLampSlots. It then wraps those
 * slots in a StateMapping that getKind and getType expose, so slot numbering depends on aspect
 * order. Several constants replace buildLampSlots with fixed slot tables, four replace
 * getEffectiveAspect to substitute a warning or cleared aspect for stop aspects, and the reverse
 * Belgian ones pin getDirection to RIGHT. Most other queries delegate to the standard or the
 * function.
 */
package app.layout.model2;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Messages;

/**
 * Signal types per signal standard with their possible aspects.
 */
public enum SignalType implements Device
{
   /**
    * Function not specified
    */
   NONE("None", SignalStandard.GENERAL, SignalFunction.NONE, ContactMode.NONE, BaseAspect.STOP),
   /**
    * General function
    */
   GENERAL(Messages.translate("signal.type.general"), SignalStandard.GENERAL, SignalFunction.HOME,
      ContactMode.SINGLE, BaseAspect.STOP, BaseAspect.GO, BaseAspect.RESTRICTED,
      BaseAspect.EXPECT_STOP, BaseAspect.RESTRICTED_EXPECT_STOP, BaseAspect.EXPECT_RESTRICTED,
      BaseAspect.RESTRICTED_EXPECT_RESTRICTED, BaseAspect.PRE_EXPECT_STOP,
      BaseAspect.PRE_EXPECT_RESTRICTED, BaseAspect.RESTRICTED_PRE_EXPECT_STOP,
      BaseAspect.RESTRICTED_PRE_EXPECT_RESTRICTED, BaseAspect.EXPECT_GO, BaseAspect.SHUNT,
      BaseAspect.SIGHT),
   /**
    * German DB H/V block signal
    */
   DE_HP0_1(Messages.translate("signal.type.block"), SignalStandard.DB_HV, SignalFunction.HOME,
      ContactMode.NONE, GermanAspect.HP0, GermanAspect.HP1),
   /**
    * German DB H/V curve signal
    */
   DE_HP0_2(Messages.translate("signal.type.curve"), SignalStandard.DB_HV, SignalFunction.HOME,
      ContactMode.NONE, GermanAspect.HP0, GermanAspect.HP2),
   /**
    * German DB H/V entry signal
    */
   DE_HP0_1_2(Messages.translate("signal.type.in"), SignalStandard.DB_HV, SignalFunction.HOME,
      ContactMode.NONE, GermanAspect.HP0, GermanAspect.HP1, GermanAspect.HP2),
   /**
    * German DB H/V exit signal
    */
   DE_HP0_1_2_SH1(Messages.translate("signal.type.out"), SignalStandard.DB_HV,
      SignalFunction.HOME, ContactMode.NONE, GermanAspect.HP00, GermanAspect.HP1,
      GermanAspect.HP2, GermanAspect.HP0_SH1),
   /**
    * German DB H/V warning signal
    */
   DE_VR0_1_2(Messages.translate("signal.type.warning"), SignalStandard.DB_HV,
      SignalFunction.WARNING, ContactMode.NONE, GermanAspect.VR0, GermanAspect.VR1,
      GermanAspect.VR2, GermanAspect.NONE)
   {
      // Stop and shunt aspects both fall into the substitution branch, and any other aspect
      // returns proceed unchanged. states is dereferenced below with no null check, so callers
      // must pass a mapping for this constant whenever the aspect is a stop or shunt type.
      @Override public RouteSegment getEffectiveAspect(final SignalAspect aspect,
         final RouteSegment proceed, final StateMapping states)
      {
         if (aspect.isStopType() || aspect.isShunt())
         {
            // The cleared aspect is the standard's shared default from getDefaultAspect, not an
            // entry picked from this constant's own aspect list.
            final RouteSegment cleared = getDefaultAspect();

            // If the mapping reports the default as active, that default is shown. Otherwise the
            // fixed VR0 aspect stands in, so a stop or shunt ahead never passes through as
            // proceed.
            if (states.isActive(cleared))
            {
               return cleared;
            }
            return GermanAspect.VR0;
         }
         return proceed;
      }
   },
   /**
    * German DB H/V shunt signal
    */
   DE_SH0_1(Messages.translate("signal.type.shunt"), SignalStandard.DB_HV, SignalFunction.SHUNT,
      ContactMode.NONE, GermanAspect.SH0, GermanAspect.SH1),
   /**
    * German DB H/V block signal
    */
   DE_HP0_1F(Messages.translate("signal.type.block"), SignalStandard.DB_HV, SignalFunction.HOME,
      ContactMode.NONE, GermanAspect.HP0, GermanAspect.HP1),
   /**
    * German DB H/V curve signal
    */
   DE_HP0_2F(Messages.translate("signal.type.curve"), SignalStandard.DB_HV, SignalFunction.HOME,
      ContactMode.NONE, GermanAspect.HP0, GermanAspect.HP2),
   /**
    * German DB H/V entry signal
    */
   DE_HP0_1_2F(Messages.translate("signal.type.in"), SignalStandard.DB_HV, SignalFunction.HOME,
      ContactMode.NONE, GermanAspect.HP0, GermanAspect.HP1, GermanAspect.HP2),
   /**
    * German DB H/V warning signal
    */
   DE_VR0_1_2F(Messages.translate("signal.type.warning"), SignalStandard.DB_HV,
      SignalFunction.WARNING, ContactMode.NONE, GermanAspect.VR0, GermanAspect.VR1,
      GermanAspect.VR2)
   {
      // Unlike DE_VR0_1_2 this variant ignores states entirely. Every stop or shunt aspect yields
      // VR0 and everything else yields proceed, so a null mapping is accepted here.
      @Override public RouteSegment getEffectiveAspect(final SignalAspect aspect,
         final RouteSegment proceed, final StateMapping states)
      {
         if (aspect.isStopType() || aspect.isShunt())
         {
            return GermanAspect.VR0;
         }
         return proceed;
      }
   },
   /**
    * German DB H/V shunt signal
    */
   DE_SH0_1F(Messages.translate("signal.type.shunt"), SignalStandard.DB_HV, SignalFunction.SHUNT,
      ContactMode.NONE, GermanAspect.SH0, GermanAspect.SH1),
   /**
    * German DB Ks home signal
    */
   DE_KS_H(Messages.translate("signal.type.home"), SignalStandard.DB_KS, SignalFunction.HOMED,
      ContactMode.SINGLE, GermanAspect.HP0, GermanAspect.KS1, GermanAspect.KS1_ZS3,
      GermanAspect.HP0_SH1, GermanAspect.HP0_ZS1, GermanAspect.HP0_ZS7, GermanAspect.KE),
   /**
    * German DB Ks combined signal
    */
   DE_KS_M(Messages.translate("signal.type.combined"), SignalStandard.DB_KS, SignalFunction.HOMED,
      ContactMode.SINGLE, GermanAspect.HP0, GermanAspect.KS1, GermanAspect.KS1_ZS3,
      GermanAspect.KS1_ZS3_ZS3V, GermanAspect.KS1_ZS3V, GermanAspect.KS2, GermanAspect.KS2_ZS3,
      GermanAspect.HP0_SH1, GermanAspect.HP0_ZS1, GermanAspect.HP0_ZS7, GermanAspect.KE)
   {
      // Pins four aspects to slots 0 to 3 with the flag true and numbers every other aspect from 4
      // upward with the flag false, in list order. For this constant's list HP0 gets 1, KS1 0,
      // KS1_ZS3 2, KS1_ZS3_ZS3V 4, KS1_ZS3V 5, KS2 3, KS2_ZS3 6, HP0_SH1 7, HP0_ZS1 8, HP0_ZS7 9
      // and KE 10. Output order still follows the aspect list, not slot order.
      @Override protected ImmutableList<RouteOutputSet> buildLampSlots(
         final ImmutableList<RouteSegment> aspects)
      {
         final ArrayBuilder<RouteOutputSet> result = ArrayBuilder.createWithCapacity(aspects
            .size());
         // Starts at 4 so the running numbers never collide with the four fixed slots. It advances
         // only in the else branch, so fixed aspects consume no number.
         int led = 4;
         for (final RouteSegment node : aspects)
         {
            RouteOutputSet aspect;
            // Comparison is by reference, so only the very same constant instances take a fixed
            // slot.
            if (node == GermanAspect.HP0)
            {
               aspect = new RouteOutputSet(node, true, 1);
            }
            else if (node == GermanAspect.KS1)
            {
               aspect = new RouteOutputSet(node, true, 0);
            }
            else if (node == GermanAspect.KS1_ZS3)
            {
               aspect = new RouteOutputSet(node, true, 2);
            }
            else if (node == GermanAspect.KS2)
            {
               aspect = new RouteOutputSet(node, true, 3);
            }
            else
            {
               // Any aspect outside the fixed four gets the flag false and the next running
               // number.
               aspect = new RouteOutputSet(node, false, led);
               led++;
            }
            result.add(aspect);
         }
         // The table holds exactly one entry per aspect, in the order the aspects were visited.
         return result.build();
      }
   },
   /**
    * @see SignalType#DE_KS_H
    */
   DE_KS_V(Messages.translate("signal.type.warning"), SignalStandard.DB_KS,
      SignalFunction.WARNINGD, ContactMode.SINGLE, GermanAspect.KS2, GermanAspect.KS1,
      GermanAspect.KS1_ZS3V, GermanAspect.KE),
   /**
    * German DR Hl home signal
    */
   DE_HL_H(Messages.translate("signal.type.home"), SignalStandard.DR_HL, SignalFunction.HOME,
      ContactMode.SINGLE, GermanAspect.HL13, GermanAspect.HL1, GermanAspect.HL2,
      GermanAspect.HL3B, GermanAspect.HL3A, GermanAspect.HL4, GermanAspect.HL5,
      GermanAspect.HL6B, GermanAspect.HL6A, GermanAspect.HL13_RA12, GermanAspect.HL13_ZS1,
      GermanAspect.HL13E, GermanAspect.KE),
   /**
    * German DR Hl combined signal
    */
   DE_HL_M(Messages.translate("signal.type.combined"), SignalStandard.DR_HL, SignalFunction.HOME,
      ContactMode.SINGLE, GermanAspect.HL13, GermanAspect.HL1, GermanAspect.HL2,
      GermanAspect.HL3B, GermanAspect.HL3A, GermanAspect.HL4, GermanAspect.HL5,
      GermanAspect.HL6B, GermanAspect.HL6A, GermanAspect.HL7, GermanAspect.HL8,
      GermanAspect.HL9B, GermanAspect.HL9A, GermanAspect.HL10, GermanAspect.HL11,
      GermanAspect.HL12B, GermanAspect.HL12A, GermanAspect.HL13_RA12, GermanAspect.HL13_ZS1,
      GermanAspect.HL13E, GermanAspect.KE)
   {
      // Same scheme as DE_KS_M with a different fixed set: HL1 0, HL13 1, HL3A 2, HL10 3. Tracing
      // this list, HL13 lands on 1, HL1 on 0, HL2 on 4, HL3B on 5, HL3A on 2 and HL4 on 6. HL10 is
      // met after HL9A has taken 13, and it takes 3 without consuming a running number, so HL11
      // gets 14.
      @Override protected ImmutableList<RouteOutputSet> buildLampSlots(
         final ImmutableList<RouteSegment> aspects)
      {
         final ArrayBuilder<RouteOutputSet> result = ArrayBuilder.createWithCapacity(aspects
            .size());
         // Running numbers begin just above the highest fixed slot, 3.
         int led = 4;
         for (final RouteSegment node : aspects)
         {
            RouteOutputSet aspect;
            if (node == GermanAspect.HL1)
            {
               aspect = new RouteOutputSet(node, true, 0);
            }
            else if (node == GermanAspect.HL13)
            {
               aspect = new RouteOutputSet(node, true, 1);
            }
            else if (node == GermanAspect.HL3A)
            {
               aspect = new RouteOutputSet(node, true, 2);
            }
            else if (node == GermanAspect.HL10)
            {
               aspect = new RouteOutputSet(node, true, 3);
            }
            else
            {
               aspect = new RouteOutputSet(node, false, led);
               led++;
            }
            result.add(aspect);
         }
         return result.build();
      }
   },
   /**
    * @see SignalType#DE_HL_H
    */
   DE_HL_V(Messages.translate("signal.type.warning"), SignalStandard.DR_HL,
      SignalFunction.WARNING, ContactMode.SINGLE, GermanAspect.HL10, GermanAspect.HL1,
      GermanAspect.HL4, GermanAspect.HL7),
   /**
    * Swiss L home signal
    */
   CH_L_HOME2(Messages.translate("signal.type.home"), SignalStandard.SBB_L, SignalFunction.HOME,
      ContactMode.NONE, FeedbackAspect.HALT, FeedbackAspect.FB1),
   /**
    * Swiss L home signal
    */
   CH_L_HOME3(Messages.translate("signal.type.home"), SignalStandard.SBB_L, SignalFunction.HOME,
      ContactMode.NONE, FeedbackAspect.HALT, FeedbackAspect.FB1, FeedbackAspect.FB2, FeedbackAspect.FB3,
      FeedbackAspect.FB6),
   /**
    * Swiss L home signal
    */
   CH_L_HOME4(Messages.translate("signal.type.home"), SignalStandard.SBB_L, SignalFunction.HOME,
      ContactMode.NONE, FeedbackAspect.HALT, FeedbackAspect.FB1, FeedbackAspect.FB2, FeedbackAspect.FB3,
      FeedbackAspect.FB6),
   /**
    * Swiss L home signal
    */
   CH_L_HOME5(Messages.translate("signal.type.home"), SignalStandard.SBB_L, SignalFunction.HOME,
      ContactMode.NONE, FeedbackAspect.HALT, FeedbackAspect.FB1, FeedbackAspect.FB2, FeedbackAspect.FB3,
      FeedbackAspect.FB5, FeedbackAspect.FB6),
   /**
    * Swiss L home signal
    */
   CH_L_HOME7(Messages.translate("signal.type.home"), SignalStandard.SBB_L, SignalFunction.HOME,
      ContactMode.NONE, FeedbackAspect.HALT, FeedbackAspect.FB1, FeedbackAspect.FB2, FeedbackAspect.FB3,
      FeedbackAspect.FB5, FeedbackAspect.FB6),
   /**
    * Swiss L warning signal
    */
   CH_L_WARNING(Messages.translate("signal.type.warning"), SignalStandard.SBB_L,
      SignalFunction.WARNING, ContactMode.NONE, FeedbackAspect.WARN, FeedbackAspect.FB1A,
      FeedbackAspect.FB2A, FeedbackAspect.FB3A, FeedbackAspect.FB5A, FeedbackAspect.NONE)
   {
      // There are three outcomes, in order. Stop aspects resolve to WARN or the standard's
      // default, aspects whose bits match the FB6 node resolve to NONE, and all others return
      // current. Shunt aspects are not singled out here, unlike in the German warning constants,
      // and go on to the later checks.
      @Override public RouteSegment getEffectiveAspect(final SignalAspect aspect,
         final RouteSegment current, final StateMapping states)
      {
         if (aspect.isStopType())
         {
            final RouteSegment cleared = getDefaultAspect();
            // A null states skips the lookup and yields the default. WARN is chosen only when a
            // mapping exists and reports the default as inactive.
            if (states != null && !states.isActive(cleared))
            {
               return FeedbackAspect.WARN;
            }
            return cleared;
         }
         // Checked after the stop test, so a stop aspect that also matches these bits still takes
         // the stop branch.
         if (aspect.matchesBits(FeedbackAspect.FB6.getNode()))
         {
            return FeedbackAspect.NONE;
         }

         return current;
      }
   },
   /**
    * Swiss L shunt signal
    */
   CH_L_SHUNT(Messages.translate("signal.type.shunt"), SignalStandard.SBB_L, SignalFunction.SHUNT,
      ContactMode.NONE, FeedbackAspect.HALT, FeedbackAspect.FB, FeedbackAspect.FV),
   /**
    * Swiss L combined signal
    */
   CH_L_MIXED(Messages.translate("signal.type.combined"), SignalStandard.SBB_L,
      SignalFunction.ALL, ContactMode.NONE, FeedbackAspect.HALT, FeedbackAspect.FB1, FeedbackAspect.FB2,
      FeedbackAspect.FB3, FeedbackAspect.FB6, FeedbackAspect.WARN, FeedbackAspect.FB1A, FeedbackAspect.FB2A,
      FeedbackAspect.FB3A, FeedbackAspect.FB5A),
   /**
    * Swiss N home signal
    */
   CH_N_HOME(Messages.translate("signal.type.home"), SignalStandard.SBB_N, SignalFunction.HOMED,
      ContactMode.SINGLE, FeedbackAspect.HALT, FeedbackAspect.FB1, FeedbackAspect.FBX, FeedbackAspect.WARN,
      FeedbackAspect.FBXA, FeedbackAspect.FB6, FeedbackAspect.GB, FeedbackAspect.VORWARN, FeedbackAspect.HS),
   /**
    * Swiss N warning signal
    */
   CH_N_WARNING(Messages.translate("signal.type.warning"), SignalStandard.SBB_N,
      SignalFunction.WARNINGD, ContactMode.NONE, FeedbackAspect.WARN, FeedbackAspect.FB1A,
      FeedbackAspect.FBXA, FeedbackAspect.NONE),
   /**
    * Österreichisches Hauptsignal 1954
    */
   AT_H1954(Messages.translate("signal.type.home") + " 1954", SignalStandard.OBB,
      SignalFunction.HOME, ContactMode.NONE, GermanSignalState.HALT, GermanSignalState.FREI,
      GermanSignalState.FREI60, GermanSignalState.FREI40),
   /**
    * Österreichisches Hauptsignal 1980
    */
   AT_H1980(Messages.translate("signal.type.home") + " 1980", SignalStandard.OBB,
      SignalFunction.HOME, ContactMode.NONE, GermanSignalState.HALT, GermanSignalState.FREI,
      GermanSignalState.FREI60, GermanSignalState.FREI40, GermanSignalState.VERSCHUB),
   /**
    * Österreichisches Vorsignal
    */
   AT_W(Messages.translate("signal.type.warning"), SignalStandard.OBB, SignalFunction.WARNING,
      ContactMode.NONE, GermanSignalState.VORSICHT, GermanSignalState.FREI, GermanSignalState.FREI60A,
      GermanSignalState.FREI40A, GermanSignalState.NONE)
   {
      // Same stop handling as CH_L_WARNING, but with VORSICHT as the fallback and no extra bit
      // check. Non-stop aspects, shunt ones included, return proceed.
      @Override public RouteSegment getEffectiveAspect(final SignalAspect aspect,
         final RouteSegment proceed, final StateMapping states)
      {
         if (aspect.isStopType())
         {
            final RouteSegment cleared = getDefaultAspect();

            // A null states means the default is returned without consulting any device state.
            if (states != null && !states.isActive(cleared))
            {
               return GermanSignalState.VORSICHT;
            }
            return cleared;
         }
         return proceed;
      }
   },
   /**
    * Österreichisches Rangiersignal
    */
   AT_S(Messages.translate("signal.type.shunt"), SignalStandard.OBB, SignalFunction.SHUNT,
      ContactMode.NONE, GermanSignalState.HALT, GermanSignalState.VERSCHUB),
   /**
    * Dutch home signal
    */
   NL_P(Messages.translate("signal.type.home"), SignalStandard.NS, SignalFunction.HOME,
      ContactMode.SINGLE, SignalAspect3.S215, SignalAspect3.S201, SignalAspect3.S206,
      SignalAspect3.S212, SignalAspect3.S214, SignalAspect3.S216, SignalAspect3.S725B),
   /**
    * Dutch warning signal
    */
   NL_V(Messages.translate("signal.type.warning"), SignalStandard.NS, SignalFunction.WARNING,
      ContactMode.NONE, SignalAspect3.S219, SignalAspect3.S217),
   /**
    * Dutch home signal with display
    */
   NL_HC(Messages.translate("signal.type.home.display"), SignalStandard.NS, SignalFunction.HOMED,
      ContactMode.SINGLE, SignalAspect3.S215, SignalAspect3.S201, SignalAspect3.S206,
      SignalAspect3.S202, SignalAspect3.S212, SignalAspect3.S210, SignalAspect3.S209,
      SignalAspect3.S214, SignalAspect3.S216, SignalAspect3.S725B)
   {
      // Six aspects own fixed slots 0 to 5 with the flag true, and the rest count up from 6 with
      // the flag false. For this list S215 gets 1, S201 0, S206 2, S202 4, S212 3 and S210 5, then
      // S209 6, S214 7, S216 8 and S725B 9.
      @Override protected ImmutableList<RouteOutputSet> buildLampSlots(
         final ImmutableList<RouteSegment> aspects)
      {
         final ArrayBuilder<RouteOutputSet> result = ArrayBuilder.createWithCapacity(aspects
            .size());
         // Six fixed slots, 0 to 5, are reserved, so the running counter starts at 6.
         int led = 6;
         for (final RouteSegment node : aspects)
         {
            RouteOutputSet aspect;
            if (node == SignalAspect3.S201)
            {
               aspect = new RouteOutputSet(node, true, 0);
            }
            else if (node == SignalAspect3.S215)
            {
               aspect = new RouteOutputSet(node, true, 1);
            }
            else if (node == SignalAspect3.S206)
            {
               aspect = new RouteOutputSet(node, true, 2);
            }
            else if (node == SignalAspect3.S212)
            {
               aspect = new RouteOutputSet(node, true, 3);
            }
            else if (node == SignalAspect3.S202)
            {
               aspect = new RouteOutputSet(node, true, 4);
            }
            else if (node == SignalAspect3.S210)
            {
               aspect = new RouteOutputSet(node, true, 5);
            }
            else
            {
               aspect = new RouteOutputSet(node, false, led);
               led++;
            }
            result.add(aspect);
         }
         return result.build();
      }
   },
   /**
    * Dutch warning signal with display
    */
   NL_VC(Messages.translate("signal.type.warning.display"), SignalStandard.NS,
      SignalFunction.WARNINGD, ContactMode.NONE, SignalAspect3.S219, SignalAspect3.S217,
      SignalAspect3.S218),
   /**
    * Dutch low signal
    */
   NL_LOW(Messages.translate("signal.type.low"), SignalStandard.NS, SignalFunction.HOME,
      ContactMode.SINGLE, SignalAspect3.S215, SignalAspect3.S206B, SignalAspect3.S212,
      SignalAspect3.S214, SignalAspect3.S216, SignalAspect3.S725B)
   {
      // S206 and S206B always get NONE. Every other node falls back to this type's SINGLE rule,
      // which returns the node's own segment.
      @Override public ContactMode getRepeatModeFor(final RouteSegment node)
      {
         if (node == SignalAspect3.S206 || node == SignalAspect3.S206B)
         {
            return ContactMode.NONE;
         }
         return super.getRepeatModeFor(node);
      }
   },
   /**
    * Belgian home signal
    */
   BE_HOME(Messages.translate("signal.type.home"), SignalStandard.NMBS, SignalFunction.HOME,
      ContactMode.NONE, AccessoryState4.R, AccessoryState4.GR, AccessoryState4.GG, AccessoryState4.RMW,
      AccessoryState4.GRGH, AccessoryState4.GRGV),
   /**
    * Belgian reverse home signal
    */
   BE_HOME_R(Messages.translate("signal.type.home.reverse"), SignalStandard.NMBS,
      SignalFunction.HOME, ContactMode.ALL, AccessoryState4.R, AccessoryState4.GR, AccessoryState4.GG,
      AccessoryState4.RMW, AccessoryState4.GRGH, AccessoryState4.GRGV)
   {
      // Reverse variants report RIGHT whatever the standard's alignment is. They also use repeat
      // mode ALL, so getRepeatModeFor returns ALL for visible non-stop nodes, where the forward
      // twins return NONE.
      @Override public Alignment getDirection()
      {
         return Alignment.RIGHT;
      }
   },
   /**
    * Belgian home signal with panels
    */
   BE_HOMED(Messages.translate("signal.type.home") + " panelen", SignalStandard.NMBS,
      SignalFunction.HOMED, ContactMode.NONE, AccessoryState4.R, AccessoryState4.GR,
      AccessoryState4.GRX, AccessoryState4.GG, AccessoryState4.GGX, AccessoryState4.RMW,
      AccessoryState4.GRGH, AccessoryState4.GRGHX, AccessoryState4.GRGV, AccessoryState4.GRGVX),
   /**
    * Belgian reverse home signal with panels
    */
   BE_HOMED_R(Messages.translate("signal.type.home.reverse") + " panelen", SignalStandard.NMBS,
      SignalFunction.HOMED, ContactMode.ALL, AccessoryState4.R, AccessoryState4.GR,
      AccessoryState4.GRX, AccessoryState4.GG, AccessoryState4.GGX, AccessoryState4.RMW,
      AccessoryState4.GRGH, AccessoryState4.GRGHX, AccessoryState4.GRGV, AccessoryState4.GRGVX)
   {
      // Same fixed RIGHT alignment as BE_HOME_R, for the panel variant.
      @Override public Alignment getDirection()
      {
         return Alignment.RIGHT;
      }
   },
   /**
    * Belgian warning signal
    */
   BE_WARNING(Messages.translate("signal.type.warning"), SignalStandard.NMBS,
      SignalFunction.WARNING, ContactMode.NONE, AccessoryState4.GG, AccessoryState4.GR,
      AccessoryState4.GRGH, AccessoryState4.GRGV),
   /**
    * Belgian reverse warning signal
    */
   BE_WARNING_R(Messages.translate("signal.type.warning.reverse"), SignalStandard.NMBS,
      SignalFunction.WARNING, ContactMode.ALL, AccessoryState4.GG, AccessoryState4.GR,
      AccessoryState4.GRGH, AccessoryState4.GRGV)
   {
      // The reverse warning signal also overrides the standard's alignment with RIGHT.
      @Override public Alignment getDirection()
      {
         return Alignment.RIGHT;
      }
   },
   /**
    * Belgian warning signal with panel
    */
   BE_WARNINGD(Messages.translate("signal.type.warning") + " paneel", SignalStandard.NMBS,
      SignalFunction.WARNINGD, ContactMode.NONE, AccessoryState4.GG, AccessoryState4.GR,
      AccessoryState4.GRGH, AccessoryState4.GRGV),
   /**
    * Belgian reverse warning signal with panel
    */
   BE_WARNINGD_R(Messages.translate("signal.type.warning.reverse") + " paneel",
      SignalStandard.NMBS, SignalFunction.WARNINGD, ContactMode.ALL, AccessoryState4.GG,
      AccessoryState4.GR, AccessoryState4.GRGH, AccessoryState4.GRGV)
   {
      // Like the other reverse constants, this one ignores the standard's alignment.
      @Override public Alignment getDirection()
      {
         return Alignment.RIGHT;
      }
   },
   /**
    * French home
    */
   FR_A2(Messages.translate("signal.type.home"), SignalStandard.SNCF, SignalFunction.HOME,
      ContactMode.NONE, FrenchAspect.S, FrenchAspect.VL),
   /**
    * French warning
    */
   FR_A2A(Messages.translate("signal.type.warning"), SignalStandard.SNCF, SignalFunction.WARNING,
      ContactMode.SINGLE, FrenchAspect.A, FrenchAspect.VL),
   /**
    * French home
    */
   FR_A(Messages.translate("signal.type.home") + " A", SignalStandard.SNCF, SignalFunction.HOME,
      ContactMode.SINGLE, FrenchAspect.S, FrenchAspect.VL, FrenchAspect.A),
   /**
    * French home
    */
   FR_B(Messages.translate("signal.type.home") + " B", SignalStandard.SNCF, SignalFunction.HOME,
      ContactMode.SINGLE, FrenchAspect.C, FrenchAspect.S, FrenchAspect.VL, FrenchAspect.A),
   /**
    * French home
    */
   FR_C(Messages.translate("signal.type.home") + " C", SignalStandard.SNCF, SignalFunction.HOME,
      ContactMode.SINGLE, FrenchAspect.C, FrenchAspect.S, FrenchAspect.VL, FrenchAspect.A,
      FrenchAspect.J),
   /**
    * French home
    */
   FR_E(Messages.translate("signal.type.home") + " E", SignalStandard.SNCF, SignalFunction.HOME,
      ContactMode.DOUBLE, FrenchAspect.S, FrenchAspect.VL, FrenchAspect.A, FrenchAspect.R,
      FrenchAspect.RC),
   /**
    * French home
    */
   FR_F(Messages.translate("signal.type.home") + " F", SignalStandard.SNCF, SignalFunction.HOME,
      ContactMode.DOUBLE, FrenchAspect.C, FrenchAspect.S, FrenchAspect.VL, FrenchAspect.A,
      FrenchAspect.R, FrenchAspect.RC, FrenchAspect.J),
   /**
    * French home
    */
   FR_G(Messages.translate("signal.type.home") + " G", SignalStandard.SNCF, SignalFunction.HOME,
      ContactMode.DOUBLE, FrenchAspect.C, FrenchAspect.S, FrenchAspect.VL, FrenchAspect.A,
      FrenchAspect.R, FrenchAspect.RR, FrenchAspect.RRA, FrenchAspect.RC, FrenchAspect.RRC,
      FrenchAspect.RRCA, FrenchAspect.J),
   /**
    * French home
    */
   FR_DI(Messages.translate("signal.type.home") + " Disque", SignalStandard.SNCF,
      SignalFunction.HOME, ContactMode.DOUBLE, FrenchAspect.D, FrenchAspect.VL, FrenchAspect.A,
      FrenchAspect.R, FrenchAspect.RA, FrenchAspect.RC, FrenchAspect.RCA),
   /**
    * French shunt
    */
   FR_M(Messages.translate("signal.type.shunt"), SignalStandard.SNCF, SignalFunction.SHUNT,
      ContactMode.NONE, FrenchAspect.CV, FrenchAspect.J),
   /**
    * French shunt
    */
   FR_MH(Messages.translate("signal.type.shunt"), SignalStandard.SNCF, SignalFunction.SHUNT,
      ContactMode.NONE, FrenchAspect.CV, FrenchAspect.J),
   /**
    * British three aspect home
    */
   UK_H3A(Messages.translate("signal.type.home") + " 3 aspect", SignalStandard.UK,
      SignalFunction.HOME, ContactMode.SINGLE, SignalAspect2.DANGER, SignalAspect2.CLEAR,
      SignalAspect2.CAUTION, SignalAspect2.PRE_DIVERG),
   /**
    * British three aspect home, diverging
    */
   UK_H3A_DV(Messages.translate("signal.type.home") + " 3 aspect, diverging", SignalStandard.UK,
      SignalFunction.HOMED, ContactMode.SINGLE, SignalAspect2.DANGER, SignalAspect2.CLEAR,
      SignalAspect2.CAUTION, SignalAspect2.PRE_DIVERG, SignalAspect2.DIVERG,
      SignalAspect2.DIVERG_CAUTION, SignalAspect2.DIVERG_PRE_DIVERG),
   /**
    * British four aspect home
    */
   UK_H4A(Messages.translate("signal.type.home") + " 4 aspect", SignalStandard.UK,
      SignalFunction.HOME, ContactMode.SINGLE, SignalAspect2.DANGER, SignalAspect2.CLEAR,
      SignalAspect2.CAUTION, SignalAspect2.PRE_CAUTION, SignalAspect2.PRE_DIVERG,
      SignalAspect2.ADV_DIVERG),
   /**
    * British four aspect home, diverging
    */
   UK_H4A_DV(Messages.translate("signal.type.home") + " 4 aspect, diverging", SignalStandard.UK,
      SignalFunction.HOMED, ContactMode.SINGLE, SignalAspect2.DANGER, SignalAspect2.CLEAR,
      SignalAspect2.CAUTION, SignalAspect2.PRE_CAUTION, SignalAspect2.PRE_DIVERG,
      SignalAspect2.ADV_DIVERG, SignalAspect2.DIVERG, SignalAspect2.DIVERG_CAUTION,
      SignalAspect2.DIVERG_PRE_CAUTION, SignalAspect2.DIVERG_PRE_DIVERG),
   /**
    * US searchlight, 1 head
    */
   US_SL_1H("Searchlight 1 head", SignalStandard.US, SignalFunction.HOME, ContactMode.SINGLE,
      UsAspect.STP, UsAspect.CLR, UsAspect.APP, UsAspect.ADV_APP, UsAspect.RES),
   /**
    * US searchlight, 2 heads
    */
   US_SL_2H("Searchlight 2 heads", SignalStandard.US, SignalFunction.HOME, ContactMode.SINGLE,
      UsAspect.STP, UsAspect.CLR, UsAspect.APP, UsAspect.APP_LIM, UsAspect.APP_ADV,
      UsAspect.APP_DIV, UsAspect.APP_RES, UsAspect.ADV_APP, UsAspect.DIV_CLR,
      UsAspect.DIV_CLR_LIM, UsAspect.DIV_APP, UsAspect.DIV_ADV_APP, UsAspect.RES),
   /**
    * US searchlight, 3 heads
    */
   US_SL_3H("Searchlight 3 heads", SignalStandard.US, SignalFunction.HOME, ContactMode.SINGLE,
      UsAspect.STP, UsAspect.CLR, UsAspect.APP, UsAspect.APP_LIM, UsAspect.APP_ADV,
      UsAspect.APP_DIV, UsAspect.APP_RES, UsAspect.ADV_APP, UsAspect.DIV_CLR,
      UsAspect.DIV_CLR_LIM, UsAspect.DIV_APP, UsAspect.DIV_APP_DIV, UsAspect.DIV_ADV_APP,
      UsAspect.RES),
   /**
    * US searchlight, 1 head, low
    */
   US_SL_1L("Searchlight 1 head, low", SignalStandard.US, SignalFunction.HOME,
      ContactMode.SINGLE, UsAspect.STP, UsAspect.CLR, UsAspect.APP, UsAspect.ADV_APP,
      UsAspect.RES),
   /**
    * US searchlight, 2 heads, low
    */
   US_SL_2L("Searchlight 2 heads, low", SignalStandard.US, SignalFunction.HOME,
      ContactMode.SINGLE, UsAspect.STP, UsAspect.CLR, UsAspect.APP, UsAspect.APP_LIM,
      UsAspect.APP_ADV, UsAspect.APP_DIV, UsAspect.APP_RES, UsAspect.ADV_APP, UsAspect.DIV_CLR,
      UsAspect.DIV_CLR_LIM, UsAspect.DIV_APP, UsAspect.DIV_ADV_APP, UsAspect.RES),
   /**
    * Canadian searchlight, 1 head
    */
   CA_SL_1H("Searchlight 1 head", SignalStandard.CA, SignalFunction.HOME, ContactMode.SINGLE,
      CanadianAspect.STP, CanadianAspect.CLR, CanadianAspect.CLR_STP,
      CanadianAspect.ADV_CLR_STP),
   /**
    * Canadian searchlight, 2 heads
    */
   CA_SL_2H("Searchlight 2 heads", SignalStandard.CA, SignalFunction.HOME, ContactMode.SINGLE,
      CanadianAspect.STP, CanadianAspect.CLR, CanadianAspect.CLR_STP, CanadianAspect.CLR_LIM,
      CanadianAspect.CLR_MED, CanadianAspect.CLR_SLW, CanadianAspect.SLW_CLR,
      CanadianAspect.SLW_STP, CanadianAspect.ADV_CLR_STP, CanadianAspect.ADV_CLR_LIM,
      CanadianAspect.ADV_CLR_MED, CanadianAspect.ADV_CLR_SLW, CanadianAspect.RES),
   /**
    * Canadian searchlight, 2 heads, diverging
    */
   CA_SL_2H_DV("Searchlight 2 heads DV", SignalStandard.CA, SignalFunction.HOME,
      ContactMode.SINGLE, CanadianAspect.STP, CanadianAspect.CLR, CanadianAspect.CLR_STP,
      CanadianAspect.CLR_LIM, CanadianAspect.CLR_MED, CanadianAspect.CLR_DIV,
      CanadianAspect.DIV_CLR, CanadianAspect.DIV_STP, CanadianAspect.ADV_CLR_STP,
      CanadianAspect.ADV_CLR_LIM, CanadianAspect.ADV_CLR_MED, CanadianAspect.ADV_CLR_DIV,
      CanadianAspect.RES),
   /**
    * Canadian searchlight, 3 heads, including RES and TL/SID
    */
   CA_SL_3H("Searchlight 3 heads", SignalStandard.CA, SignalFunction.HOME, ContactMode.SINGLE,
      CanadianAspect.STP, CanadianAspect.CLR, CanadianAspect.CLR_STP, CanadianAspect.CLR_SLW,
      CanadianAspect.CLR_MED, CanadianAspect.CLR_LIM, CanadianAspect.CLR_RES,
      CanadianAspect.MED_CLR, CanadianAspect.MED_STP, CanadianAspect.MED_SLW,
      CanadianAspect.MED_MED, CanadianAspect.MED_LIM, CanadianAspect.MED_RES,
      CanadianAspect.LIM_CLR, CanadianAspect.LIM_STP, CanadianAspect.LIM_LIM,
      CanadianAspect.LIM_MED, CanadianAspect.LIM_SLW, CanadianAspect.LIM_RES,
      CanadianAspect.SLW_CLR, CanadianAspect.SLW_STP, CanadianAspect.SLW_SLW,
      CanadianAspect.SLW_MED, CanadianAspect.SLW_LIM, CanadianAspect.ADV_CLR_STP,
      CanadianAspect.ADV_CLR_LIM, CanadianAspect.ADV_CLR_MED, CanadianAspect.ADV_CLR_SLW,
      CanadianAspect.RES, CanadianAspect.TL_SID),
   /**
    * Canadian searchlight, 3 heads, diverging, including RES and TL/SID
    */
   CA_SL_3H_DV("Searchlight 3 heads DV", SignalStandard.CA, SignalFunction.HOME,
      ContactMode.SINGLE, CanadianAspect.STP, CanadianAspect.CLR, CanadianAspect.CLR_STP,
      CanadianAspect.CLR_DIV, CanadianAspect.CLR_MED, CanadianAspect.CLR_LIM,
      CanadianAspect.CLR_RES, CanadianAspect.MED_CLR, CanadianAspect.MED_STP,
      CanadianAspect.MED_DIV, CanadianAspect.MED_MED, CanadianAspect.MED_LIM,
      CanadianAspect.MED_RES, CanadianAspect.LIM_CLR, CanadianAspect.LIM_STP,
      CanadianAspect.LIM_LIM, CanadianAspect.LIM_MED, CanadianAspect.LIM_DIV,
      CanadianAspect.LIM_RES, CanadianAspect.DIV_CLR, CanadianAspect.DIV_STP,
      CanadianAspect.DIV_DIV, CanadianAspect.DIV_MED, CanadianAspect.DIV_LIM,
      CanadianAspect.ADV_CLR_STP, CanadianAspect.ADV_CLR_LIM, CanadianAspect.ADV_CLR_MED,
      CanadianAspect.ADV_CLR_DIV, CanadianAspect.RES, CanadianAspect.TL_SID),
   /**
    * Canadian searchlight, 1 head, low
    */
   CA_SL_1L("Searchlight 1 head, low", SignalStandard.CA, SignalFunction.HOME,
      ContactMode.SINGLE, CanadianAspect.STP, CanadianAspect.SLW_CLR, CanadianAspect.SLW_STP,
      CanadianAspect.RES, CanadianAspect.TL_SID),
   /**
    * Canadian searchlight, 1 head, low, diverging
    */
   CA_SL_1L_DV("Searchlight 1 head, low DV", SignalStandard.CA, SignalFunction.HOME,
      ContactMode.SINGLE, CanadianAspect.STP, CanadianAspect.DIV, CanadianAspect.DIV_CLR,
      CanadianAspect.DIV_STP),
   /**
    * Canadian searchlight, 2 heads, low, including RES and TL/SID
    */
   CA_SL_2L("Searchlight 2 heads, low", SignalStandard.CA, SignalFunction.HOME,
      ContactMode.SINGLE, CanadianAspect.STP, CanadianAspect.CLR, CanadianAspect.CLR_LIM,
      CanadianAspect.CLR_MED, CanadianAspect.CLR_SLW, CanadianAspect.LIM_CLR,
      CanadianAspect.LIM_SLW, CanadianAspect.LIM_RES, CanadianAspect.LIM_STP,
      CanadianAspect.MED_CLR, CanadianAspect.MED_LIM, CanadianAspect.MED_SLW,
      CanadianAspect.MED_RES, CanadianAspect.MED_STP, CanadianAspect.SLW_CLR,
      CanadianAspect.SLW_STP, CanadianAspect.RES, CanadianAspect.TL_SID),
   /**
    * Canadian searchlight, 2 heads, low, diverging
    */
   CA_SL_2L_DV("Searchlight 2 heads, low DV", SignalStandard.CA, SignalFunction.HOME,
      ContactMode.SINGLE, CanadianAspect.STP, CanadianAspect.CLR, CanadianAspect.CLR_LIM,
      CanadianAspect.CLR_MED, CanadianAspect.CLR_DIV, CanadianAspect.LIM_CLR,
      CanadianAspect.LIM_DIV, CanadianAspect.LIM_RES, CanadianAspect.LIM_STP,
      CanadianAspect.MED_CLR, CanadianAspect.MED_LIM, CanadianAspect.MED_DIV,
      CanadianAspect.MED_RES, CanadianAspect.MED_STP, CanadianAspect.DIV,
      CanadianAspect.DIV_CLR, CanadianAspect.DIV_STP),
   /**
    * Road traffic light
    */
   CAR(Messages.translate("signal.type.road"), SignalStandard.ROAD, SignalFunction.HOME,
      ContactMode.SINGLE, SignalState.STOP, SignalState.GO, SignalState.EXPECT_STOP,
      SignalState.EXPECT_GO, SignalState.SIGHT);

   /**
    * Display text built once in the constructor from the standard's label and the given text.
    * toString returns it.
    */
   private final String label;
   /**
    * Signal standard. It supplies the default aspect, the empty aspect, the aspect class and the
    * alignment, and it steers the failsafe bound in the default buildLampSlots.
    */
   private final SignalStandard region;
   private final SignalFunction function;
   /**
    * Decides the shape of getRepeatModeFor's answer: NONE, ALL, or deferral to each node.
    */
   private final ContactMode repeatMode;
   /**
    * Kept in declared order. Lamp slot numbers are derived from this order, so reordering a
    * constant's aspects renumbers its slots.
    */
   private final ImmutableList<RouteSegment> aspects;
   /**
    * Lamp mapping built once from the aspect list. It backs getKind and getType.
    */
   private final StateMapping checker;

   /**
    * @param aText name
    * @param aNodeType signal standard
    * @param type signal function
    * @param aRepeatMode repeat mode of the aspects
    * @param aAspects possible aspects
    */
   SignalType(final String aText, final SignalStandard aNodeType,
      final SignalFunction type, final ContactMode aRepeatMode,
      final RouteSegment... aAspects)
   {
      // An empty standard label leaves the text alone. Otherwise the two are joined with a spaced
      // colon, so a standard labelled X and a text Y give "X : Y".
      final String lRegion = aNodeType.getLabel();
      if (lRegion.length() > 0)
      {
         label = lRegion + " : " + aText;
      }
      else
      {
         label = aText;
      }
      // region must be set before buildLampSlots runs at the end of the constructor, because the
      // default version reads it to pick the failsafe bound.
      region = aNodeType;
      function = type;
      repeatMode = aRepeatMode;
      // The list is copied into an immutable list before slots are built, so the slot table and
      // getAspects see the same order.
      aspects = ImmutableList.copyOfArray(aAspects);
      // Overrides of buildLampSlots run here during construction. They may read only the fields
      // assigned above and must not use checker, which is not yet set.
      checker = StateMapping.of(DeviceType.SIGNAL, buildLampSlots(aspects));
   }

   /**
    * Final and constant, so every signal type reports DEFAULT.
    */
   public final ContentState getRule()
   {
      return ContentState.DEFAULT;
   }

   /**
    * @return true if this is a subsidiary signal
    */
   public boolean isSubsidiary()
   {
      // The answer comes from the signal function alone, so all constants sharing a function
      // agree.
      return function.isSubsidiary();
   }

   /**
    * @return default aspect
    */
   public final RouteSegment getDefaultAspect()
   {
      // Taken from the standard, so every type of one standard shares it. The warning overrides of
      // getEffectiveAspect test this aspect against the current states.
      return region.getNoneSet();
   }

   @Override public final DeviceType getType()
   {
      // Read from the lamp mapping, which the constructor built with DeviceType.SIGNAL.
      return checker.getType();
   }

   /**
    * @return class of the possible aspects
    */
   public final Class<? extends RouteSegment> getAspectClass()
   {
      // Also decided by the standard rather than by the aspect list.
      return region.getAllClass();
   }

   /**
    * @return the direction this signal is curved if at all
    */
   public Alignment getDirection()
   {
      // The default comes from the standard. The four reverse Belgian constants override it with
      // RIGHT.
      return region.getAlignment();
   }

   /**
    * @return possible aspects
    */
   public final ImmutableList<RouteSegment> getAspects()
   {
      // Returns the list held since construction, in declaration order.
      return aspects;
   }

   /**
    * @return signal standard
    */
   public final SignalStandard getRegion()
   {
      return region;
   }

   /**
    * @param aspect aspect of signal
    * @param proceed pass return value
    * @param states current device states
    * @return real signal state
    */
   public RouteSegment getEffectiveAspect(final SignalAspect aspect, final RouteSegment proceed,
      final StateMapping states)
   {
      // The default passes proceed through untouched and ignores both aspect and states. Only
      // DE_VR0_1_2, DE_VR0_1_2F, CH_L_WARNING and AT_W replace it.
      return proceed;
   }

   /**
    * @return true if switchable
    */
   public final boolean isSwitchable()
   {
      // Delegated to the signal function.
      return function.isSwitchable();
   }

   @Override public final StateMapping getKind()
   {
      // Returns the mapping built in the constructor, the same instance on every call.
      return checker;
   }

   /**
    * build light slots based on aspect list
    * 
    * @param allAspects all possible aspects
    * @return lamp mapping
    */
   protected ImmutableList<RouteOutputSet> buildLampSlots(
      final ImmutableList<RouteSegment> allAspects)
   {
      // Slot numbers form a permutation of 0 to size minus 1: the first aspect takes 1, the second
      // takes 0, and each later aspect keeps its own index.
      final int size = allAspects.size();
      final ArrayBuilder<RouteOutputSet> result = ArrayBuilder.createWithCapacity(size);
      switch (size)
      {
         // With a single aspect, as for NONE, that aspect alone takes slot 0 with the flag set.
         case 1:
         {
            // single failsafe feedback
            result.add(new RouteOutputSet(allAspects.get(0), true, 0));
            break;
         }
         // An empty aspect list yields an empty table.
         case 0:
         {
            break;
         }
         default:
         {
            // The first two aspects swap slots, and both have the flag set.
            result.add(new RouteOutputSet(allAspects.get(0), true, 1));
            result.add(new RouteOutputSet(allAspects.get(1), true, 0));

            final int failsafe;
            // Outside the GENERAL and ROAD standards only indexes below 4 get the flag, while
            // those two standards set it on every slot. For DE_KS_H's seven aspects, slots 2 and 3
            // are flagged and 4 to 6 are not. CAR, with five ROAD aspects, flags all five.
            if (region != SignalStandard.GENERAL && region != SignalStandard.ROAD)
            {
               failsafe = 4;
            }
            else
            {
               failsafe = size;
            }
            // Starts at 2 because the first two entries were added above. For size 2 the loop does
            // nothing.
            for (int i = 2; i < size; ++i)
            {
               result.add(new RouteOutputSet(allAspects.get(i), i < failsafe, i));
            }
            break;
         }
      }
      return result.build();
   }

   /**
    * Returns the composed label rather than the constant name, so name() must be used where the
    * identifier is needed.
    */
   @Override public String toString()
   {
      return label;
   }

   /**
    * @return true if direction can be selected
    */
   public boolean isDoubleSided()
   {
      // Comes from the function, like isSubsidiary and isSwitchable.
      return function.isDoubleSided();
   }

   /**
    * @return false if no signal is present
    */
   public final boolean isDefined()
   {
      // A reference check against NONE alone; the aspect list and function play no part.
      return this != NONE;
   }

   /**
    * @return empty aspect
    */
   public final RouteSegment getEmptyAspect()
   {
      // Supplied by the standard, like getDefaultAspect, but through getAllSet.
      return region.getAllSet();
   }

   /**
    * @param aNode some aspect
    * @return which nodes need to be activated for given aspect
    */
   public ContactMode getRepeatModeFor(final RouteSegment aNode)
   {
      // Mode NONE answers NONE for every node and returns before aNode is touched, so even null is
      // accepted. Mode ALL answers ALL except for hidden nodes and stop aspects, which get NONE.
      // Any other mode, SINGLE or DOUBLE in the constants above, defers to the node's own getSegment(), so aNode must then be non-null.
      if (repeatMode.isNone())
      {
         return ContactMode.NONE;
      }
      if (repeatMode.isAll())
      {
         // Hidden is tested first, so for a hidden node the stop test is short-circuited and
         // getNode is not called.
         if (aNode.isHidden() || aNode.getNode().isStopType())
         {
            return ContactMode.NONE;
         }
         return ContactMode.ALL;
      }
      return aNode.getSegment();
   }
}
