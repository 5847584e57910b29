/*
 * Supplies completion items for a query and receives the item chosen with Enter.
 */
package uz.akfadealer.desktop.common.widgets;

import java.util.List;

public interface ComboBoxAutoCompleteListener<T> {
	List<T> load(String query, int limit);
	void selected(T object);
}
