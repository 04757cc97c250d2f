package galsaren.s600.api.consts;

/**
 * This class holds all the possible meter State Changes.
 */

public class StateChange {
    public static final int VACANT = 0;
    public static final int HIRED = 1;
    public static final int TIME_OFF = 2;
    /**
     * Value 3 means payments here, whereas ActiveState uses 3 for Statistics.
     */
    public static final int TIME_OFF_PAYMENTS = 3;

    private StateChange() {
        super();
    }
}
