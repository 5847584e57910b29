/*
 * Gives a TableView type-ahead selection. It picks the next row whose named text field starts with
 * the pressed key, then scrolls that row into view. Each row's field is read by reflection as a
 * SimpleStringProperty. The value is filtered through StringUtil.extractNumbersLetters and
 * lowercased. The search starts after the selected row and wraps to the top. With no selection it
 * starts from the first row.
 */
package uz.akfadealer.desktop.common.util;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.lang.reflect.Field;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import uz.akfadealer.common.util.StringUtil;

public class CommonUtils {
    /**
     * field must be declared directly on the row's own class, because getDeclaredField ignores
     * superclasses. It must hold a SimpleStringProperty. A missing field is printed and that row
     * is skipped. Matching uses KeyCode.getName lowercased, so pressing A gives "a", which matches
     * a row value such as "apple".
     */
    public static void selectItemByKey(TableView tableView, KeyCode keyCode, String field) {
        ObservableList<Object> items = tableView.getItems();
        Object selected = tableView.getSelectionModel().getSelectedItem();

        boolean hasNext = false;

        if (selected != null) {
            int index = tableView.getSelectionModel().getSelectedIndex();
            // Searches forward from the row after the current selection to the end of the table.
            for (int i = index + 1; i < items.size(); i++) {
                Object o = items.get(i);
                try {
                    Field name = o.getClass().getDeclaredField(field);
                    name.setAccessible(true);
                    String name1 = ((SimpleStringProperty) name.get(o)).getValue();
                    name.setAccessible(false);
                    if (StringUtil.extractNumbersLetters(name1.toLowerCase()).startsWith(keyCode.getName().toLowerCase())) {
                        // The selection is cleared first, so that in multiple selection mode only
                        // the matched row ends up selected.
                        tableView.getSelectionModel().clearSelection();
                        tableView.getSelectionModel().select(i);
                        scrollToSelected(tableView, i);
                        hasNext = true;
                        break;
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // This wraps around to rows before the current one, and the selected row itself is
            // never tested. Example: rows Apple, Avocado, Banana with Avocado selected and key A.
            // Index 2, Banana, fails, then the wrap picks Apple at index 0. If only the selected
            // row matches, the selection stays as it is.
            if (!hasNext) {
                for (int i = 0; i < index; i++) {
                    Object o = items.get(i);
                    try {
                        Field name = o.getClass().getDeclaredField(field);
                        name.setAccessible(true);
                        String name1 = ((SimpleStringProperty) name.get(o)).getValue();
                        name.setAccessible(false);
                        if (StringUtil.extractNumbersLetters(name1).toLowerCase().startsWith(keyCode.getName().toLowerCase())) {
                            tableView.getSelectionModel().clearSelection();
                            tableView.getSelectionModel().select(i);
                            scrollToSelected(tableView, i);
                            break;
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // With nothing selected, the first matching row from the top is chosen, and no
            // clearing is needed.
            for (int i = 0; i < items.size(); i++) {
                Object o = items.get(i);
                try {
                    Field name = o.getClass().getDeclaredField(field);
                    name.setAccessible(true);
                    String name1 = ((SimpleStringProperty) name.get(o)).getValue();
                    name.setAccessible(false);
                    if (StringUtil.extractNumbersLetters(name1).toLowerCase().startsWith(keyCode.getName().toLowerCase())) {
                        tableView.getSelectionModel().select(i);
                        scrollToSelected(tableView, i);
                        return;
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing until the table has a skin. The code takes child 1 of the skin to be the
     * VirtualFlow. A row that is already visible gets the flow's minimal scroll. Otherwise
     * TableView.scrollTo moves the row to the top of the view.
     */
    private static void scrollToSelected(TableView tableView, int i) {
        TableViewSkin tableViewSkin = (TableViewSkin) tableView.getSkin();
        if (tableViewSkin != null) {
            VirtualFlow virtualFlow = (VirtualFlow) tableViewSkin.getChildren().get(1);
            if (virtualFlow != null) {
                int first = virtualFlow.getFirstVisibleCell().getIndex();
                int last = virtualFlow.getLastVisibleCell().getIndex();
                if (i >= first && i <= last) {
                    virtualFlow.scrollTo(i);
                } else {
                    tableView.scrollTo(i);
                }
            }
        }
    }

}
