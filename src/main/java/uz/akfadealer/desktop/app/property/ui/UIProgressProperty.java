/*
 * Tracks two running counts and a progress value for a background task and pushes them to a label
 * and a progress indicator. Every setter queues its change with Platform.runLater, so counts
 * change on the JavaFX thread after the call returns. The bind methods attach the controls once,
 * and later setter calls update them through the bindings.
 */
package uz.akfadealer.desktop.app.property.ui;

import javafx.application.Platform;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

public class UIProgressProperty {

    private IntegerProperty totalGet;
    private IntegerProperty totalSaved;
    private IntegerProperty progress;

    public UIProgressProperty(int totalGet, int totalSaved, int progress) {
        this.totalGet = new SimpleIntegerProperty(totalGet);
        this.totalSaved = new SimpleIntegerProperty(totalSaved);
        this.progress = new SimpleIntegerProperty(progress);
    }

    public int getTotalGet() {
        return this.totalGet.get();
    }

    public IntegerProperty totalGetProperty() {
        return this.totalGet;
    }

    public void setTotalGet(int totalGet) {
        Platform.runLater(() -> this.totalGet.set(totalGet));
    }

    public int getTotalSaved() {
        return this.totalSaved.get();
    }

    public IntegerProperty totalSavedProperty() {
        return this.totalSaved;
    }

    public void setTotalSaved(int totalSaved) {
        Platform.runLater(() -> this.totalSaved.set(totalSaved));
    }

    public int getProgress() {
        return this.progress.get();
    }

    public IntegerProperty progressProperty() {
        return this.progress;
    }

    public void setProgress(int progress) {
        Platform.runLater(() -> this.progress.set(progress));
    }

    /**
     * Adds to the value currently visible. A set still queued on the JavaFX thread is not yet
     * included, so successive appends from a worker thread each start from the last applied value.
     */
    public void appendTotalGet(int totalGet) {
        setTotalGet(getTotalGet() + totalGet);
    }

    public void appendTotalSaved(int totalSaved) {
        setTotalSaved(getTotalSaved() + totalSaved);
    }

    public void setValue(int totalGet, int totalSaved, int progress) {
        setTotalGet(totalGet);
        setTotalSaved(totalSaved);
        setProgress(progress);
    }

    /**
     * Shows both counts as a pair, for example totals 12 and 10 give "(12,10)". The label is
     * recomputed when either count changes.
     */
    public UIProgressProperty bind(Label label) {
        label.textProperty().bind(new ObjectBinding<String>() {
            {
                bind(totalGetProperty(), totalSavedProperty());
            }

            @Override
            protected String computeValue() {
                return String.format("(%s,%s)", getTotalGet(), getTotalSaved());
            }
        });
        return this;
    }

    /**
     * The integer progress is used directly as the indicator's value. In JavaFX, 0 shows empty, 1
     * or more shows complete, and a negative value shows indeterminate, so no fraction between 0
     * and 1 is possible.
     */
    public UIProgressProperty bind(ProgressIndicator progressIndicator) {
        progressIndicator.progressProperty().bind(new ObjectBinding<Number>() {
            {
                bind(progressProperty());
            }

            @Override
            protected Number computeValue() {
                return getProgress();
            }
        });
        return this;
    }

    public UIProgressProperty bind(Label label, ProgressIndicator progressIndicator) {
        bind(label);
        bind(progressIndicator);
        return this;
    }
}
