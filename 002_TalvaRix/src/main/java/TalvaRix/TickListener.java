package TalvaRix;

/**
 * TickListener Interface
 */

public interface TickListener {
    void tick();
}
