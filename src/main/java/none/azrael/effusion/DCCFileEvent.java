package none.azrael.effusion;

/** Data class for encapsulating information about DCC file transfers. */
public class DCCFileEvent
{

    // Types of DCC File Events:
    public static final int INITIATED = 0;
    /**
     * Event kinds; SEND and RECV are not kinds themselves but are passed as the int argument of
     * INITIATED to give the direction.
     */
    public static final int CONNECTED = 1;
    public static final int ABORTED = 2;
    public static final int COMPLETED = 3;
    public static final int CANCELLED = 4;
    public static final int BYTESRECV = 5;
    public static final int BYTESSENT = 6;
    public static final int TOTALBYTES = 7;
    public static final int SEND = 8;
    public static final int RECV = 9;

    // Data fields:
    int type;
    /**
     * Message text for ABORTED, otherwise null.
     */
    String strArg;
    /**
     * Byte count for TOTALBYTES, BYTESRECV and BYTESSENT; the direction for INITIATED; otherwise
     * 0.
     */
    int intArg;


    /** Creates new DCCFileEvent. */
    public DCCFileEvent(int type, String strArg, int intArg) {
        this.type = type;
        this.strArg = strArg;
        this.intArg = intArg;
    }

    public int getType() {
        return type;
    }

    public String getStringArg() {
        return strArg;
    }

    public int getIntArg() {
        return intArg;
    }
}
