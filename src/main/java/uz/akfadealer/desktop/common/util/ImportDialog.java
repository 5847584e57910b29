/*
 * Shows a modal, screen-sized transparent dialog where the user picks an Excel workbook, and
 * returns that file or null. open clears the shared static selectedFile, builds the title, the
 * chooser row and the save/cancel buttons, then box lays them out in a grid and boxDialog wraps
 * the grid in a scene and blocks in showAndWait until a button closes the dialog. The choose
 * handler writes selectedFile, save closes only once a file is set, and cancel clears it before
 * closing, so after the blocking call returns selectedFile holds the answer. Since the dialog and
 * the file are static fields, the code assumes only one dialog is open at a time.
 */
package uz.akfadealer.desktop.common.util;

import java.io.File;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class ImportDialog {

    private static final Screen screen = Screen.getPrimary();
    /**
     * Visual bounds of the primary screen, read once when the class loads; MyDialog covers exactly
     * this area.
     */
    private static final Rectangle2D windows = screen.getVisualBounds();
    /**
     * Static so the button handlers built in open can close the stage that boxDialog creates
     * later; each open call replaces it.
     */
    private static MyDialog dialog;

    /**
     * Shared by the chooser handler, both buttons and open's return value.
     */
    private static File selectedFile;

    private static void openFile(File file) {
        Link.file(file);
    }

    /**
     * Starts in the user's home folder and offers only .xlsx or .xls filters; showOpenDialog
     * blocks and gives null when the user cancels.
     */
    private static File fileChooser(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(StringConfig.getValue("text.selectExcelEile"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Book Excel (*.xlsx)", "*.xlsx"),
                new FileChooser.ExtensionFilter("Book Excel 97-2003 (*.xls)", "*.xls")
        );

        File selectedFile = fileChooser.showOpenDialog(window);
        return selectedFile;
    }

    private static Label title(String text) {
        Label lblTitle = new Label(text);
        lblTitle.getStyleClass().add("title-dialogs");
        return lblTitle;
    }

    /**
     * sampleFile is a path that becomes a File only when the hyperlink is clicked, and Link.file
     * receives it.
     */
    private static VBox choose(String sampleFile) {
        Label lblActionStatus = new Label();
        Hyperlink linkSample = new Hyperlink(
                StringConfig.getValue("text.sampleFile")
        );
        linkSample.getStyleClass().add("link");
        linkSample.setOnAction(event -> {
            openFile(new File(sampleFile));
        });

        Button btnChoose = new Button(
                StringConfig.getValue("button.choose")
        );
        btnChoose.getStyleClass().add("bt-ok");
        btnChoose.setOnAction(event -> {
            // The window is taken from the clicked button, so the native chooser is owned by the
            // dialog stage.
            Node source = (Node) event.getSource();
            Window stage = source.getScene().getWindow();

            selectedFile = fileChooser(stage);

            // A cancelled chooser writes null back, so a file picked earlier in the same dialog is
            // lost and save then does nothing.
            if (selectedFile != null) {
                lblActionStatus.setText(
                        StringConfig.formatValue("text.fileSelected", selectedFile.getName())
                );
            } else {
                lblActionStatus.setText(StringConfig.getValue("text.fileSelectionCancelled"));
            }
        });

        HBox hboxChoose = new HBox(btnChoose, lblActionStatus);
        hboxChoose.getStyleClass().add("box-message");

        VBox vboxChoose = new VBox(hboxChoose, linkSample);
        vboxChoose.getStyleClass().add("box-message");
        return vboxChoose;
    }

    /**
     * Blocks until the dialog closes; text becomes the title, and the result is the picked file or
     * null after cancel.
     */
    public static File open(String text, String sampleFile) {
        // Forget the file picked in a previous dialog
        selectedFile = null;

        Button yes = new Button(
                StringConfig.getValue("button.save")
        );
        yes.setOnAction(event -> {
            // Save is ignored until a file has been chosen, so the dialog stays open.
            if (selectedFile != null) {
                dialog.close();
            }
        });
        yes.getStyleClass().add("bt-yes");

        Button no = new Button(
                StringConfig.getValue("button.cancel")
        );
        no.setOnAction(event -> {
            // Cleared so open returns null even when a file had been chosen.
            selectedFile = null;
            dialog.close();
        });
        no.getStyleClass().add("bt-no");

        HBox box = new HBox();
        box.getStyleClass().add("box-action-dialog");
        box.getChildren().addAll(yes, no);

        // box leads to showAndWait, so the return below runs only after the dialog has closed.
        box(
                title(text),
                choose(sampleFile),
                box
        );

        return selectedFile;
    }

    /**
     * Title sits at column 0 row 0, the chooser spans both columns in row 1, and the buttons sit
     * in column 1 row 2; the second column grows, so the buttons end up on the right.
     */
    private static void box(Label title, VBox choose, HBox action) {
        GridPane grid = new GridPane();
        grid.add(title, 0, 0);
        grid.add(choose, 0, 1, 2, 1);
        grid.add(action, 1, 2);
        grid.getStyleClass().add("box-grid");
        // Keeps the grid at its preferred size instead of stretching over the screen-sized stage.
        grid.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.NEVER);
        ColumnConstraints columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(columnConstraints1, columnConstraints2);

        HBox boxCentral = new HBox(grid);
        boxCentral.getStyleClass().add("box-msg");
        Resize.margin(boxCentral, 0d);

        AnchorPane boxMain = new AnchorPane(boxCentral);
        boxMain.setStyle("-fx-background-color: rgba(0, 0, 0, 0.0);");
        Resize.margin(boxMain, 0d);

        boxDialog(boxMain);
    }

    private static void boxDialog(AnchorPane pane) {
        Scene scene = new Scene(pane);
        scene.getStylesheets().add("css/dialog.css");
        // Together with the TRANSPARENT stage style, only the styled panes are painted.
        scene.setFill(Color.TRANSPARENT);
        dialog = new MyDialog(new Stage(), scene);
        dialog.display();
    }

    /**
     * Undecorated, transparent, application-modal stage placed over the primary screen's visual
     * bounds.
     */
    private static class MyDialog extends Stage {

        public MyDialog(Stage stage, Scene scene) {
            initStyle(StageStyle.TRANSPARENT);
            initModality(Modality.APPLICATION_MODAL);
            initOwner(stage);
            setX(windows.getMinX());
            setY(windows.getMinY());
            setWidth(windows.getWidth());
            setHeight(windows.getHeight());
            setScene(scene);
        }

        public void display() {
            // showAndWait holds the caller, open, until close is called.
            centerOnScreen();
            showAndWait();
        }
    }

}
