/*
 * Draws a combo item as its locale name. A DealerClientProperty item is drawn instead as a graphic
 * row holding the name and, for VIP clients, a styled VIP badge.
 */
package uz.akfadealer.desktop.common.widgets.combo;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.DealerClientProperty;

public class MyComboBoxItem<T extends MyComboBoxObject> extends ListCell<T> {
	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);

		// Both the text and the graphic are cleared for an empty cell.
		if (empty) {
			setText("");
			setGraphic(null);
		} else if (item instanceof DealerClientProperty) {
			Label textLabel = new Label(item.nameWithLocale());
			// A spacing of 5 keeps the badge apart from the name.
			HBox hBox = new HBox(5);

			DealerClientProperty clientProperty = (DealerClientProperty) item;
			// Only the VIP type adds the badge; every other client type shows just the name label.
			if (clientProperty.getType() == DealerClient.Type.VIP) {
				Label vipLabel = new Label("VIP");
				vipLabel.setStyle(
						"-fx-background-color: #FBF6EA; " +
								"-fx-text-fill: #F0C165; " +
								"-fx-padding: 3 10; " +
								"-fx-background-radius: 15; " +
								"-fx-font-weight: bold; " +
								"-fx-font-size: 12px;");

				hBox.getChildren().addAll(textLabel, vipLabel);
			} else {
				hBox.getChildren().add(textLabel);
			}

			setGraphic(hBox);
		} else {
			setText(item.nameWithLocale());
		}
	}
}
