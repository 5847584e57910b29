package uz.akfadealer.desktop.common.widgets;

import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * Runs its action on the FX thread once a second while started.
 */
public class DateTimeClock {

    private final Consumer<DateTimeClock> action;
    private final Timeline timeline;

    public DateTimeClock(Consumer<DateTimeClock> action) {
        this.action = action;
        // The first run comes one second after start. Call triggerAction to run it at once.
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> triggerAction()));
        // Repeats until stop is called.
        timeline.setCycleCount(Animation.INDEFINITE);
    }

    public void start() {
        timeline.play();
    }

    public void stop() {
        timeline.stop();
    }

    /** Runs the action now, outside the schedule. */
    public void triggerAction() {
        action.accept(this);
    }
}
