/*
 * Runs an action on the JavaFX thread after each delay, for cycleCount cycles, logging the info
 * text before each run. start plays the timeline, and stop halts it and resets it, so a later
 * start begins a fresh cycle count.
 */
package uz.akfadealer.desktop.common.widgets;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

public class TaskManager {

	private final Timeline timeline;

	private Action action;

	public TaskManager(Action action, Duration time, int cycleCount, String info) {
		this.action = action;
		timeline = new Timeline(new KeyFrame(time, event -> {
			System.out.println(String.format("### TASK MANAGER ### >>> %s", info));
			if (action != null) {
				action.onAction();
			}
		}));
		timeline.setCycleCount(cycleCount);
	}

	public final void start() {
		timeline.play();
	}

	public final void stop() {
		timeline.stop();
	}

	public interface Action {
		void onAction();
	}
}
