package galsaren.s600.api.consts;

/**
 * This class holds all the possible MeterActive States.
 */

public class ActiveState {
    /**
     * Values 0-3 match MeterStatus.setActiveState; 3 means Statistics here.
     */
    public static final int VACANT = 0;
    public static final int HIRED = 1;
    public static final int TIME_OFF = 2;
    public static final int STATISTICS = 3;

    private ActiveState() {
        super();
    }
}
