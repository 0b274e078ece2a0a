package app.p50x;

/**
 * Command bytes of the P50X binary protocol. Every real code lies between 0x80 and 0xFE, so its
 * low seven bits identify it.
 */
public enum OpCode {

    LOK(0x80),          //Loco control
    LOKX(0x81),         //Loco control extended
    LOKSTS(0x84),       //Loco status
    LOKCFG(0x85),       //Loco configure
    LOKCFGSET(0x86),    //Loco configure set
    M3SID(0x87),        //Loco SID write
    
    FUNC(0x88),         //Function control
    FUNCX(0x89),        //Function control extended
    FUNC34(0x8A),       //Function control 34

    
    FUNCSTS(0x8C),      //Function status
    FUNCXSTS(0x8D),     //Function extended status
    FUNC34STS(0x8E),    //Function 34 status

    TRNT(0x90),         //Turnout
    TRNTX(0x91),        //Turnout extended
    TRNTFREE(0x93),     //Free the turnout
    TRNTSTS(0x94),      //Turnout status
    TRNTGRP(0x95),      
    
    SENSOR(0x98),       //Sensor status
    SENSOFF(0x99),      //Sensor off

    S88PGET(0x9C),      //S88 get value
    S88PSET(0x9D),      //S88 set value
    S88TIM(0x9E),       //S88 timing
    S88CNT(0x9F),       //S88 count

    VER(0xA0),          //Version info
    P50XCH(0xA1),
    STATUS(0xA2),       //System status
    SOGET(0xA4),
    HALT(0xA5),         //Halt
    PWROFF(0xA6),       //Power off
    PWRON(0xA7),        //Power on
    CLKSET(0xC0),       //Set clock
    CLKGET(0xC0),       //Get clock
    NOP(0xC4),          //No operation
    P50LEN1(0xC6),

    P50LEN2(0xC7),

    EVENT(0xC8),
    
    EVTLOK(0xC9),       //Event: locomotive status
    EVTTRN(0xCA),       //Event: turnout changed
    EVTSEN(0xCB),       //Event: sensor status
    EVTIR(0xCC),
    EVTLN(0xCD),
    EVTPT(0xCE),        //Event: programming track
    EVTTKR(0xCF),

    EVTMEM(0xD0),

    DCC_PAWX(0xD8),     //DCC paged write extended
    DCC_PARX(0xD9),     //DCC paged read extended 
    DCC_PDR(0xDA),      //DCC direct mode read
    DCC_PAR(0xDB),      //DCC paged read 
    DCC_PD(0xDE),       //DCC direct mode write 

    DCC_PA(0xDF),       //DCC paged write

    PT_STS(0xE0),
    PT_ON(0xE1),        //Programming track on
    PT_OFF(0xE2),       //Programming track off

    PT_DCCRR(0xEC),     //Read register (DCC) 
    PT_DCCWR(0xED),     //Write register (DCC)
    PT_DCCRP(0xEE),     //Read paged (DCC)
    PT_DCCWP(0xEF),     //Write paged (DCC)
    PT_DCCRD(0xF0),     //Read direct (DCC)
    PT_DCCWD(0xF1),     //Write direct (DCC)
    PT_DCCRB(0xF2),     //Read with bit support (DCC)
    PT_DCCWB(0xF3),     //Write with bit support (DCC)
    
    PT_TERM(0xFE),       //Terminate task 
    /**
     * A negative code marks UNKNOWN as invalid, so it never takes a slot of its own.
     */
    UNKNOWN(-1);
    
    /**
     * Indexed by code & 0x7f; for example, VER at 0xA0 uses slot 0x20.
     */
    private static final OpCode[] BY_CODE = new OpCode[128];
    
    static {
        // When two constants share a slot, the one declared later stays in it.
        for (OpCode operation : values()) {
            if (operation.isValid()) {
                BY_CODE[operation.code & 0x7f] = operation;
            }
        }
        // Empty slots are set to UNKNOWN, so a lookup never returns null.
        for (int i = 0; i < BY_CODE.length; i++) {
            if (BY_CODE[i] == null) {
                BY_CODE[i] = UNKNOWN;
            }
        }
    }
    private final int code;

    private OpCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isValid() {
        return code >= 0;
    }
}
