package uz.akfadealer.desktop.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Type-to-search for a TableView: typed keys build a query that filters a saved copy of the items
 * by the text the extractor returns, shown in a tooltip.
 */
public class TableViewSearchUtil<T> {
    private final TableView<T> tableView;
    private final Function<T, String> propertyExtractor;
    private Tooltip tooltip;
    private ObservableList<T> originalItems;
    private StringBuilder searchQuery = new StringBuilder();

    public TableViewSearchUtil(TableView<T> tableView, Function<T, String> propertyExtractor) {
        this.tableView = tableView;
        this.propertyExtractor = propertyExtractor;
        // Copies the items present now; rows added to the table later are not searched unless
        // setItems or updateOriginalItems is called.
        this.originalItems = FXCollections.observableArrayList(tableView.getItems()); // Initialize with the original items
        setupTooltip();
        setupSearch();
    }

    private void setupSearch() {
        // Reset the search whenever the table is attached to a scene
        tableView.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                clearSearch();

            }
        });

        // Delay scene listeners until after the scene has been set
        Platform.runLater(() -> {
            Scene scene = tableView.getScene();
            if (scene != null) {
                // Listen for Ctrl + S globally within this TableView's scene
                scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.isControlDown() && event.getCode() == KeyCode.S) {
                        clearSearch();
                    }
                });

                // Hide the tooltip when the window is resized
                scene.widthProperty().addListener((obs, oldVal, newVal) -> {
                    if (tooltip != null && tooltip.isShowing()) {
                        tooltip.hide(); // Hide tooltip when window size changes
                    }
                });

                scene.heightProperty().addListener((obs, oldVal, newVal) -> {
                    if (tooltip != null && tooltip.isShowing()) {
                        tooltip.hide(); // Hide tooltip when window size changes
                    }
                });
            }
        });

        // Handle other key events regardless of whether a row is selected
        tableView.setOnKeyPressed(event -> {
            KeyCode code = event.getCode();
            boolean isCtrlA = event.isControlDown() && code == KeyCode.A;
            boolean isCtrlT = event.isControlDown() && code == KeyCode.T;
            boolean isCtrlI = event.isControlDown() && code == KeyCode.I;
            boolean isCtrlS = event.isControlDown() && code == KeyCode.S;
            boolean isCtrlM = event.isControlDown() && code == KeyCode.M;
            boolean isCtrlK = event.isControlDown() && code == KeyCode.K;
            boolean isAltC = event.isAltDown() && code == KeyCode.C;
            boolean isAltD = event.isAltDown() && code == KeyCode.D;

            // Skip default action for specific key combinations
            if (isCtrlA || isCtrlT || isCtrlI || isCtrlM || isCtrlK || isAltC || isAltD || isCtrlS) {
                return;
            }
            switch (code) {
                case ESCAPE:
                    handleEscapeKey();
                    break;
                case BACK_SPACE:
                    handleBackspaceKey();
                    break;
                case ENTER:
                    // Hiding fires the onHidden handler, which selects the first filtered row.
                    tooltip.hide();
                    break;
                default:
                    handleDefaultKey(event, code);
                    break;
            }
        });
    }

    private void setupTooltip() {
        // Create a Tooltip for displaying search query
        tooltip = new Tooltip();
        tooltip.setStyle("-fx-font-size: 14px; -fx-background-color: white; -fx-text-fill: black; -fx-border-color: black;");
        tooltip.setHideOnEscape(true); // Hide the tooltip when Escape is pressed
        // Whenever the tooltip closes, whether by Enter, Escape or a resize, the first visible row
        // gets selected and focus.
        tooltip.setOnHidden(event -> selectFirstItem());
    }

    private void applySearch() {
        tableView.getSelectionModel().clearSelection(); // Clear the selection in the TableView

        String query = searchQuery.toString().toLowerCase();
        List<T> filteredItems = originalItems.stream()
                .filter(item -> propertyExtractor.apply(item).toLowerCase().contains(query))
                .collect(Collectors.toList());

        ObservableList<T> filteredList = FXCollections.observableArrayList(filteredItems);
        tableView.setItems(filteredList); // Update the TableView with filtered results
        tooltip.setText(StringConfig.getValue("tooltip.search") + " " + query);

        if (!tooltip.isShowing()) {
            // Positioned on a later pulse so that the tooltip width is available; the right edge
            // aligns with the table's right edge, 30 px below its top.
            Platform.runLater(() -> {
                // Calculate the position relative to the table header's top-right corner
                double headerX = tableView.localToScreen(0, 0).getX();  // Left edge of the table header
                double headerY = tableView.localToScreen(0, 0).getY();  // Top edge of the table header

                double tableViewWidth = tableView.getWidth();  // Get the full width of the table

                // Adjust X by moving to the right edge of the header, but move it to the left by the tooltip's width
                double xPosition = headerX + tableViewWidth - tooltip.getWidth();

                // Place the tooltip 30 pixels below the top edge of the table
                double yPosition = headerY + 30;

                // Show the tooltip at the computed position
                tooltip.show(tableView.getScene().getWindow(), xPosition, yPosition);
            });
        }
    }

    // Method to clear search and reset items
    public void clearSearch() {
        // Restores the saved list itself rather than a copy, so later edits through
        // updateOriginalItems show at once.
        setOriginalItems(); // Reset the TableView to show all items
        if (tooltip.isShowing()) tooltip.hide(); // Hide tooltip after clearing search

        System.out.println("CLEAN SEARCH!!!");
    }

    // Method to allow setting original items if needed
    public void setItems(ObservableList<T> items) {
        this.originalItems = FXCollections.observableArrayList(items);
        tableView.setItems(originalItems); // Show the new items in the TableView
    }

    // Public method to update the original items (Call this when items are added/updated)
    public void updateOriginalItems(List<T> newItems) {
        // Mutates the saved list in place; a null or empty argument leaves it empty.
        List<T> items = newItems == null ? null : new ArrayList<>(newItems);
        this.originalItems.clear();
        if (items != null && !items.isEmpty())
            this.originalItems.addAll(items);
    }

    private void handleEscapeKey() {
        System.out.println("=====================================> ESCAPE <=====================================");
        clearSearch(); // This will clear the search if you press Escape
    }

    private void handleBackspaceKey() {
        if (searchQuery.length() > 0) {
            searchQuery.setLength(searchQuery.length() - 1); // Remove the last character
            applySearch(); // Apply the filter
        }
    }

    private void handleDefaultKey(KeyEvent event, KeyCode code) {
        if (searchCondition(code)) {
            // event.getText() gives the typed character (for example "-" or "["); space is mapped
            // explicitly.
            String keyPressed = (code == KeyCode.SPACE) ? " " : event.getText(); // Handle space explicitly

            searchQuery.append(keyPressed); // Append the pressed key to the search query
            applySearch(); // Apply the search filter to the TableView
            tableView.getSelectionModel().clearSelection(); // Ensure no rows are preselected
        }
    }

    private void selectFirstItem(){
        if (!tableView.getItems().isEmpty()) {
            tableView.getSelectionModel().select(0);
            tableView.scrollTo(0);
            tableView.requestFocus();
        }
    }

    private void setOriginalItems(){
        searchQuery.setLength(0); // Clear the search query
        tableView.setItems(originalItems); // Reset the TableView to show all items
        tableView.getSelectionModel().clearSelection(); // Clear any selection
        tableView.requestFocus();
    }

    private boolean searchCondition(KeyCode code) {
        return code.isLetterKey() || code.isDigitKey()
                || code == KeyCode.SPACE
                || code == KeyCode.MINUS
                || code == KeyCode.OPEN_BRACKET
                || code == KeyCode.CLOSE_BRACKET;
    }
}
