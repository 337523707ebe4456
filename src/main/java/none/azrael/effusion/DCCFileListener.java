package none.azrael.effusion;

/** Is told of each DCCFileEvent of a DCC file transfer it is registered with. */
public interface DCCFileListener
{
    /**
     * The event's type, read with getType(), tells COMPLETED from ABORTED and other kinds.
     */
    void handleDCCFileEvent(DCCFileEvent ev);
}
