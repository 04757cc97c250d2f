package galsaren.s600.api.consts;

/**
 * This class holds all the possible Meter Connection States.
 */

public class ConnectionState {
    /**
     * Plain int codes; the private constructor prevents any instance.
     */
    public static final int NONE = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private ConnectionState() {
        super();
    }
}
