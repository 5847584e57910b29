/*
 * Shows a modal dialog that asks for a quantity of one product and gives back the invoice line to
 * add, edit or delete. It is built either from a product, for a new line, or from an existing
 * InvoiceItemProperty, for an edit that also offers Delete. For RASXOD_KLIENT invoices the
 * quantity is capped by the product's stock, which is reloaded through ProductService when the
 * product carries none. The result converter builds a fresh item, and showAndWait then copies its
 * quantity, alternate quantity and deleted flag onto the stored line.
 */
package uz.akfadealer.desktop.common.widgets.dialogs;

import java.math.BigDecimal;
import java.util.Optional;

import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.property.UnitProperty;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.common.util.StringConfig;

public class AddProductToInvoiceDialog {

    private ProductProperty product;
    private InvoiceItemProperty invoiceItem;
    private UnitProperty selectedUnit;
    private RequestState requestState = RequestState.REQUEST_NONE;
    private ProductService productService = new ProductService();
    /**
     * This is the product reloaded for the picker date. It is set only when the RASXOD_KLIENT path
     * finds no quantity on product, and it then supplies the stock cap.
     */
    private ProductProperty editProduct;
    /**
     * Only the constructors that also take invoiceType set this, and it is read only on the
     * RASXOD_KLIENT path.
     */
    private DatePicker datePicker;
    private Invoice.Type invoiceType;

    enum RequestState {
        REQUEST_SAVE,
        REQUEST_DELETE,
        REQUEST_NONE,
        REQUEST_CANCEL
    }

    /**
     * Adds a new line for product; with no invoice type given, no stock cap applies.
     */
    public AddProductToInvoiceDialog(ProductProperty product) {
        this.product = product;
    }

    public AddProductToInvoiceDialog(ProductProperty product, DatePicker datePicker, Invoice.Type invoiceType) {
        this.product = product;
        this.datePicker = datePicker;
        this.invoiceType = invoiceType;
    }

    /**
     * Edits an existing line; its product is taken from the item when the dialog opens.
     */
    public AddProductToInvoiceDialog(InvoiceItemProperty invoiceItem) {
        this.invoiceItem = invoiceItem;
    }

    public AddProductToInvoiceDialog(InvoiceItemProperty invoiceItem, DatePicker datePicker, Invoice.Type invoiceType) {
        this.invoiceItem = invoiceItem;
        this.datePicker = datePicker;
        this.invoiceType = invoiceType;
    }

    /**
     * Builds the dialog and blocks until it closes. It returns the new or edited line, the
     * unchanged line when an edit is cancelled, or null when a new line is cancelled.
     */
    public InvoiceItemProperty showAndWait() {
        Dialog<InvoiceItemProperty> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add(getClass()
                .getResource("/css/custom.css")
                .toExternalForm());

        dialog.getDialogPane().getStylesheets().add(getClass()
                .getResource("/css/default.css")
                .toExternalForm());

        // An edit takes its product from the item, so product is set before the header and the
        // rest of the dialog read it.
        if (invoiceItem != null) {
            product = invoiceItem.getProduct();
            dialog.setTitle(StringConfig.getValue("dialog.invoice-item.edit"));
        } else
            dialog.setTitle(StringConfig.getValue("dialog.invoice-item.add"));

        dialog.setHeaderText(product.getName());

        ButtonType btnOk = new ButtonType(StringConfig.getValue("button.save"), ButtonBar.ButtonData.RIGHT);
        ButtonType btnCancel = new ButtonType(StringConfig.getValue("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType btnDelete = new ButtonType(StringConfig.getValue("button.delete"), ButtonBar.ButtonData.RIGHT);

        // Delete is offered only when an existing line is being edited.
        if (invoiceItem != null)
            dialog.getDialogPane().getButtonTypes().addAll(btnOk, btnCancel, btnDelete);
        else
            dialog.getDialogPane().getButtonTypes().addAll(btnOk, btnCancel);

        Node okButton = dialog.getDialogPane().lookupButton(btnOk);
        Label quantityLabel = new Label();

        if (invoiceType == Invoice.Type.RASXOD_KLIENT) {
            // Without a quantity on the product, stock is reloaded for the picker date; this path
            // needs a date picker, and a new line has no invoice or currency to pass yet.
            if (product.getQty() == null) {
                editProduct = productService.getWithRateOne(DateUtil.fromLocale(datePicker.getValue()),
                        product.getSid(),
                        invoiceItem != null && invoiceItem.getInvoice() != null ? invoiceItem.getInvoice().getId() : null,
                        invoiceItem != null ? invoiceItem.getCurrency().getSid() : null);
            }

            // For example, if the product has no quantity and the reload gives 12.5, the cap is
            // 12.5 and appears beside the label as the maximum.
            BigDecimal maxProductQty = product.getQty() != null ? product.getQty() : editProduct.getQty();
            Text quantityTxt = new Text(StringConfig.getValue("sales.quantity"));
            Text maxQtyTxt = new Text(
                    " (" + StringConfig.getValue("label.max.product.qty") + " " + maxProductQty + ")");
            maxQtyTxt.getStyleClass().add("gray-text");
            maxQtyTxt.setStyle("-fx-font-weight: normal;");

            quantityLabel.setGraphic(new TextFlow(quantityTxt, maxQtyTxt));
            // Disable OK button until a valid quantity is entered
            okButton.setDisable(true);
        } else {
            quantityLabel.setText(StringConfig.getValue("sales.quantity"));
            // The other types too wait for a quantity before OK
            okButton.setDisable(true);
        }
        TextField quantityText = new TextField();

        // This runs on every change, including the setText below that loads an existing line, so
        // OK becomes enabled at once for a valid stored quantity.
        quantityText.textProperty().addListener((observable, oldValue, newValue) -> {
            // Check if the input is a valid number with a maximum of 4 decimal places
            boolean isValidFormat = newValue.matches("\\d{0,20}(\\.\\d{0,4})?");
            // a lone "." holds no number yet and counts as empty
            boolean isEmpty = newValue.replace(".", "").isEmpty();
            // For types other than RASXOD_KLIENT this stays false, so only an empty field disables
            // OK.
            boolean isTooMuch = false;

            if (!isValidFormat) {
                // Setting the text here runs the listener again with the old value, which passes
                // the format check.
                quantityText.setText(oldValue); // Revert to the old value if format is invalid
            } else {
                if (invoiceType == Invoice.Type.RASXOD_KLIENT) {
                    if (!isEmpty) {
                        try {
                            BigDecimal inputQty = new BigDecimal(newValue);
                            BigDecimal maxQty = product.getQty() != null ? product.getQty() : editProduct.getQty();
                            // For example, with a cap of 10, an input of 10.5 is greater, so the
                            // field shakes, gets the error class and OK is disabled; an input of
                            // 10 equals the cap and is accepted.
                            isTooMuch = inputQty.compareTo(maxQty) > 0;
                            if (isTooMuch) {
                                shakeNode(quantityText);
                                // The contains check stops the class from being added again on
                                // each keystroke.
                                if (!quantityText.getStyleClass().contains("error")) {
                                    quantityText.getStyleClass().add("error");
                                }
                            } else {
                                quantityText.getStyleClass().remove("error");
                            }
                        } catch (NumberFormatException e) {
                            isTooMuch = true; // Mark as too much if it's not a valid number
                        }
                    } else {
                        isTooMuch = true; // Mark as too much if the field is empty
                    }
                }
                okButton.setDisable(isEmpty || isTooMuch);
            }

        });

        if (invoiceItem != null) {
            // Actual-balance invoices, full and partial, edit the counted quantity rather than the difference.
            if (invoiceItem.getActualQty() != null && (invoiceItem.getInvoice().getType() == Invoice.Type.ACTUAL_BALANCE_FULL
                    || invoiceItem.getInvoice().getType() == Invoice.Type.ACTUAL_BALANCE_PARTIAL))
                quantityText.setText(invoiceItem.getActualQty().toString());
            else
                quantityText.setText(invoiceItem.getQty().toString());
            // The caret moves to the end so that typing adds to the loaded quantity.
            quantityText.positionCaret(quantityText.getText().length());
        }

        // This runs for every key pressed in the pane. For RASXOD_KLIENT a quantity over the cap
        // only shakes the field and returns, so ENTER cannot commit it; otherwise ENTER with a
        // non-empty field closes the dialog with a new item holding that quantity.
        dialog.getDialogPane().setOnKeyPressed(event -> {
            if (invoiceType == Invoice.Type.RASXOD_KLIENT && !quantityText.getText().isEmpty()) {
                BigDecimal inputQty = new BigDecimal(quantityText.getText());
                BigDecimal maxQty = product.getQty() != null ? product.getQty() : editProduct.getQty();
                if (inputQty.compareTo(maxQty) > 0) {
                    shakeNode(quantityText);
                    return;
                }
            }

            if (event.getCode() == KeyCode.ENTER && !quantityText.getText().isEmpty()) {
                InvoiceItemProperty invoice = new InvoiceItemProperty();
                invoice.setQty(new BigDecimal(quantityText.getText()));
                // The alternate quantity is the base quantity times the product's conversion
                // value; for example, 3 × 0.5 gives 1.5.
                if (product.getAlternateUnit() != null) {
                    invoice.setAltQty(invoice.getQty().multiply(product.getAlternateUnitVal()));
                }
                // The result is set before closing, so showAndWait returns this item.
                dialog.setResult(invoice);
                dialog.close();
            }
        });

        // Focus is requested once the dialog is on screen, when the field can take it.
        dialog.setOnShown(event -> quantityText.requestFocus()); // Set focus

        Label unitLabel = new Label(StringConfig.getValue("product.unit"));

        GridPane content = new GridPane();
        content.setPadding(new Insets(20, 40, 20, 40));
        content.setAlignment(Pos.CENTER_LEFT);
        content.setHgap(40);
        content.setVgap(10);

        content.add(quantityLabel, 0, 0);
        content.add(quantityText, 0, 1);
        content.add(unitLabel, 1, 0);

        HBox radioButtonGroup = new HBox(20);
        ToggleGroup group = new ToggleGroup();
        // This records the chosen unit; with no base unit there is no radio button and
        // selectedUnit stays null.
        group.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            selectedUnit = (UnitProperty) newValue.getUserData();
        });

        // Only the base unit is offered. Because the toggle group is set before the button is
        // selected, the listener fires and selectedUnit starts as the base unit.
        if (product.getBaseUnit() != null) {
            RadioButton rbBaseUnit = new RadioButton(product.getBaseUnit().getSymbol());
            rbBaseUnit.setToggleGroup(group);
            rbBaseUnit.setSelected(true);
            rbBaseUnit.setUserData(product.getBaseUnit());
            radioButtonGroup.getChildren().add(rbBaseUnit);
        }

        content.add(radioButtonGroup, 1, 1);

        dialog.getDialogPane().setContent(content);

        // OK builds a fresh item instead of changing invoiceItem, so a cancelled edit leaves the
        // line untouched. Delete returns the existing line flagged as deleted. Any other button
        // gives null, so showAndWait sees no result.
        dialog.setResultConverter(param -> {
            if (param == btnOk) {
                InvoiceItemProperty invoice = new InvoiceItemProperty();
                invoice.setQty(new BigDecimal(quantityText.getText()));
                if (product.getAlternateUnit() != null) {
                    invoice.setAltQty(invoice.getQty().multiply(product.getAlternateUnitVal()));
                }
                invoice.setDeleted(false);
                return invoice;
            } else if (param == btnDelete) {
                if (invoiceItem != null) {
                    invoiceItem.setDeleted(true);
                    return invoiceItem;
                }
            }

            return null;
        });

        Optional<InvoiceItemProperty> result = dialog.showAndWait();
        result.ifPresent(invoiceItemProperty -> {
            // A new line takes over the returned item and is tied to the product; an edit keeps
            // its own object and copies fields into it.
            if (invoiceItem == null) {
                invoiceItem = invoiceItemProperty;
                invoiceItem.setProduct(product);
            }
            invoiceItem.setDeleted(invoiceItemProperty.isDeleted());
            invoiceItem.setQty(invoiceItemProperty.getQty());
            // The alternate quantity is worked out again from the copied quantity, the same way
            // the converter does it.
            if (product.getAlternateUnit() != null) {
                invoiceItem.setAltQty(invoiceItem.getQty().multiply(product.getAlternateUnitVal()));
            }
        });

        return invoiceItem;
    }

    /**
     * Moves the node 10 px right and back, 50 ms per leg; 6 auto-reversed cycles make three round
     * trips, about 300 ms in all.
     */
    private void shakeNode(Node node) {
        TranslateTransition tt = new TranslateTransition(Duration.millis(50), node);
        tt.setFromX(0);
        tt.setByX(10);
        tt.setCycleCount(6);
        tt.setAutoReverse(true);
        tt.play();
    }
}
