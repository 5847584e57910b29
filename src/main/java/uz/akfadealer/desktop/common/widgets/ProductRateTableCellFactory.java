/*
 * Renders product rate cells as hyperlinks. A rate that is set is bound to the link text, so the
 * cell follows later rate changes, while an unset rate shows fixed placeholder text. Empty rows
 * get no graphic.
 */
package uz.akfadealer.desktop.common.widgets;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.property.ProductRateProperty;

public class ProductRateTableCellFactory<T, S> implements Callback<TableColumn<ProductProperty, ProductRateProperty>, TableCell<ProductProperty, ProductRateProperty>> {
    @Override
    public TableCell<ProductProperty, ProductRateProperty> call(TableColumn<ProductProperty, ProductRateProperty> param) {
        return new TableCell<ProductProperty, ProductRateProperty>() {
            @Override
            protected void updateItem(final ProductRateProperty item, boolean empty) {
                setText("");
                // Clearing the graphic for a null item keeps a reused cell from showing the
                // previous row's link.
                if (item == null) {
                    setGraphic(null);
                    return;
                }
                final Hyperlink link = new Hyperlink();
                link.setOnAction(event -> {
                });
                if (item.getRate() != null) link.textProperty().bind(item.rate());
                else {
                    link.setText("Не Задан");
                }
                setGraphic(link);
            }
        };
    }

}
