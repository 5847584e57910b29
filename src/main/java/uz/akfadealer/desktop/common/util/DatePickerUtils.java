/*
 * Adds keyboard navigation to a DatePicker's popup. Tab cycles focus through the month label, year
 * label, calendar grid and Today button, tinting the focused one blue. Left or Right on the month
 * or year label fires the matching arrow button. Each time the popup opens, the selected day cell
 * receives focus. Nodes are found inside the DatePickerSkin popup by style class, id or label
 * text. A marker in the popup's properties map ensures the handlers are attached only once.
 */
package uz.akfadealer.desktop.common.util;

import javafx.scene.control.skin.DatePickerSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.Skin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class DatePickerUtils {

    /**
     * Prepares traversal each time the popup opens, deferred so the popup skin exists first.
     */
    public static void enableTabTraversal(DatePicker datePicker) {
        datePicker.showingProperty().addListener((obs, wasShowing, isNowShowing) -> {
            if (isNowShowing) {
                Platform.runLater(() -> attachTraversal(datePicker));
            }
        });
    }

    /**
     * Runs later again so the popup content is laid out before lookups. Filters are added to the
     * reused popup nodes only once; later showings just refocus the selected day.
     */
    public static void attachTraversal(DatePicker datePicker) {
        Platform.runLater(() -> {
            Skin<?> skin = datePicker.getSkin();
            // The skin may not exist yet, or may be a different skin. In either case nothing is
            // attached.
            if (!(skin instanceof DatePickerSkin)) return;

            Node popupContent = ((DatePickerSkin) skin).getPopupContent();
            if (!(popupContent instanceof VBox)) return;

            VBox vbox = (VBox) popupContent;
            // On a later showing, the handlers are already on these same popup nodes. Adding them
            // again would fire each key action several times.
            if (vbox.getProperties().containsKey("dateTraversalAttached")) {
                highlightCalendarSelectedDay(vbox);
                return;
            }
            vbox.getProperties().put("dateTraversalAttached", Boolean.TRUE);

            // Collect focusable nodes: Month, Year, Calendar Grid, Today Button
            List<Node> focusableNodes = new ArrayList<>();
            // The month label is the first text made only of Latin or Cyrillic letters. The year
            // label is exactly four digits. A label that is not found is left out, which shortens
            // the cycle.
            Node monthNode = addFocusable(focusableNodes, findLabelByRegex(vbox, "[А-Яа-яA-Za-z]+"));
            Node yearNode = addFocusable(focusableNodes, findLabelByRegex(vbox, "\\d{4}"));
            addFocusable(focusableNodes, vbox.lookup(".calendar-grid"));
            // Added only if a node with this id exists in the popup.
            addFocusable(focusableNodes, vbox.lookup("#btnToday"));

            // Track focused node index
            int[] currentFocusIndex = {2};//by default calendar.date

            // TAB key handler for each node
            for (Node node : focusableNodes) {
                node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.TAB) {
                        event.consume(); // Prevent default focus behavior
                        // Clears every inline style on these nodes, including any style set
                        // elsewhere, before marking the new one.
                        focusableNodes.forEach(n -> n.setStyle("")); // Clear styles
                        // The modulo wraps the cycle. An empty list gets no filters, so the size
                        // is never zero here.
                        currentFocusIndex[0] = (currentFocusIndex[0] + 1) % focusableNodes.size();
                        highlightFocus(focusableNodes.get(currentFocusIndex[0]));
                    }
                });
            }

            // Left/Right on the Month label fire the first pair of arrow buttons
            if (monthNode != null) {
                monthNode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT) {
                        boolean forward = event.getCode() == KeyCode.RIGHT;
                        // The lookup is repeated on every key press. Index 0 of each arrow list is
                        // used for the month. If fewer than two arrows of either kind are found,
                        // the key is not consumed and keeps its default behaviour.
                        List<Node> leftArrows = new ArrayList<>(vbox.lookupAll(".left-button"));
                        List<Node> rightArrows = new ArrayList<>(vbox.lookupAll(".right-button"));
                        if (leftArrows.size() >= 2 && rightArrows.size() >= 2) {
                            Node arrowNode = forward ? rightArrows.get(0) : leftArrows.get(0);
                            fireArrow(arrowNode);
                            event.consume(); // Prevent default behavior
                        }
                    }
                });
            }

            // Left/Right on the Year label fire the second pair of arrow buttons
            if (yearNode != null) {
                yearNode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT) {
                        boolean forward = event.getCode() == KeyCode.RIGHT;
                        List<Node> leftArrows = new ArrayList<>(vbox.lookupAll(".left-button"));
                        List<Node> rightArrows = new ArrayList<>(vbox.lookupAll(".right-button"));
                        if (leftArrows.size() >= 2 && rightArrows.size() >= 2) {
                            // Index 1 of each arrow list is used for the year.
                            Node arrowNode = forward ? rightArrows.get(1) : leftArrows.get(1);
                            fireArrow(arrowNode);
                            event.consume(); // Prevent default behavior
                        }
                    }
                });
            }

            // Focus the currently selected day
            highlightCalendarSelectedDay(vbox);
        });
    }

    /**
     * Returns the node unchanged so callers can keep a reference. A null is skipped, not added.
     */
    private static Node addFocusable(List<Node> list, Node node) {
        if (node != null) {
            node.setFocusTraversable(true);
            list.add(node);
        }
        return node;
    }

    private static void highlightFocus(Node node) {
        if (node != null) {
            node.requestFocus();
            node.setStyle("-fx-text-fill: blue;"); // Visual focus indication
        }
    }

    private static Node findLabelByRegex(VBox vbox, String regex) {
        // Scans every descendant of the month-year pane. String.matches needs the whole text to
        // fit the regex, and the first match in lookup order wins.
        Set<Node> candidates = vbox.lookupAll(".month-year-pane *");
        for (Node node : candidates) {
            String text = null;
            if (node instanceof Labeled) text = ((Labeled) node).getText();
            else if (node instanceof Text) text = ((Text) node).getText();

            if (text != null && text.matches(regex)) {
                return node;
            }
        }
        return null;
    }

    private static void fireArrow(Node arrowNode) {
        // Only Button nodes are fired; any other node is ignored.
        if (arrowNode instanceof Button) {
            ((Button) arrowNode).fire();
            System.out.println("BUTTON FIRED!!!");
        }
    }

    private static void highlightCalendarSelectedDay(VBox vbox) {
        // Focuses the first day cell carrying the "selected" class. If no cell has it, focus does
        // not change.
        Set<Node> dateCells = vbox.lookupAll(".calendar-grid .day-cell");
        for (Node node : dateCells) {
            if (node.getStyleClass().contains("selected")) {
                node.setFocusTraversable(true);
                node.requestFocus();
                break;
            }
        }
    }
}
