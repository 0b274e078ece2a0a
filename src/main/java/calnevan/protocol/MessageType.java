package calnevan.protocol;

/**
 * CalneVan message types by message code.
 */
public enum MessageType {

    SYS_GET_MAGIC('\u0001', 6),
    SYS_GET_P_VERSION('\u0002', 6),
    SYS_ENABLE('\u0003', 0),
    SYS_DISABLE('\u0004', 0),
    SYS_GET_UNIQUE_ID('\u0005', 15),
    SYS_GET_SW_VERSION('\u0006', 7),
    SYS_PING('\u0007', 5),
    SYS_IDENTIFY('\b', 5),
    SYS_RESET('\t', 0),
    GET_PKT_CAPACITY('\n', 5),
    NODETAB_GETALL('\u000b', 5),
    NODETAB_GETNEXT('\f', 13),
    NODE_CHANGED_ACK('\r', 0),
    SYS_GET_ERROR('\u000e', 10),
    FW_UPDATE_OP('\u000f', 6),
    FEATURE_GETALL('\u0010', 5),
    FEATURE_GETNEXT('\u0011', 6),
    FEATURE_GET('\u0012', 6),
    FEATURE_SET('\u0013', 6),
    VENDOR_ENABLE('\u0014', 5),
    VENDOR_DISABLE('\u0015', 5),
    VENDOR_SET('\u0016', 32),
    VENDOR_GET('\u0017', 32),
    SYS_CLOCK('\u0018', 0),
    STRING_GET('\u0019', 31),
    STRING_SET('\u001a', 31),
    BM_GET_RANGE(' ', 21),
    BM_MIRROR_MULTIPLE('!', 21),
    BM_MIRROR_OCC('"', 5),
    BM_MIRROR_FREE('#', 5),
    BM_ADDR_GET_RANGE('$', 0),
    BM_GET_CONFIDENCE('%', 7),
    BM_MIRROR_POSITION('&', 9),
    BOOST_OFF('0', 5),
    BOOST_ON('1', 5),
    BOOST_QUERY('2', 5),
    ACCESSORY_SET('8', 9),
    ACCESSORY_GET('9', 9),
    ACCESSORY_PARA_SET(':', 9),
    ACCESSORY_PARA_GET(';', 9),
    LC_PORT_QUERY_ALL('?', 0),
    LC_OUTPUT('@', 7),
    LC_CONFIG_SET('A', 101),
    LC_CONFIG_GET('B', 10),
    LC_KEY_QUERY('C', 6),
    LC_PORT_QUERY('D', 7),
    LC_CONFIGX_GET_ALL('E', 0),
    LC_CONFIGX_GET('F', 40),
    LC_CONFIGX_SET('G', 40),
    LC_MACRO_HANDLE('H', 6),
    LC_MACRO_SET('I', 10),
    LC_MACRO_GET('J', 10),
    LC_MACRO_PARA_SET('K', 10),
    LC_MACRO_PARA_GET('L', 10),
    CS_ALLOCATE('`', 0),
    CS_SET_STATE('b', 5),
    CS_DRIVE('d', 7),
    CS_ACCESSORY('e', 7),
    CS_BIN_STATE('f', 7),
    CS_POM('g', 10),
    CS_RC_PLUS('h', 11),
    CS_PROG('o', 5),
    LOCAL_LOGON_ACK('p', 0),
    LOCAL_PING('q', 0),
    LOCAL_LOGON_REJECTED('r', 0),
    LOCAL_ACCESSORY('s', 0),
    LOCAL_SYNC('t', 0),
    LOCAL_DISCOVER('u', 0),
    SYS_MAGIC('\u0081'),
    SYS_PONG('\u0082'),
    SYS_P_VERSION('\u0083'),
    SYS_UNIQUE_ID('\u0084'),
    SYS_SW_VERSION('\u0085'),
    SYS_ERROR('\u0086'),
    SYS_IDENTIFY_STATE('\u0087'),
    NODETAB_COUNT('\u0088'),
    NODETAB('\u0089'),
    PKT_CAPACITY('\u008a'),
    NODE_NA('\u008b'),
    NODE_LOST('\u008c'),
    NODE_NEW('\u008d'),
    STALL('\u008e'),
    FW_UPDATE_STAT('\u008f'),
    FEATURE('\u0090'),
    FEATURE_NA('\u0091'),
    FEATURE_COUNT('\u0092'),
    VENDOR('\u0093'),
    VENDOR_ACK('\u0094'),
    STRING('\u0095'),
    BM_OCC('\u00a0'),
    BM_FREE('\u00a1'),
    BM_MULTIPLE('\u00a2'),
    BM_ADDRESS('\u00a3'),
    BM_ACCESSORY('\u00a4'),
    BM_CV('\u00a5'),
    BM_SPEED('\u00a6'),
    BM_CURRENT('\u00a7'),
    BM_XPOM('\u00a8'),
    BM_CONFIDENCE('\u00a9'),
    BM_DYN_STATE('\u00aa'),
    BM_RC_PLUS('\u00ab'),
    BM_POSITION('\u00ac'),
    BOOST_STAT('\u00b0'),
    BOOST_CURRENT('\u00b1'),
    BOOST_DIAGNOSTIC('\u00b2'),
    NEW_DECODER('\u00b3'),
    ID_SEARCH_ACK('\u00b4'),
    ADDR_CHANGE_ACK('\u00b5'),
    ACCESSORY_STATE('\u00b8'),
    ACCESSORY_PARA('\u00b9'),
    ACCESSORY_NOTIFY('\u00ba'),
    LC_STAT('\u00c0'),
    LC_NA('\u00c1'),
    LC_CONFIG('\u00c2'),
    LC_KEY('\u00c3'),
    LC_WAIT('\u00c4'),
    LC_CONFIGX('\u00c5'),
    LC_MACRO_STATE('\u00c8'),
    LC_MACRO('\u00c9'),
    LC_MACRO_PARA('\u00ca'),
    CS_ALLOC_ACK('\u00e0'),
    CS_STATE('\u00e1'),
    CS_DRIVE_ACK('\u00e2'),
    CS_ACCESSORY_ACK('\u00e3'),
    CS_POM_ACK('\u00e4'),
    CS_DRIVE_MANUAL('\u00e5'),
    CS_DRIVE_EVENT('\u00e6'),
    CS_ACCESSORY_MANUAL('\u00e7'),
    CS_RCPLUS_ACK('\u00e8'),
    CS_PROG_STATE('\u00ef'),
    LOCAL_LOGON('\u00f0'),
    LOCAL_PONG('\u00f1'),
    LOCAL_LOGOFF('\u00f2'),
    LOCAL_ANNOUNCE('\u00f3'),
    LOCAL_PROTOCOL_SIGNATURE('\u00fe'),
    LOCAL_LINK('\u00ff'),
    /** Fallback for unknown codes. */
    NOP((char) 0x00);

    private static final MessageType[] BY_CODE = new MessageType[256];

    static {
        for (final MessageType mt : values()) {
            BY_CODE[mt.code] = mt;
        }
    }

    private final int code;
    private final int length;

    private MessageType(final char b) {
        this(b, 0);
    }

    private MessageType(final char b, final int size) {
        code = b;
        length = size;
    }

    /**
     * Translate a message type byte into an instance of a MessageType enum
     * constant.
     *
     * @param code
     *            The message type byte.
     * @return The corresponding MessageType enum value, or else if the given
     *         byte is not known, NOP.
     */
    public static MessageType fromCode(final int code) {
        final MessageType msgType = BY_CODE[code & 0xff];
        return msgType == null ? NOP : msgType;
    }

    public boolean isError() {
        return this == SYS_ERROR;
    }

    public int getCode() {
        return code;
    }

    public boolean isLocalMessage() {
        return (code & 0x70) == 0x70;
    }

    public boolean isStall() {
        return this == STALL;
    }
}
