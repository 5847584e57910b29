/*
 * Drives a sync screen's button, progress bar, label and text area from a sync process that may
 * run off the JavaFX thread. Each setter queues its change with Platform.runLater. The bind
 * methods tie the controls to the internal properties. Progress events go through print or the
 * per-step methods into set(Status, String), which records each message in dataMap per status. set
 * then rebuilds the whole text area as paired start/end sections in a fixed order. A sync run
 * starts with print(downloading), which creates dataMap, and ends with completed.
 */
package uz.akfadealer.desktop.app.property.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;

import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.TableName;

public class UIProgressBarProperty {

    /**
     * Receives the outcome from completed after the final UI updates have been queued.
     */
    public interface Callback {
        void result(boolean isSuccess);
    }

    /**
     * Statuses come in start/end pairs (downloading/downloaded, importing/imported, and so on)
     * that printRows joins into one section. completed stands alone.
     */
    public enum Status {
        downloading, downloaded, unpacking, unpacked,
        importing, imported,
        fixing, fixed,
        exporting, exported,
        packing, packed,
        uploading, uploaded,
        marking, marked, completed
    }

    /**
     * The four fields below back the button's disable flag, the progress value, the label text and
     * the text-area text.
     */
    private BooleanProperty btnDisable;
    private DoubleProperty pbProgress;
    private StringProperty lbText;
    private StringProperty taText;

    /**
     * Maps each status to the messages recorded for it, in arrival order. It is null until
     * print(downloading) creates it, so set(Status, String) and printRows need that call first.
     */
    public Map<Status, List<String>> dataMap;

    public UIProgressBarProperty() {
        this(false, 0, null, null);
    }

    public UIProgressBarProperty(boolean btnDisable, double pbProgress, String lbText, String taText) {
        this.btnDisable = new SimpleBooleanProperty(btnDisable);
        this.pbProgress = new SimpleDoubleProperty(pbProgress);
        this.lbText = new SimpleStringProperty(lbText);
        this.taText = new SimpleStringProperty(taText);
    }

    public boolean isBtnDisable() {
        return this.btnDisable.get();
    }

    public BooleanProperty btnDisableProperty() {
        return this.btnDisable;
    }

    /**
     * The value is applied later on the JavaFX thread, so isBtnDisable may still return the old
     * value right after this call; the other setters behave the same way.
     */
    public void setBtnDisable(boolean btnDisable) {
        Platform.runLater(() -> this.btnDisable.set(btnDisable));
    }

    public double getPbProgress() {
        return this.pbProgress.get();
    }

    public DoubleProperty pbProgressProperty() {
        return this.pbProgress;
    }

    public void setPbProgress(double pbProgress) {
        Platform.runLater(() -> this.pbProgress.set(pbProgress));
    }

    public String getLbText() {
        return this.lbText.get();
    }

    public StringProperty lbTextProperty() {
        return this.lbText;
    }

    public void setLbText(String lbText) {
        Platform.runLater(() -> this.lbText.set(lbText));
    }


    public String getTaText() {
        return this.taText.get();
    }

    public StringProperty taTextProperty() {
        return this.taText;
    }

    public void setTaText(String taText) {
        Platform.runLater(() -> this.taText.set(taText));
    }

    /**
     * Only updates the label; nothing is recorded in dataMap or the text area.
     */
    public void set(String lbText) {
        setLbText(lbText);
    }

    public void set(double pbProgress, String lbText) {
        setPbProgress(pbProgress);
        setLbText(lbText);
    }

    public void set(boolean btnDisable, double pbProgress, String lbText) {
        setBtnDisable(btnDisable);
        setPbProgress(pbProgress);
        setLbText(lbText);
    }

    /**
     * The button's disable property becomes bound, so it can no longer be set directly, and it
     * follows btnDisable from then on.
     */
    public UIProgressBarProperty bind(Button button) {
        button.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                bind(btnDisableProperty());
            }

            @Override
            protected Boolean computeValue() {
                return isBtnDisable();
            }
        });

        return this;
    }

    public UIProgressBarProperty bind(ProgressBar progressBar) {
        progressBar.progressProperty().bind(new ObjectBinding<Number>() {
            {
                bind(pbProgressProperty());
            }

            @Override
            protected Number computeValue() {
                return getPbProgress();
            }
        });
        return this;
    }

    public UIProgressBarProperty bind(Label label) {
        label.textProperty().bind(new ObjectBinding<String>() {
            {
                bind(lbTextProperty());
            }

            @Override
            protected String computeValue() {
                return getLbText();
            }
        });
        return this;
    }

    public UIProgressBarProperty bind(TextArea textArea) {
        textArea.textProperty().bind(new ObjectBinding<String>() {
            {
                bind(taTextProperty());
            }

            @Override
            protected String computeValue() {
                return getTaText();
            }
        });

        return this;
    }

    public UIProgressBarProperty bind(Button button, ProgressBar progressBar, Label label, TextArea textArea) {
        return bind(button).bind(progressBar).bind(label).bind(textArea);
    }

    /**
     * Accepts only start statuses plus downloaded, unpacked, fixed, packed and uploaded. imported,
     * exported, marked and completed are ignored here because they have their own methods that
     * carry row counts or the outcome.
     */
    public void print(Status status) {

        /* Filter */
        if (!Arrays.asList(
                Status.downloading,
                Status.downloaded,
                Status.unpacking,
                Status.unpacked,
                Status.importing,
                Status.fixing,
                Status.fixed,
                Status.exporting,
                Status.packing,
                Status.packed,
                Status.uploading,
                Status.uploaded,
                Status.marking).contains(status))
            return;
        // downloading begins a run: the button is disabled, the bar becomes indeterminate
        // (negative progress) and earlier messages are discarded.
        if (status.equals(Status.downloading)) {
            this.setBtnDisable(true);
            this.setPbProgress(-1);
            dataMap = new HashMap<>();
        } else if (status.equals(Status.unpacking)) {
            this.setPbProgress(-1);
        }

        // The message key is built from the status name, for example "ui.text.sync.unpacking".
        String text = StringConfig.getValue(String.format("ui.text.sync.%s", status));
        this.set(status, text);
    }

    /**
     * Sets the bar to the fraction read, for example 512 of 2048 bytes gives 0.25. With totalBytes
     * 0 the double division gives NaN or Infinity rather than an exception.
     */
    public void downloaded(long readBytes, long totalBytes) {
        this.setPbProgress(readBytes * 1.0 / totalBytes);
    }

    /**
     * Builds a row-count message with the table's display name, looked up by the key
     * "ui.text.sync.table." plus the table name. It is recorded under imported, so it joins the
     * importing section.
     */
    public void imported(long importedRow, long totalRow, TableName tableName) {
        String text = StringConfig.formatValue("ui.text.sync._of_importedIn_",
                importedRow,
                totalRow,
                StringConfig.getValue(String.format("ui.text.sync.table.%s", tableName)));

        this.set(Status.imported, text);
    }

    public void exported(long totalRow, TableName tableName) {
        String text = StringConfig.formatValue("ui.text.sync._exportedIn_",
                totalRow,
                StringConfig.getValue(String.format("ui.text.sync.table.%s", tableName)));

        this.set(Status.exported, text);
    }

    public void marked(long markedRow, long totalRow, TableName tableName) {
        String text = StringConfig.formatValue("ui.text.sync._of_markedIn_",
                markedRow,
                totalRow,
                StringConfig.getValue(String.format("ui.text.sync.table.%s", tableName)));

        this.set(Status.marked, text);
    }

    /**
     * Re-enables the button and empties the bar before recording the outcome message. The callback
     * runs right away on the calling thread, before the queued UI changes are applied, and must
     * not be null.
     */
    public void completed(boolean isSuccess, Callback callback) {
        this.setBtnDisable(false);
        this.setPbProgress(0);
        String text = isSuccess
                ? StringConfig.getValue("ui.text.sync.successfullyCompleted")
                : StringConfig.getValue("ui.text.sync.unsuccessfullyCompleted");
        set(Status.completed, text);
        callback.result(isSuccess);
    }


    /**
     * Returns the first message recorded for start, followed by every message for end. The first
     * end message goes on the same line; later ones go on new lines, padded with spaces to the
     * first message's length so they line up. For example, "Importing" with end messages "A" and
     * "B" gives "Importing A" and then "B" on the next line, preceded by ten spaces (nine of
     * padding plus the separating space). Returns null when start has no messages.
     */
    public String printRows(Status start, Status end) {
        String result = null;

        List<String> list1 = dataMap.get(start);
        List<String> list2 = dataMap.get(end);
        if (start == null || list1 == null) return result;

        result = list1.get(0);

        int len = result.length();

        // With no end status, as for completed, or no end messages yet, only the start line is
        // shown.
        if (end == null || list2 == null) return result;

        // later rows are indented to line up after the first row's text
        for (int i = 0; i < list2.size(); i++) {
            if (i == 0)
                result = String.format("%s %s", result, list2.get(i));
            else
                result = String.format("%s\n%s %s", result, String.format("%" + len + "s", ""), list2.get(i));
        }

        return result;
    }

    /**
     * Records the message, shows it alone in the label, and regenerates the full text area from
     * every section so the area always reflects all of dataMap.
     */
    public void set(Status status, String lbText) {

        if (dataMap.get(status) == null)
            dataMap.put(status, new ArrayList<>());

        dataMap.get(status).add(lbText);

        String txtDownload = printRows(Status.downloading, Status.downloaded);
        String txtUnpack = printRows(Status.unpacking, Status.unpacked);
        String txtImport = printRows(Status.importing, Status.imported);
        String txtFix = printRows(Status.fixing, Status.fixed);
        String txtExport = printRows(Status.exporting, Status.exported);
        String txtPack = printRows(Status.packing, Status.packed);
        String txtUpload = printRows(Status.uploading, Status.uploaded);
        String txtMark = printRows(Status.marking, Status.marked);
        String txtComplete = printRows(Status.completed, null);

        // Every section after download is separated by a blank line; sections with no messages
        // collapse to empty strings and leave no gap.
        txtUnpack = txtUnpack != null ? String.format("\n\n%s", txtUnpack) : "";
        txtImport = txtImport != null ? String.format("\n\n%s", txtImport) : "";
        txtFix = txtFix != null ? String.format("\n\n%s", txtFix) : "";
        txtExport = txtExport != null ? String.format("\n\n%s", txtExport) : "";
        txtPack = txtPack != null ? String.format("\n\n%s", txtPack) : "";
        txtUpload = txtUpload != null ? String.format("\n\n%s", txtUpload) : "";
        txtMark = txtMark != null ? String.format("\n\n%s", txtMark) : "";
        txtComplete = txtComplete != null ? String.format("\n\n%s", txtComplete) : "";

        this.setLbText(lbText);
        this.setTaText(String.join("",
                txtDownload,
                txtUnpack,
                txtImport,
                txtFix,
                txtExport,
                txtPack,
                txtUpload,
                txtMark,
                txtComplete));
    }
}
