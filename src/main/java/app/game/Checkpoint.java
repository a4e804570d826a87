package app.game;

/**
 * Checkpoint that activates only when its order is higher than the order of
 * the current checkpoint.
 */
public final class Checkpoint extends Trigger {
    public final void reset() {
        kind = 22;
    }

    public final void update() {
        // Only a checkpoint with a higher order takes over, so passing back through an earlier one
        // does nothing.
        if(GameCore.activeMarker.order < order && overlaps(GameCore.ballA)) {
            GameCore.activeMarker = this;
            GameCore.ballA.setPosition(x, y);
            GameCore.bonusTime = GameCore.timeLeft;
            GameCore.elapsedTime = GameCore.elapsedTime + (GameCore.timeLeftSaved - GameCore.timeLeft);
            GameCore.setState(57);
        }
    }
}
