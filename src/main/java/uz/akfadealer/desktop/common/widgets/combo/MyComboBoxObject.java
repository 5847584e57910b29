/*
 * The contract for combo items: the text they show and convert.
 */
package uz.akfadealer.desktop.common.widgets.combo;

public interface MyComboBoxObject {
	String nameWithLocale();
}
