/*
 * Declares three text getters, named for a combo's button cell, cells and editor.
 */
package uz.akfadealer.desktop.common.widgets;

public interface ComboBoxField {
    String getStringAsButtonCell();
    String getStringAsCellFactory();
    String getStringAsCellEditor();
}
