/*
 * Shows the dealer accounts of one account type, read from the screen's intent, in a table, and
 * lets the user add, edit, delete, import from Excel, export to Excel and set client debt limits.
 * onStart reads the type, adjusts the toolbar and title, builds the columns in
 * tableViewDealerClient, then calls refresh. refresh reloads the observable clients list, which
 * onCreate binds to the table. Add and edit open other screens with request code 13.
 * onScreenResult refreshes the list when one of them returns an account. The accountType property
 * is shared state that decides columns, filtering, title and which editor screen opens.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.model.DebtModel;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.DealerSettingService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Dialog;
import uz.akfadealer.desktop.common.util.ImportDialog;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelReader;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;
import uz.akfadealer.desktop.common.widgets.dialogs.DealerClientDebtLimitDialog;

/**
 * A navigable screen whose lifecycle hooks (onCreate, onStart, onScreenResult and the rest) are
 * called by the NavigateScreen framework. It is also the FXML root node of its own layout.
 */
public class DealerClientController extends NavigateScreen.Screen {
    private DealerClientService dealerClientService = new DealerClientService();
    private CurrencyService currencyService = new CurrencyService();
    private DealerSettingService dealerSettingService = new DealerSettingService();

    /**
     * Bundle key for the DealerClient.AccountType: onStart reads it from the incoming intent, and
     * addNewAccount forwards it to the client add screen.
     */
    public static final String ACCOUNT_TYPE = "accountType";
    /**
     * Bundle key under which edit passes the selected account's id to the editor screen.
     */
    public static final String ACCOUNT = "account";
    /**
     * Bundle key that onScreenResult expects to hold the saved DealerClientProperty.
     */
    public static final String RESPONSE_ACCOUNT = "responseData";
    public static final String CHECKED_TYPE="checkedType" ;
    /**
     * Set in onStart from the intent. It selects the column layout, the list filter in refresh,
     * the screen title and which add or edit screen opens.
     */
    private ObjectProperty<DealerClient.AccountType> accountType = new SimpleObjectProperty<>();
    private int idDealerClient = 0;

    @FXML
    private Label lbTitle;

    @FXML
    private TextField txtSearch;

    @FXML
    private HBox actionToolbar;

    @FXML
    private Button btnFilter, btnClear;

    @FXML
    private Button btnAdd, btnEdit, btnDelete, btnExcel, btnUpload;

    @FXML
    private Button btnDebtLimit;

    @FXML
    private Separator sepDebtLimit;

    @FXML
    private TableView<DealerClientProperty> tbDealerClient;

    /**
     * The table's items list, bound in onCreate. refresh clears and refills this same list, so the
     * table follows it without being reset.
     */
    private ListProperty<DealerClientProperty> clients = new SimpleListProperty<>(FXCollections.observableArrayList());


    public DealerClientController() {
        try {
            //load layout
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/dealer_client.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Called by FXMLLoader after injection. Handlers are wired in onCreate instead.
     */
    @FXML
    public void initialize() {
    }

    /**
     * Deletion is allowed only when the service's three counts (active invoices, active payments
     * to, active payments from) are all zero. For example, {2, 0, 1} builds one alert listing the
     * invoice count 2 and the from-payment count 1, and nothing is deleted.
     */
    void deleteClient() {
        try {
            DealerClientProperty dealerClient = tbDealerClient.getSelectionModel().getSelectedItem();

            // A missing selection passes null here, and the NullPointerException this raises ends
            // in the catch below with the generic delete error.
            long[] checker = dealerClientService.checkForDeleteOrChangeAccountType(dealerClient);
            // Any result whose length is not 3 is treated as a failed check and shows the generic
            // delete error.
            if (checker.length == 3) {
                boolean canDelete = true;
                String error = StringConfig.getValue("dealerClient.has-active") + "\n";
                if (checker[0] != 0) {
                    error += StringConfig.formatValue("dealerClient.has-active-invoice", checker[0]) + "\n";
                    canDelete = false;
                }
                if (checker[1] != 0) {
                    error += StringConfig.formatValue("dealerClient.has-active-to-payment", checker[1]) + "\n";
                    canDelete = false;
                }
                if (checker[2] != 0) {
                    error += StringConfig.formatValue("dealerClient.has-active-from-payment", checker[2]) + "\n";
                    canDelete = false;
                }
                if (!canDelete) {
                    Message.alert(error);
                    return;
                }

                // Only after the user answers YES is the account deleted by id and the list
                // reloaded.
                Dialog.Answer response = Message.confirm(StringConfig.getValue("dealerClient.delete") + " " + dealerClient.getPrintableName() + " ?");
                if (response == Dialog.Answer.YES) {
                    dealerClientService.delete(dealerClient.getId());
                    refresh();
                }
            } else
                Message.alert(StringConfig.getValue("err.ui.delete") + "\n");
        } catch (NullPointerException ex) {
            Message.alert(StringConfig.getValue("err.ui.delete") + "\n");
        }
    }

    void upload() {
        // The sample template path is the working directory followed by a path from the launch
        // properties. It is offered in the import dialog.
        String sampleFile = System.getProperty("user.dir") + Launch.properties.getStr("dealer-client-sample-file");

        // A null file means the dialog was dismissed, and nothing is imported.
        File file = ImportDialog.open(StringConfig.getValue("text.fileImport"), sampleFile);

        if (file != null) {
            try {
                // Reads sheet 0 as rows of cell values. Row 0 is the header and is skipped by the
                // i != 0 test.
                List<List<Object>> list = ExcelReader.asList(file.getPath(), 0);
                // The table needs a currency and its rate pair: imported clients get the first
                // currency with today's rate, as a new expense account does.
                CurrencyProperty currency = currencyService.getListCurrency().get(0);
                CurrencyRateProperty rate = currencyService.getLastCurrencyRate(new Date(), currency.getSid());
                // Decides which side of the rate pair the chosen currency is on. For a rate from
                // currency A to B of 12000, with A first in the list, currencyVal is 1 and the
                // alternate is B at 12000. With B first, currencyVal is 12000 and the alternate is
                // A at 1.
                boolean isFrom = Objects.equals(currency.getSid(), rate.getFromCurrency().getSid());
                for (int i = 0; i < list.size(); i++) {
                    if (i != 0) {
                        List<Object> objects = list.get(i);
                        // Only rows with exactly seven cells are imported, read as first name,
                        // last name, patronymic, birthday, phone, opening balance and info. Other
                        // rows are skipped without notice.
                        if (objects.size() == 7) {
                            DealerClientProperty item = new DealerClientProperty();
                            // ExcelReader hands every cell but a date as text, so a number cell in a
                            // text column (a phone or a balance typed as a number) reads too.
                            item.setFirstName(StringUtil.trim((String) objects.get(0)));
                            item.setLastName(StringUtil.trim((String) objects.get(1)));
                            item.setPatronymic(StringUtil.trim((String) objects.get(2)));
                            // A birthday is kept only when the cell came back as a Date. Anything
                            // else leaves it unset.
                            item.setBirthday((objects.get(3) instanceof Date) ? (Date) objects.get(3) : null);
                            item.setPhone(StringUtil.trim((String) objects.get(4)));
                            // The display name is built from first name and phone. For example,
                            // first name "X" and phone "123" give "X (123)".
                            item.setPrintableName(item.getFirstName() + " (" + item.getPhone() + ")");
                            item.setOpeningBalance(StringUtil.strToBigDecimal(StringUtil.trim((String) objects.get(5)), null));
                            item.setInfo(StringUtil.trim((String) objects.get(6)));
                            // Every imported account becomes a DEBITOR, whatever type this screen
                            // is showing.
                            item.setAccountType(DealerClient.AccountType.DEBITOR);
                            item.setCurrency(currency);
                            item.setCurrencyVal(isFrom ? BigDecimal.ONE : rate.getRate());
                            item.setAltCurrency(isFrom ? rate.getToCurrency() : rate.getFromCurrency());
                            item.setAltCurrencyVal(isFrom ? rate.getRate() : BigDecimal.ONE);

                            // Rows are inserted one at a time, so rows processed before an
                            // exception stay inserted.
                            dealerClientService.insert(item);
                        }
                    }
                }
                // The list is reloaded once, after all rows.
                refresh();
            } catch (IOException e) {
                // A read failure is only printed to the error stream. The user sees no message.
                e.printStackTrace();
            }
        }
    }

    /**
     * The list is emptied at once, and the reload is queued with runLater, so the search text and
     * type are read when the queued task runs. BANK and CASH screens list BANK, CASH and DISCOUNT
     * accounts together. Every other type, null included, lists only accounts of that type.
     */
    private void refresh() {
        clients.clear();
        Platform.runLater(() -> {
            if (accountType.get() != DealerClient.AccountType.CASH && accountType.get() != DealerClient.AccountType.BANK) {
                clients.addAll(dealerClientService.list(txtSearch.getText(), accountType.get()));
            } else {
                clients.addAll(dealerClientService.list(txtSearch.getText(), DealerClient.AccountType.BANK, DealerClient.AccountType.CASH, DealerClient.AccountType.DISCOUNT));
            }
        });
    }

    /**
     * Creates every possible column on each call, then adds only the set and relative widths that
     * fit the current account type. So accountType must be set before this runs. The currency list
     * is fetched once here and captured by the debt-limit column.
     */
    private void tableViewDealerClient() {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        TableColumn<DealerClientProperty, String> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colId.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colFullName = new TableColumn<>(StringConfig.getValue("label.fullName"));
        // Full name comes as an observable property from the item itself, not by reflection as
        // PropertyValueFactory does.
        colFullName.setCellValueFactory(cellData -> cellData.getValue().getFullName());
        colFullName.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colPrintableName = new TableColumn<>(StringConfig.getValue("label.printable-name"));
        colPrintableName.setCellValueFactory(cellData -> cellData.getValue().printableNameProperty());
        colPrintableName.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colPhone = new TableColumn<>(StringConfig.getValue("dealerClient.phone"));
        colPhone.setCellValueFactory(new PropertyValueFactory<>("phone"));
        colPhone.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colBirthDay = new TableColumn<>(StringConfig.getValue("label.birthDay"));
        // The birthday is formatted by Time.toString with the flag true. A null row gives an empty
        // string.
        colBirthDay.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null)
                return new SimpleStringProperty(Time.toString(cellData.getValue().getBirthday(), true));
            return new SimpleStringProperty("");
        });
        colBirthDay.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colOpeningBalance = new TableColumn<>(StringConfig.getValue("dealerClient.openingBalance"));
        // The balance is formatted in the account's own currency. A null balance returns a null
        // value, and the cell stays empty.
        colOpeningBalance.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null && cellData.getValue().getOpeningBalance() != null)
                return new SimpleStringProperty(CurrencyUtils.toCurrency(cellData.getValue().getOpeningBalance(), cellData.getValue().getCurrency()));
            return null;
        });
        colOpeningBalance.setStyle("-fx-alignment: CENTER-RIGHT");
        // Sorts the formatted balance strings as numbers. Nulls come first, plain spaces are
        // removed, and the rest is parsed with the default locale's number format. For example, "1
        // 500" and "900" become 1500 and 900, so 900 sorts first. If parsing fails, the strings
        // are compared as text.
        colOpeningBalance.setComparator((value1, value2) -> {
            if (value1 == null && value2 == null)
                return 0;
            if (value1 == null)
                return -1;
            if (value2 == null)
                return 1;

            try {
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                // Going through Number.toString into BigDecimal lets the compareTo below compare
                // values of any scale.
                BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                return amount1.compareTo(amount2);
            } catch (ParseException | NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        // Shows the type's localized name, or an empty string when no type is set.
        TableColumn<DealerClientProperty, String> colAccountType = new TableColumn<>(StringConfig.getValue("dealerClient.accountType"));
        colAccountType.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null && cellData.getValue().getAccountType() != null)
                return new SimpleStringProperty(cellData.getValue().getAccountType().nameWithLocale());
            return new SimpleStringProperty("");
        });
        colAccountType.setStyle("-fx-alignment: CENTER-RIGHT");

        TableColumn<DealerClientProperty, String> colRegion = new TableColumn<>(StringConfig.getValue("label.region"));
        colRegion.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null && cellData.getValue().getRegion() != null)
                return new SimpleStringProperty(cellData.getValue().getRegion().getName());
            return new SimpleStringProperty("");
        });
        colRegion.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colInfo = new TableColumn<>(StringConfig.getValue("label.info"));
        colInfo.setCellValueFactory(new PropertyValueFactory<>("info"));
        colInfo.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colDisCard = new TableColumn<>(StringConfig.getValue("dealerClient.discountcard"));
        colDisCard.setCellValueFactory(new PropertyValueFactory<>("discountCard"));
        colDisCard.setStyle("-fx-alignment: CENTER-LEFT");

        TableColumn<DealerClientProperty, String> colDebtLimit = new TableColumn<>(StringConfig.getValue("label.debt.limit"));
        colDebtLimit.getStyleClass().add("amount-column-style");
        // Each time a cell value is computed, the client's limits are requested from the service,
        // and one line is built per currency in list order, skipping sid 1. A newline follows
        // every currency but the last, even when it has no limit. With sids 1, 2 and 3 and a limit
        // only in 3, the text is "\n" followed by the formatted limit. A null limit set gives a
        // null value.
        colDebtLimit.setCellValueFactory(cellData -> {
            if (cellData.getValue() != null) {
                Long clientId = cellData.getValue().getId();
                Set<DebtModel> clientDebtLims = dealerClientService.getDealerClientDebts(clientId);
                StringBuilder sb = new StringBuilder("");
                if (clientDebtLims != null) {
                    for (CurrencyProperty currency : currencyList) {
                        if (currency.getSid() == 1L)
                            continue;
                        Optional<DebtModel> dlimOpt = clientDebtLims.stream()
                                .filter(debtModel -> debtModel.getCurrencySid().equals(currency.getSid()))
                                .findFirst();
                        dlimOpt.ifPresent(dlim -> sb.append(CurrencyUtils.toCurrency(dlim.getLimit(), currency)));
                        if (currencyList.get(currencyList.size() - 1).getSid() != currency.getSid()) {
                            sb.append("\n");
                        }
                    }
                    return new SimpleStringProperty(sb.toString());
                }
            }
            return null;
        });
        // A custom cell right-aligns the text, so the multi-line limit text lines up on the right.
        colDebtLimit.setCellFactory(column -> {
            return new TableCell<DealerClientProperty, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    setStyle("-fx-text-alignment: right");
                    setText(item);
                }
            };
        });

        // Earlier columns are removed so repeated calls do not stack duplicate columns.
        tbDealerClient.getColumns().clear();
        // Account screens show five columns whose width fractions add up to 0.95 of the table
        // width.
        if (accountType.get() != null && accountType.get() == DealerClient.AccountType.BANK || accountType.get() == DealerClient.AccountType.CASH) {
            colId.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.05));
            colPrintableName.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.3));
            colAccountType.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.2));
            colOpeningBalance.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.15));
            colInfo.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.25));

            tbDealerClient.getColumns().addAll(colId, colPrintableName, colAccountType, colOpeningBalance, colInfo);
        } else if (accountType.get() != null && accountType.get() == DealerClient.AccountType.EXPENSE) {
            colId.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.05));
            colPrintableName.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.6));
            colInfo.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.3));

            tbDealerClient.getColumns().addAll(colId, colPrintableName, colInfo);
        } else if (accountType.get() != null && accountType.get() == DealerClient.AccountType.DEBITOR) {
            colId.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.05));
            colPrintableName.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.20));
            colFullName.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.15));
            colPhone.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.1));
            colBirthDay.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.07));
            colRegion.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.1));
            colOpeningBalance.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.08));
            colInfo.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.13));
            colDisCard.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.10));

            colInfo.setVisible(false);
            colDebtLimit.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.13));

            tbDealerClient.getColumns().addAll(colId, colPrintableName, colFullName, colPhone, colBirthDay, colRegion, colOpeningBalance, colInfo, colDebtLimit, colDisCard);
        } else {
            colId.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.05));
            colPrintableName.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.20));
            colFullName.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.15));
            colPhone.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.1));
            colBirthDay.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.1));
            colRegion.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.1));
            colOpeningBalance.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.1));
            colInfo.prefWidthProperty().bind(tbDealerClient.widthProperty().multiply(0.18));

            tbDealerClient.getColumns().addAll(colId, colPrintableName, colFullName, colPhone, colBirthDay, colRegion, colOpeningBalance, colInfo);
        }
    }

    /**
     * Binds the table to clients and wires buttons, keys and rows. Add, edit and delete buttons
     * are hidden without the matching permission. Double-click and ENTER check the edit permission
     * themselves, since hiding a button does not cover them.
     */
    @Override
    public void onCreate() {
        tbDealerClient.setItems(clients);
        tbDealerClient.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteClient();
            }
        });

        // Filter re-runs refresh, which reads the search text at that time. Clear empties the text
        // first, so every account of the type is listed.
        btnFilter.setOnAction(event -> refresh());
        btnClear.setOnAction(event -> {
            txtSearch.setText("");
            refresh();
        });

        checkPermission(btnAdd, Permission.DEALER_CLIENT_ADD);
        checkPermission(btnEdit, Permission.DEALER_CLIENT_EDIT);
        checkPermission(btnDelete, Permission.DEALER_CLIENT_DELETE);

        btnAdd.setOnAction(event -> addNewAccount());
        btnEdit.setOnAction(event -> edit());
        btnDelete.setOnAction(event -> deleteClient());
        btnExcel.setOnAction(event -> excel());
        btnUpload.setOnAction(event -> upload());

        tbDealerClient.setTableMenuButtonVisible(true);

        // Each row opens the editor on a double-click, but only on a non-empty row and only with
        // edit permission.
        tbDealerClient.setRowFactory(table -> {
            TableRow<DealerClientProperty> row = new TableRow<>();
            row.setOnMouseClicked(mouseEvent -> {
                if (AppManager.getInstance().hasPermission(Permission.DEALER_CLIENT_EDIT) && mouseEvent.getClickCount() == 2 && (!row.isEmpty())) {
                    edit();
                }
            });
            return row;
        });

        tbDealerClient.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER && AppManager.getInstance().hasPermission(Permission.DEALER_CLIENT_EDIT)) {
                edit();
            }
        });

        // Setting limits needs a selected row and the debt-limit permission. The dialog returns
        // the limits to save. A null or empty set saves nothing and does not refresh.
        btnDebtLimit.setOnAction(event -> {
            if (tbDealerClient.getSelectionModel().getSelectedItem() == null) {
                Note.alert(StringConfig.getValue("error.select.client"));
                return;
            }

            if (!AppManager.getInstance().hasPermission(Permission.UPDATE_DEALER_CLIENT_DEBT_LIMIT)) {
                Note.info(StringConfig.getValue("info.client.debt-limit.permission"));
                return;
            }

            DealerClientDebtLimitDialog dialog = new DealerClientDebtLimitDialog(tbDealerClient.getSelectionModel().getSelectedItem(), currencyService.getListCurrency());
            Set<DebtModel> clientDebtLimit = dialog.showAndWait();

            if (clientDebtLimit != null && !clientDebtLimit.isEmpty()) {
                // The service reports success as a Boolean, and either outcome is followed by a
                // reload so the limit column shows stored values.
                Boolean result = dealerClientService.saveClientDebtLimit(clientDebtLimit, tbDealerClient.getSelectionModel().getSelectedItem().getId());
                if (result) {
                    Note.info(StringConfig.getValue("info.client.debt-limit.set"));
                } else {
                    Note.error(StringConfig.getValue("err.db.insert"));
                }
                refresh();
            }
        });
    }

    /**
     * Picks the editor screen by account type. Only the DEBITOR and CREDITOR editor is given the
     * type through the bundle. The expense and account editors open with an empty bundle.
     */
    private void addNewAccount() {
        // Account types not handled here (DISCOUNT on its own is handled; a null type is not)
        // leave intent null, and nothing opens.
        NavigateScreen.Intent intent = null;
        if (accountType.get() == DealerClient.AccountType.DEBITOR || accountType.get() == DealerClient.AccountType.CREDITOR) {
            intent = new NavigateScreen.Intent(this, DealerClientAddController.class);
            intent.getBundle().put(ACCOUNT_TYPE, accountType.get());
        } else if (accountType.get() == DealerClient.AccountType.EXPENSE) {
            intent = new NavigateScreen.Intent(this, ExpenseAddOrEditController.class);
        } else if (accountType.get() == DealerClient.AccountType.BANK || accountType.get() == DealerClient.AccountType.CASH || accountType.get() == DealerClient.AccountType.DISCOUNT) {
            intent = new NavigateScreen.Intent(this, AccountAddOrEditController.class);
        }
        // Request code 13 is the same one onScreenResult checks before reloading.
        if (intent != null)
            startScreenForResult(intent, 13);
    }

    /**
     * Visibility is set on every call, so a node is hidden or shown again to match the current
     * permission.
     */
    private void checkPermission(Node node, Permission permission) {
        if (AppManager.getInstance().hasPermission(permission)) {
            node.setVisible(true);
        } else {
            node.setVisible(false);
        }
    }

    /**
     * Opens the same editors as addNewAccount, but with the selected account's id under ACCOUNT,
     * so the editor loads that account rather than creating one.
     */
    private void edit() {
        // With no selection nothing opens; the ENTER key handler calls this without checking for
        // a selected row.
        DealerClientProperty dealerClient = tbDealerClient.getSelectionModel().getSelectedItem();
        if (dealerClient == null)
            return;
        Bundle bundle = new Bundle();
        bundle.put(ACCOUNT, dealerClient.getId());
        NavigateScreen.Intent intent = null;
        if (accountType.get() == DealerClient.AccountType.DEBITOR || accountType.get() == DealerClient.AccountType.CREDITOR) {
            intent = new NavigateScreen.Intent(this, DealerClientAddController.class, bundle);
        } else if (accountType.get() == DealerClient.AccountType.EXPENSE) {
            intent = new NavigateScreen.Intent(this, ExpenseAddOrEditController.class, bundle);
        } else if (accountType.get() == DealerClient.AccountType.BANK || accountType.get() == DealerClient.AccountType.CASH || accountType.get() == DealerClient.AccountType.DISCOUNT) {
            intent = new NavigateScreen.Intent(this, AccountAddOrEditController.class, bundle);
        }
        if (intent != null)
            startScreenForResult(intent, 13);
    }

    /**
     * Reloads only when a request-13 screen ends with result code 0 and returns a
     * DealerClientProperty under RESPONSE_ACCOUNT. Any other result leaves the list as it is.
     */
    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == 13 && resultCode == 0 && data.has(RESPONSE_ACCOUNT) && data.get(RESPONSE_ACCOUNT) instanceof DealerClientProperty) {
            DealerClientProperty property = (DealerClientProperty) data.get(RESPONSE_ACCOUNT);
            if (property != null) {
                refresh();
            }
        }
    }

    /**
     * The export button is disabled while the file is written on the calling thread. It is enabled
     * again at the end, whether or not the export succeeded.
     */
    void excel() {
        btnExcel.setDisable(true);
        final String[] headers = {
                StringConfig.getValue("caption.no"),
                StringConfig.getValue("label.name"),
                StringConfig.getValue("label.printable-name"),
                StringConfig.getValue("dealerClient.phone"),
                StringConfig.getValue("label.birthDay"),
                StringConfig.getValue("label.region"),
                StringConfig.getValue("dealerClient.openingBalance"),
                StringConfig.getValue("label.debt.limit"),
                StringConfig.getValue("label.info"),
                StringConfig.getValue("dealerClient.discountcard")
        };

        // Field names for ExcelWriter, matched to the headers above by position.
        final String[] fields = {
                "number",
                "name",
                "printableName",
                "phone",
                "birthday",
                "region",
                "openingBalance",
                "debtLimit",
                "info",
                "discountCard",
                "currency"
        };

        List<ExcelItem.DealerClient> dataset = new ArrayList<ExcelItem.DealerClient>();
        int count = 1;

        // Exports the rows the table holds now, so the current search and type filter apply.
        List<DealerClientProperty> dealerClientProperties = tbDealerClient.getItems();
        for (DealerClientProperty item : dealerClientProperties) {
            StringBuilder sb = new StringBuilder("");
            // Limits come from the map AppManager keeps by client id, not from the service the
            // table column uses. A client with no entry gets an empty limit text. Unlike the table
            // column, this loop does not skip sid 1, so a client with limits in two currencies
            // exports as "limit1 | limit2".
            Set<DebtModel> debtModels = AppManager.getInstance().getClientDebtLimits().get(item.getId());
            if (debtModels != null) {
                for (CurrencyProperty currency : currencyService.getListCurrency()) {
                    Optional<DebtModel> dlimOpt = debtModels.stream()
                            .filter(debtModel -> debtModel.getCurrencySid().equals(currency.getSid()))
                            .findFirst();
                    // The " | " separator stands only between two written limits.
                    dlimOpt.ifPresent(dlim -> sb.append(sb.length() > 0 ? " | " : "").append(CurrencyUtils.toCurrency(dlim.getLimit(), currency)));
                }
            }
            // Rows are numbered from 1 in table order.
            dataset.add(new ExcelItem.DealerClient(
                    count++,
                    item.getFullName().get(),
                    item.getPrintableName(),
                    item.getPhone(),
                    Time.toString(item.getBirthday(), true),
                    item.getRegion() != null ? item.getRegion().getName() : null,
                    item.getOpeningBalance(),
                    sb.toString(),
                    item.getInfo(),
                    item.getDiscountCard(),
                    item.getCurrency()));
        }

        try {
            // Today's date in dd-MM-yyyy form is passed to the writer as the report period,
            // together with the localized clients title.
            String period = Time.toString(new Date(), "dd-MM-yyyy");
            String outputFilePath = new ExcelWriter<ExcelItem.DealerClient>().export(StringConfig.getValue("menu.accounts.clients"), period, headers, fields, dataset, null, null);

            // The written file opens only when the desktop supports the OPEN action. Otherwise a
            // note tells the user why it did not open.
            Desktop desktop = Desktop.getDesktop();

            if (!Desktop.isDesktopSupported()) {
                Note.info(StringConfig.getValue("text.desktopNotSupported"));
            } else if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Note.info(StringConfig.getValue("text.fileOpenNotSupported"));
            } else {
                Link.file(new File(outputFilePath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        btnExcel.setDisable(false);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onDispose() {

    }

    /**
     * Closes the screen at once when the intent has no AccountType under ACCOUNT_TYPE. Otherwise
     * it stores the type and prepares toolbar, title, columns and data, in that order, because the
     * columns and the list depend on the stored type.
     */
    @Override
    public void onStart() {
        if (!getIntent().getBundle().has(ACCOUNT_TYPE) || !(getIntent().get(ACCOUNT_TYPE) instanceof DealerClient.AccountType)) {
            finish();
        } else {
            accountType.setValue((DealerClient.AccountType) getIntent().get(ACCOUNT_TYPE));

            // The debt-limit separator and button stay only for DEBITOR and are removed for other
            // types. When both are missing on a DEBITOR screen, they are put back two and three
            // places after the filter button. With the filter button at index 0 they go to indices
            // 2 and 3, which needs at least two children after the filter button.
            if (getIntent().getBundle().has(ACCOUNT_TYPE) && !Objects.equals(getIntent().getBundle().get(ACCOUNT_TYPE), DealerClient.AccountType.DEBITOR)) {
                actionToolbar.getChildren().remove(sepDebtLimit);
                actionToolbar.getChildren().remove(btnDebtLimit);
            } else if (!actionToolbar.getChildren().contains(sepDebtLimit) && !actionToolbar.getChildren().contains(btnDebtLimit)) {
                int btnFilterIdx = actionToolbar.getChildren().indexOf(btnFilter);
                actionToolbar.getChildren().add(btnFilterIdx + 2, sepDebtLimit);
                actionToolbar.getChildren().add(btnFilterIdx + 3, btnDebtLimit);
            }

            String title;
            // Account types without a case here, DISCOUNT among them, get an empty title.
            switch (accountType.get()) {
                case DEBITOR:
                    title = StringConfig.getValue("title.accounts.clients");
                    break;
                case CREDITOR:
                    title = StringConfig.getValue("title.accounts.suppliers");
                    break;
                case CASH:
                case BANK:
                    title = StringConfig.getValue("title.accounts.accounts");
                    break;
                case EXPENSE:
                    title = StringConfig.getValue("title.accounts.expenses");
                    break;
                default:
                    title = "";
                    break;
            }

            lbTitle.textProperty().setValue(title);
            // The columns are built before the reload so the new rows fill the layout chosen for
            // this type.
            tableViewDealerClient();
            refresh();
        }
    }
}
