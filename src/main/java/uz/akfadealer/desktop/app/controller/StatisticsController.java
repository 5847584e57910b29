/*
 * Shows a dealer's account statistics: a table with one row per account and per-currency income,
 * outcome and balance columns, plus cash, bank and combined total footers. The constructor loads
 * the FXML layout. onCreate wires the filters and builds one subcolumn per currency under each
 * amount group, each tagged with an id made of a prefix and the currency sid. onStart resets the
 * filters to today and calls refresh, which fills the shared reports list bound to the table and
 * rebuilds the footers through addLabelToHBox. That method matches each footer cell to its column
 * by that id, so onCreate must run before any refresh.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.apache.commons.collections.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.LabelUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxConverter;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxItem;

public class StatisticsController extends NavigateScreen.Screen {
    /**
     * Supplies both the per-account rows and the total maps; both are maps keyed like
     * "debit_<sid>", "credit_<sid>" and "balance_<sid>".
     */
    private ReportClientService service = new ReportClientService();
    /**
     * Queried in both onCreate and refresh, so columns and footer cells come from separate fetches
     * of the currency list.
     */
    private CurrencyService currencyService = new CurrencyService();
    @FXML
    private Label lblCashTotalDebit;
    @FXML
    private Label lblCashTotalCredit;
    @FXML
    private Label lblCashTotalBalance;
    @FXML
    private Label lblBankTotalDebit;
    @FXML
    private Label lblBankTotalCredit;
    @FXML
    private Label lblBankTotalBalance;
    @FXML
    private Label lblAllTotalDebit;
    @FXML
    private Label lblAllTotalCredit;
    @FXML
    private Label lblAllTotalBalance;

    @FXML
    private DatePicker dpFromDate;
    @FXML
    private DatePicker dpToDate;
    @FXML
    private ComboBox<DealerClient.AccountType> cbAccount;
    @FXML
    private Button btnFilter;
    @FXML
    private Button btnClear;
    @FXML
    private HBox hbCashCoverAll;
    @FXML
    private TableView<Map<String, Object>> tbAccount;
    @FXML
    private TableColumn<Map<String, Object>, String> colAccountName;
    @FXML
    private TableColumn<Map<String, Object>, String> colAccountType;
    @FXML
    private TableColumn<Map<String, Object>, String> colAccountIncome;
    @FXML
    private TableColumn<Map<String, Object>, String> colAccountOutcome;
    @FXML
    private TableColumn<Map<String, Object>, String> colAccountBalance;
    @FXML
    private HBox hbCashFooter;
    @FXML
    private HBox hbCoverCash;
    @FXML
    private HBox hbBankFooter;
    @FXML
    private HBox hbCoverBank;
    @FXML
    private HBox hbCashboxFooter;
    @FXML
    private HBox hbCoverCashbox;

    /**
     * Backing list of the table, set in onCreate; refresh clears it and refills it with the
     * service rows.
     */
    private ListProperty<Map<String, Object>> reports = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Collects the income and outcome subcolumns as onCreate creates them.
     */
    private ListProperty<TableColumn<Map<String, Object>, String>> currencyTableColumns = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Date copies of the picker values, kept current by the listeners set in onCreate; refresh
     * passes these to the service rather than reading the pickers.
     */
    private ObjectProperty<Date> fromDate = new SimpleObjectProperty<>();
    private ObjectProperty<Date> toDate = new SimpleObjectProperty<>();
    /**
     * Fraction of the table width given to each currency subcolumn; onCreate sets it from the
     * currency count.
     */
    private DoubleProperty accountBalanceWidthProperty = new SimpleDoubleProperty(0);
    private DoubleProperty accountIncomeWidthProperty = new SimpleDoubleProperty(0);
    private DoubleProperty accountOutcomeWidthProperty = new SimpleDoubleProperty(0);

    /**
     * Each prefix is joined with a currency sid to form a subcolumn id, which addLabelToHBox
     * rebuilds to find the column a footer cell must line up with.
     */
    private final String COL_PREFIX_ACCOUNT_BALANCE = "col_balance_";
    private final String COL_PREFIX_ACCOUNT_INCOME = "col_income_";
    private final String COL_PREFIX_ACCOUNT_OUTCOME = "col_outcome_";

    /**
     * Sum of the name and type column widths, bound in onCreate and used for the footer cover
     * cells.
     */
    private DoubleProperty coverAllWidthProperty = new SimpleDoubleProperty(0);
    private DoubleProperty debitWidthProperty = new SimpleDoubleProperty(0);
    private DoubleProperty creditWidthProperty = new SimpleDoubleProperty(0);
    private DoubleProperty balanceWidthProperty = new SimpleDoubleProperty(0);

    public StatisticsController() {
        try {
            FXMLLoader fxml = new FXMLLoader(
                this.getClass().getResource("/view/statistics.fxml"),
                StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            // On a load failure only an error message is shown, and the @FXML fields stay unset.
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @Override
    public void onCreate() {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        cbAccount.setCellFactory(param -> new MyComboBoxItem<DealerClient.AccountType>());
        cbAccount.setButtonCell(new MyComboBoxItem<>());
        cbAccount.setConverter(new MyComboBoxConverter<>());
        // Only these two types are offered; an empty selection means both, as refresh handles it.
        cbAccount.setItems(FXCollections.observableArrayList(
            DealerClient.AccountType.CASH,
            DealerClient.AccountType.BANK
        ));
        // Name and type each take a fifth of the table width, minus one pixel for the borders.
        colAccountName.prefWidthProperty().bind(tbAccount.widthProperty().multiply(0.2).subtract(1));
        colAccountType.prefWidthProperty().bind(tbAccount.widthProperty().multiply(0.2).subtract(1));
        // The three amount groups also get a fifth each, split evenly across currencies: with 4
        // currencies each subcolumn gets 0.2 / 4 = 0.05 of the table width, so the five parts fill
        // the whole width.
        accountBalanceWidthProperty.setValue(0.2 / currencyList.size());
        accountIncomeWidthProperty.setValue(0.2 / currencyList.size());
        accountOutcomeWidthProperty.setValue(0.2 / currencyList.size());

        // Filter reloads with the current pickers and selection; clear first resets them to today
        // and no account type.
        btnFilter.setOnAction(event -> refresh());
        btnClear.setOnAction(event -> clearAndRefresh());
        colAccountName.setCellValueFactory(param -> {
            if (param.getValue() != null)
                return new SimpleStringProperty(MapUtils.getString(param.getValue(), "printable_name"));
            return null;
        });
        // The account_type code 0 shows as BANK and 1 as CASH, both in localized form; any other
        // code leaves the cell empty.
        colAccountType.setCellValueFactory(param -> {
            if (param.getValue() != null)
                switch (MapUtils.getInteger(param.getValue(), "account_type")) {
                    case 0:
                        return new SimpleStringProperty(DealerClient.AccountType.BANK.nameWithLocale());
                    case 1:
                        return new SimpleStringProperty(DealerClient.AccountType.CASH.nameWithLocale());
                    default:
                        return null;
                }
            return null;
        });

        // Builds one income subcolumn per currency, headed by its code; each cell reads the row's
        // "debit_<sid>" amount and formats it with CurrencyUtils.toAmount.
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.prefWidthProperty().bind(tbAccount.widthProperty().multiply(accountIncomeWidthProperty).subtract(1));
            // Amounts are shown formatted; strip group spaces and use a dot before comparing numerically
            Comparator<String> compare = Comparator.comparing(s -> (
                    new BigDecimal(
                        s.replaceAll(" ", "")
                            .replaceAll(",", ".")
                    )
                )
            );
            currencyCol.setComparator(compare);
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId(COL_PREFIX_ACCOUNT_INCOME + currency.getSid());
            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(), "debit_" + currency.getSid())));
                }
                return null;
            });
            colAccountIncome.getColumns().add(currencyCol);
            currencyTableColumns.add(currencyCol);
        }
        // Same layout for outcome, reading "credit_<sid>" and tagged with the outcome prefix.
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.prefWidthProperty().bind(tbAccount.widthProperty().multiply(accountOutcomeWidthProperty).subtract(1));
            // Sorts like the income columns, by the numeric value of the formatted text.
            Comparator<String> compare = Comparator.comparing(s -> (
                    new BigDecimal(
                        s.replaceAll(" ", "")
                            .replaceAll(",", ".")
                    )
                )
            );
            currencyCol.setComparator(compare);
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId(COL_PREFIX_ACCOUNT_OUTCOME + currency.getSid());
            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(), "credit_" + currency.getSid())));
                }
                return null;
            });
            colAccountOutcome.getColumns().add(currencyCol);
            currencyTableColumns.add(currencyCol);
        }
        // Same layout for balance, reading "balance_<sid>".
        for (CurrencyProperty currency : currencyList) {
            TableColumn<Map<String, Object>, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.prefWidthProperty().bind(tbAccount.widthProperty().multiply(accountBalanceWidthProperty).subtract(1));
            Comparator<String> compare = Comparator.comparing(s -> (
                    new BigDecimal(
                        s.replaceAll(" ", "")
                            .replaceAll(",", ".")
                    )
                )
            );
            currencyCol.setComparator(compare);
            currencyCol.getStyleClass().add("amount-column-style");
            currencyCol.setId(COL_PREFIX_ACCOUNT_BALANCE + currency.getSid());
            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    return new SimpleStringProperty(CurrencyUtils.toAmount((BigDecimal) MapUtils.getObject(param.getValue(), "balance_" + currency.getSid())));
                }
                return null;
            });
            colAccountBalance.getColumns().add(currencyCol);
        }
        // Each picker change is converted with DateUtil.fromLocale, so fromDate and toDate follow
        // the pickers without any explicit read.
        dpToDate.valueProperty().addListener((observable, oldValue, newValue) -> {
            toDate.setValue(DateUtil.fromLocale(newValue));
        });
        dpFromDate.valueProperty().addListener((observable, oldValue, newValue) -> {
            fromDate.setValue(DateUtil.fromLocale(newValue));
        });
        // The table shows the reports list itself, so refresh only has to change its contents.
        tbAccount.setItems(reports);
        // Footer cover cells span the name and type columns
        coverAllWidthProperty.bind(new DoubleBinding() {
            {
                // Registering both widths as dependencies makes the sum recompute whenever either
                // column is resized.
                bind(colAccountName.widthProperty(), colAccountType.widthProperty());
            }

            @Override
            protected double computeValue() {
                return colAccountName.getWidth() + colAccountType.getWidth();
            }
        });
        // All three footer covers take the same width, so the total cells after them start where
        // the amount columns start.
        hbCoverCash.prefWidthProperty().bind(coverAllWidthProperty);
        hbCoverBank.prefWidthProperty().bind(coverAllWidthProperty);
        hbCoverCashbox.prefWidthProperty().bind(coverAllWidthProperty);
    }

    /**
     * Copies the debit, credit and balance texts from a report property into three labels; a null
     * property clears all three through LabelUtils.
     */
    private void setTexts(Label lblDebit, Label lblCredit, Label lblBalance, ReportClientProperty property) {
        if (property != null) {
            lblDebit.setText(property.getDebitText().get());
            lblCredit.setText(property.getCreditText().get());
            lblBalance.setText(property.getBalanceText().get());
        } else {
            LabelUtils.setText(lblBalance, null);
            LabelUtils.setText(lblCredit, null);
            LabelUtils.setText(lblDebit, null);
        }
    }

    /**
     * Clearing first makes sure the reload uses the reset filters of today with no account type.
     */
    private void clearAndRefresh() {
        clear();
        refresh();
    }

    @Override
    public void onStart() {
        // Runs on every start, so the screen always opens with today's range and both account
        // types loaded.
        clearAndRefresh();
    }

    /**
     * Setting the pickers fires their listeners when the value changes, which updates fromDate and
     * toDate before refresh reads them.
     */
    private void clear() {
        reports.clear();
        cbAccount.getSelectionModel().clearSelection();
        dpFromDate.setValue(LocalDate.now());
        dpToDate.setValue(LocalDate.now());
    }

    /**
     * Rows come from listAccount with the selected type, or with both CASH and BANK when none is
     * chosen. Totals are then fetched per footer and drawn with addLabelToHBox.
     */
    private void refresh() {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        reports.clear();
        DealerClient.AccountType accountType = cbAccount.getSelectionModel().getSelectedItem();
        if (accountType == null) {
            reports.addAll(service.listAccount(fromDate.get(), toDate.get(), DealerClient.AccountType.CASH, DealerClient.AccountType.BANK));
        } else {
            reports.addAll(service.listAccount(fromDate.get(), toDate.get(), accountType));
        }
        // Keep the first (cover) child of each footer and drop the previous totals
        hbCashFooter.getChildren().remove(1, hbCashFooter.getChildren().size());
        // remove(1, size) removes nothing when only the cover child is left, so repeated refreshes
        // are fine.
        hbBankFooter.getChildren().remove(1, hbBankFooter.getChildren().size());
        hbCashboxFooter.getChildren().remove(1, hbCashboxFooter.getChildren().size());
        // Empty maps stand for footers not requested, so the checks below skip them and those
        // footers keep only their cover.
        Map<String, Object> cashTotalMap = new HashMap<>();
        Map<String, Object> bankTotalMap = new HashMap<>();
        Map<String, Object> cashBoxTotalMap = new HashMap<>();
        // A selected type fills only its own footer; the combined cashbox footer is filled only
        // when no type is selected.
        if (accountType != null) {
            if (accountType == DealerClient.AccountType.CASH) {
                cashTotalMap = service.listAccountTotal(fromDate.get(), toDate.get(), DealerClient.AccountType.CASH);
            } else if (accountType == DealerClient.AccountType.BANK) {
                bankTotalMap = service.listAccountTotal(fromDate.get(), toDate.get(), DealerClient.AccountType.BANK);
            }
        } else {
            cashTotalMap = service.listAccountTotal(fromDate.get(), toDate.get(), DealerClient.AccountType.CASH);
            bankTotalMap = service.listAccountTotal(fromDate.get(), toDate.get(), DealerClient.AccountType.BANK);
            // Passing both types gives the combined total across cash and bank.
            cashBoxTotalMap = service.listAccountTotal(fromDate.get(), toDate.get(), DealerClient.AccountType.CASH, DealerClient.AccountType.BANK);
        }
        if (cashTotalMap != null && !cashTotalMap.isEmpty()) {
            // Calling debit, credit, then balance appends the cells in the same order as the
            // table's column groups.
            addLabelToHBox(cashTotalMap, "debit_", hbCashFooter, currencyList);
            addLabelToHBox(cashTotalMap, "credit_", hbCashFooter, currencyList);
            addLabelToHBox(cashTotalMap, "balance_", hbCashFooter, currencyList);
        }
        if (bankTotalMap != null && !bankTotalMap.isEmpty()) {
            addLabelToHBox(bankTotalMap, "debit_", hbBankFooter, currencyList);
            addLabelToHBox(bankTotalMap, "credit_", hbBankFooter, currencyList);
            addLabelToHBox(bankTotalMap, "balance_", hbBankFooter, currencyList);
        }
        if (cashBoxTotalMap != null && !cashBoxTotalMap.isEmpty()) {
            addLabelToHBox(cashBoxTotalMap, "debit_", hbCashboxFooter, currencyList);
            addLabelToHBox(cashBoxTotalMap, "credit_", hbCashboxFooter, currencyList);
            addLabelToHBox(cashBoxTotalMap, "balance_", hbCashboxFooter, currencyList);
        }
    }

    /**
     * Appends one cell per currency to targetBox, holding the formatted targetKey + sid amount
     * from targetMap, in list order. Each cell gets a right border and right-aligned text so it
     * reads as a column. The caller sets the key order, and with it where the cells land.
     */
    public void addLabelToHBox(Map<String, Object> targetMap, String targetKey, HBox targetBox, List<CurrencyProperty> currencyList) {
        for (CurrencyProperty currency : currencyList) {
            HBox hbSep = new HBox();
            Label label = new Label(
                CurrencyUtils.toAmount(
                    (BigDecimal) MapUtils.getObject(
                        targetMap,
                        targetKey + currency.getSid()
                    )
                )
            );
            label.getStyleClass().add("grand-total-label");
            label.setPadding(new Insets(0, 5, 0, 0));
            hbSep.getChildren().add(label);
            hbSep.setStyle("-fx-border-width: 0px 1px 0px 0px; -fx-border-color: rgb(218, 218, 218);" +
                "-fx-alignment: center-right");
            // Default width: 0.15 of the table split across currencies, minus one pixel; with 3
            // currencies and a 900px table that is 900 * 0.15 / 3 - 1 = 44.
            hbSep.prefWidthProperty().bind(tbAccount.widthProperty().multiply(0.15).divide(currencyList.size()).subtract(1));
            // Align the footer cell with the matching currency column when it is visible
            String fxId;
            // Maps the total key to the column id prefix, so debit totals sit under income columns
            // and credit totals under outcome columns.
            switch (targetKey) {
                case "debit_":
                    fxId = COL_PREFIX_ACCOUNT_INCOME + currency.getSid();
                    break;
                case "credit_":
                    fxId = COL_PREFIX_ACCOUNT_OUTCOME + currency.getSid();
                    break;
                case "balance_":
                    fxId = COL_PREFIX_ACCOUNT_BALANCE + currency.getSid();
                    break;
                default:
                    fxId = null;
                    break;
            }
            // Only visible leaf columns are searched, so a hidden column, or a currency with no
            // column, keeps the default width.
            TableColumn curCol = fxId == null ? null : getTableColumn(tbAccount.getVisibleLeafColumns(), fxId);

            if (fxId != null && curCol != null) {
                // Binding again replaces the default width binding, so the cell follows the column
                // as it is resized.
                hbSep.prefWidthProperty().bind(curCol.widthProperty());
            }

            targetBox.getChildren().addAll(hbSep);
        }
    }

    @Override
    public void onDispose() {
    }

    /**
     * Linear search that returns the first column whose id equals fxId; columns without an id are
     * skipped, and null comes back when nothing matches.
     */
    private TableColumn getTableColumn(ObservableList<TableColumn<Map<String, Object>, ?>> columns, String fxId) {
        for (TableColumn col : columns) {
            if (col.getId() != null && col.getId().equals(fxId)) {
                return col;
            }
        }
        return null;
    }
}
