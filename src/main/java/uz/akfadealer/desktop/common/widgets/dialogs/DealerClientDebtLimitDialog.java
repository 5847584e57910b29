/*
 * Shows a dialog with one debt-limit field for each currency, for a single dealer client. The
 * fields are prefilled from the limits DealerClientService returns. On Save, the result converter
 * turns each field into a DebtModel of client id, currency sid and amount, finding the field
 * through its node id, and an empty field gives a null limit. The collected set is what
 * showAndWait returns; on a fresh dialog, only the Save branch fills it.
 */
package uz.akfadealer.desktop.common.widgets.dialogs;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.model.DebtModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.common.util.RegexUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

public class DealerClientDebtLimitDialog {

    /**
     * The prefix plus a currency sid forms each amount field's node id; the converter uses that id
     * alone to find the field for a currency.
     */
    private final String DEBT_AMOUNT_PREFIX_FOR_ID = "client_debt_limit_amount_";
    private List<CurrencyProperty> currencyList;
    private DealerClientProperty client;
    private DealerClientService dealerClientService = new DealerClientService();
    private static final long DEFAULT_CURRENCY_SID = 2;
    /**
     * Created once for each dialog object and returned as it is by showAndWait.
     */
    private Set<DebtModel> clientLimitResult;

    public DealerClientDebtLimitDialog(DealerClientProperty client, List<CurrencyProperty> currencyList) {
        this.client = client;
        this.currencyList = currencyList;
        clientLimitResult = new HashSet<>();
    }

    public Set<DebtModel> showAndWait() {
        Dialog<Set<DebtModel>> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add("/css/custom.css");
        dialog.setTitle(client.getPrintableName());

        ButtonType btnOk = new ButtonType(StringConfig.getValue("button.save"), ButtonBar.ButtonData.RIGHT);
        ButtonType btnCancel = new ButtonType(StringConfig.getValue("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().addAll(btnOk, btnCancel);

        // Enter closes the dialog without passing the Save button to the converter, so no limits
        // are collected.
        dialog.getDialogPane().setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                dialog.close();
            }
        });

        GridPane content = new GridPane();
        content.setPrefWidth(350);

        // The scroll pane keeps the dialog at most 400 by 250, so a long currency list scrolls.
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setMaxWidth(400);
        scrollPane.setMaxHeight(250);

        // The columns are the currency label at 30%, a 10 px divider, and the field at 65%.
        fillColumnConstraints(content);

        content.setAlignment(Pos.CENTER_LEFT);
        content.setHgap(10);
        content.setVgap(10);

        HBox hbHeader = horSeparator();
        Label lbHeader = new Label();
        lbHeader.getStyleClass().add("titulo");
        lbHeader.setText(StringConfig.getValue("label.client.debt.limit"));
        hbHeader.getChildren().add(lbHeader);
        HBox.setHgrow(lbHeader, Priority.ALWAYS);
        content.add(hbHeader, 0, 0);
        GridPane.setColumnSpan(hbHeader, 3);
        // Row 0 holds the header; after it, each currency takes two rows, its fields and then a
        // separator.
        int rowIndex = 1;

        Set<DebtModel> clientDebtLimit = dealerClientService.getDealerClientDebts(client.getId());

        for (CurrencyProperty currency : currencyList) {
            // the currency with sid 1 gets no limit field
            if (currency.getSid() == 1L) continue;
            Label lbCurrency = new Label(currency.getCode());
            lbCurrency.getStyleClass().add("grand-total-label");
            content.add(lbCurrency, 0, rowIndex);

            content.add(verSeparator(), 1, rowIndex);

            TextField tfDebtLimitAmount = new TextField();
            tfDebtLimitAmount.setId(DEBT_AMOUNT_PREFIX_FOR_ID + currency.getSid());
            tfDebtLimitAmount.getStyleClass().add("campo-bt");
            content.add(tfDebtLimitAmount, 2, rowIndex);

            tfDebtLimitAmount.textProperty().addListener((observable, oldValue, newValue) -> {
                // The new text is checked against RegexUtil.DECIMAL_WITH_MINUS; a rejected edit
                // goes back to the previous text.
                boolean match = RegexUtil.matches(oldValue, newValue, RegexUtil.DECIMAL_WITH_MINUS, tfDebtLimitAmount);
                if (!match) {
                    tfDebtLimitAmount.setText(oldValue);
                    return;
                }
            });

            // The prefill uses the first returned limit that matches both this client's id and the
            // currency's sid; with no match the field stays empty.
            if (clientDebtLimit != null) {
                Optional<DebtModel> dLimOpt = clientDebtLimit.stream()
                        .filter(debtModel -> debtModel.getId().equals(client.getId()) && debtModel.getCurrencySid().equals(currency.getSid()))
                        .findFirst();
                dLimOpt.ifPresent(debtModel -> tfDebtLimitAmount.setText(debtModel.getLimit().toString()));
            }

            // No separator is drawn after the currency that ends the list.
            if (currency.getSid() != currencyList.get(currencyList.size() - 1).getSid()) {
                HBox hbSeparator = horSeparator();
                GridPane.setColumnSpan(hbSeparator, 3);
                content.add(hbSeparator, 0, rowIndex + 1);
            }
            // Rows move on by two, so currencies land on rows 1, 3 and 5 with separators on rows 2
            // and 4; the skipped currency leaves no gap because the skip comes before this step.
            ++rowIndex;
            ++rowIndex;
        }

        dialog.getDialogPane().setContent(scrollPane);
        // For each currency, the converter scans the grid children for the field with the matching
        // id, so the skipped currency adds nothing. For example, "" gives a DebtModel with a null
        // limit, and "150.5" gives one with a limit of 150.5.
        dialog.setResultConverter(param -> {
            if (param == btnOk) {
                for (CurrencyProperty currency : currencyList) {
                    for (Node node : content.getChildren()) {
                        if (node.getId() == null) continue;
                        if (node.getId().equals(DEBT_AMOUNT_PREFIX_FOR_ID + currency.getSid())) {
                            String value = ((TextField) node).getText();
                            DebtModel debt = new DebtModel(client.getId(), currency.getSid(), StringUtil.isNullEmpty(value) ? null : new BigDecimal(value));
                            clientLimitResult.add(debt);
                        }
                    }
                }
            }
            return clientLimitResult;
        });

        // The converter returns this same field, so the Optional is not needed and the field is
        // returned directly.
        dialog.showAndWait();
        return clientLimitResult;
    }

    /**
     * An empty box with a 1 px right border serves as the column divider.
     */
    private VBox verSeparator() {
        VBox verSeparator = new VBox();
        verSeparator.setStyle("-fx-border-color: #D3D3D3;" +
                "-fx-border-width: 0px 1px 0px 0px; -fx-max-width: 1px");
        return verSeparator;
    }

    /**
     * An empty box with a 1 px bottom border serves as the row divider.
     */
    private HBox horSeparator() {
        HBox horSeparator = new HBox();
        horSeparator.setStyle("-fx-border-color: #D3D3D3;" +
                "-fx-border-width: 0px 0px 1px 0px; -fx-max-height: 1px");
        return horSeparator;
    }

    private void fillColumnConstraints(GridPane gridpane) {
        // Existing constraints are cleared first so that repeated calls do not add columns on top
        // of each other.
        gridpane.getColumnConstraints().clear();

        ColumnConstraints col0 = new ColumnConstraints();
        col0.setPercentWidth(30);
        gridpane.getColumnConstraints().add(col0);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPrefWidth(10);
        gridpane.getColumnConstraints().add(col1);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(65);
        gridpane.getColumnConstraints().add(col2);
    }
}
