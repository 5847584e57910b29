/*
 * Draws a product as a row of fixed-width name, quantity and formatted rate columns split by
 * vertical separators, and keeps the cell's own text blank.
 */
package uz.akfadealer.desktop.common.widgets.combo;

import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;

import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.common.util.CurrencyUtils;

public class ProductComboBoxItem extends ListCell<ProductProperty> {

	@Override
	protected void updateItem(ProductProperty item, boolean empty) {
		super.updateItem(item, empty);

		if (empty) {
			setGraphic(null);
		} else {

			Label name = new Label(item.getName());
			// Equal name widths of 350 on every row keep the quantity and rate columns lined up
			// down the list.
			name.setPrefWidth(350);
			name.setMinWidth(350);

			// A missing quantity is shown as "0".
			Label qty = new Label(
					item.getQty() != null ? item.getQty().toString() : "0");
			qty.setPrefWidth(80);
			qty.setMinWidth(60);

			// The rate is formatted with its currency only when both the rate object and its value
			// exist; otherwise "0" is shown.
			Label rate = new Label(item.getRate() != null && item.getRate().getRate() != null
					? CurrencyUtils.toCurrency(item.getRate().getRate(), item.getRate().getCurrency())
					: "0");
			rate.setPrefWidth(120);
			rate.setMinWidth(60);

			HBox hbox = new HBox(name, new Separator(Orientation.VERTICAL), qty, new Separator(Orientation.VERTICAL),
					rate);
			hbox.setSpacing(4);
			setGraphic(hbox);
		}
		// This also runs for empty cells, clearing any text left there by the base class.
		setText(""); // Ensure no default text is shown
	}
}
