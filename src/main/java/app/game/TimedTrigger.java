package app.game;

// Trigger that switches the game to state 40 when ball A touches it.
public final class TimedTrigger extends Trigger {
    public final void reset() {
        kind = 20;
    }

    public final void update() {
        // State 40 is set on every tick ball A overlaps, not just the first.
        if (overlaps(GameCore.ballA)) {
            GameCore.setState(40);
        }
    }
}
