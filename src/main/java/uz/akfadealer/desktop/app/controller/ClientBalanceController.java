/*
 * Shows dealer clients with per-currency balances as of a chosen date, and can export them to
 * Excel. Each currency gets a debit column for positive amounts and a credit column for zero or
 * negative ones, with a footer row of per-currency totals. onCreate wires the controls and builds
 * the columns through table(), then onStart reads the account type from the intent and loads rows
 * through syncBase. syncBase also runs on refresh, on a date change and when a child screen opened
 * with request code 15 returns code 0. The currency footer nodes sit after the first
 * defaultFooterSize children of hbFooter and are cached in currencyFooterNodes, so column
 * visibility listeners can hide and restore them.
 */
package uz.akfadealer.desktop.app.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.Permission;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.service.CurrencyService;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Note;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;
import uz.akfadealer.desktop.common.util.excel.ExcelItem;
import uz.akfadealer.desktop.common.util.excel.ExcelWriter;
import uz.akfadealer.desktop.common.util.Link;

public class ClientBalanceController extends NavigateScreen.Screen {
    /**
     * Both services are created per controller instance; syncBase, table and excelAction each ask
     * currencyService for the currency list again rather than sharing one copy.
     */
    private DealerClientService dealerClientService = new DealerClientService();
    private CurrencyService currencyService = new CurrencyService();

    /**
     * Backing list of the table, set as its items in onCreate; each row is a map keyed by names
     * such as "id", "printable_name", "status" and "amount_<currency sid>".
     */
    private ListProperty<Map<String, Object>> listDealerClient = new SimpleListProperty<>(FXCollections.observableArrayList());

    private ObjectProperty<BigDecimal> debitTotal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> creditTotal = new SimpleObjectProperty<>();

    private ObjectProperty<DealerClientProperty> client = new SimpleObjectProperty<>();

    /**
     * Set only in onStart from the intent bundle; it selects the title, the query filter in
     * syncBase and the invoice type in editInvoice.
     */
    private DealerClient.AccountType accountType;
    /**
     * Bundle key that a caller uses to pass a DealerClient.AccountType to this screen.
     */
    public static final String ACCOUNT_TYPE = "account_type";

    @FXML
    private Label lbTitle;
    @FXML
    private Label lbClientIdTotal;
    @FXML
    private Label lbClientNameTotal;
    @FXML
    private Label lbClientPhoneTotal;
    @FXML
    private Label lbClientInfoTotal;
    @FXML
    private Label lbClientDebitTotal;
    @FXML
    private Label lbClientCreditTotal;
    @FXML
    private Label lbDate;
    @FXML
    private DatePicker dpDate;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnExcel;
    @FXML
    private Button btnPrint;
    @FXML
    private TableView<Map<String, Object>> tbClient;
    @FXML
    private TableColumn<Map<String, Object>, String> colId;
    @FXML
    private TableColumn<Map<String, Object>, String> colName;
    @FXML
    private TableColumn<Map<String, Object>, String> colPhone;
    @FXML
    private TableColumn<Map<String, Object>, String> colLastInvoiceDate;
    @FXML
    private TableColumn<Map<String, Object>, String> colInfo;
    @FXML
    private TableColumn colDebit;
    @FXML
    private TableColumn colCredit;
    @FXML
    private HBox hbCurrency;
    @FXML
    private HBox hbOpening;
    @FXML
    private HBox hbClientTotal;
    @FXML
    private HBox hbFooter;
    @FXML
    private CheckBox cbPassive;

    /**
     * Currency footer nodes created by the last syncBase, in debit-then-credit order;
     * onTableColumnVisible rebuilds the footer from this cache.
     */
    private ListProperty<TableColumn<Map, String>> currencyTableColumns = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<Node> currencyFooterNodes = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Number of footer children defined in the FXML, recorded in onCreate before any currency
     * label is added; every child at or after this index is a currency footer node.
     */
    private IntegerProperty defaultFooterSize = new SimpleIntegerProperty();

    /**
     * Fraction of the table width given to each currency column, shared by all debit and credit
     * columns through their width bindings.
     */
    private DoubleProperty amountWidthProperty = new SimpleDoubleProperty(0);
    /**
     * Sum of the widths of the first five visible top-level columns, used to size the client total
     * box so it lines up with them.
     */
    private DoubleProperty groupTotalWidthProperty = new SimpleDoubleProperty(0);

    /**
     * Column ids and footer ids are built as prefix plus currency sid, so a column, its footer
     * label and its separator can be matched to one another by id alone.
     */
    private final String COL_PREFIX_DEBIT_AMOUNT_ = "col_debit_amount_";
    private final String LB_PREFIX_DEBIT_AMOUNT_ = "lb_debit_amount_";
    private final String COL_PREFIX_CREDIT_AMOUNT_ = "col_credit_amount_";
    private final String LB_PREFIX_CREDIT_AMOUNT_ = "lb_credit_amount_";
    /**
     * These shorter prefixes match both the "lb_" label id and the "sep_" separator id of a
     * currency through endsWith in onTableColumnVisible.
     */
    private final String PREFIX_DEBIT_AMOUNT_ = "debit_amount_";
    private final String PREFIX_CREDIT_AMOUNT_ = "credit_amount_";

    public ClientBalanceController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/client_balance.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    /**
     * Reloads the rows for the selected date, the account type and the passive checkbox, then
     * rebuilds the currency footer labels from fresh totals.
     */
    private void syncBase() {
        List<CurrencyProperty> currencyList = currencyService.getListCurrency();

        // The list is cleared before setAll, and the table is scrolled back to the first row so
        // the view does not keep a stale scroll position after the reload.
        listDealerClient.clear();
        listDealerClient.setAll(dealerClientService.listWithBalance(DateUtil.fromLocale(dpDate.getValue()), null, accountType, currencyList, cbPassive.isSelected()));

        tbClient.scrollTo(0);

        // The footer totals are summed by currency code, while the row lookups use the currency
        // sid to build the "amount_<sid>" key.
        int k = 0;

        List<Node> footerDebitNodes = new ArrayList<>();
        List<Node> footerCreditNodes = new ArrayList<>();
        Map<String, BigDecimal> footerDebitMap = new HashMap<>();
        Map<String, BigDecimal> footerCreditMap = new HashMap<>();

        // Positive amounts go to the debit totals and negative ones to the credit totals; zero and
        // missing amounts are skipped. For example, rows holding 100 and -40 in one currency give
        // a debit footer of 100 and a credit footer of -40.
        for (Map dc : listDealerClient) {
            for (CurrencyProperty currency : currencyList) {
                BigDecimal amount = (BigDecimal) MapUtils.getObject(dc, "amount_" + currency.getSid());
                if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                    footerDebitMap.put(currency.getCode(), footerDebitMap.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(amount));
                }
            }

            for (CurrencyProperty currency : currencyList) {
                BigDecimal amount = (BigDecimal) MapUtils.getObject(dc, "amount_" + currency.getSid());
                if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
                    footerCreditMap.put(currency.getCode(), footerCreditMap.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(amount));
                }
            }
        }

        for (CurrencyProperty currency : currencyList) {
            // Only visible leaf columns are searched, so a hidden currency column is not found
            // here and its label falls back to the width binding below.
            TableColumn debitCurCol = getTableColumn(tbClient.getVisibleLeafColumns(), COL_PREFIX_DEBIT_AMOUNT_ + currency.getSid());
            String code = currency.getCode();
            // A currency with no positive amounts has no map entry, so null is passed to
            // CurrencyUtils.toAmount.
            Label lbDebitWithCode = new Label(CurrencyUtils.toAmount(footerDebitMap.get(code)));
            lbDebitWithCode.setId(LB_PREFIX_DEBIT_AMOUNT_ + currency.getSid());
            lbDebitWithCode.setAlignment(Pos.CENTER_RIGHT);
            lbDebitWithCode.getStyleClass().add("footer-box-cell-label");
            if (debitCurCol != null) {
                lbDebitWithCode.prefWidthProperty().bind(debitCurCol.widthProperty());
            } else {
                // Fallback width when the column is not found, for example on the first load from
                // onCreate, which runs before table() has added the currency columns. With a table
                // 1000 px wide and 4 currencies, the label gets 1000 * 0.05 - 1 = 49 px.
                lbDebitWithCode.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.2 / currencyList.size()).subtract(1));
            }
            // Each label is followed by a separator with a matching id suffix, so a hidden column
            // can remove both of them together.
            Separator sepV1 = new Separator(Orientation.VERTICAL);
            sepV1.setId("sep_debit_amount_" + currency.getSid());

            footerDebitNodes.addAll(Arrays.asList(lbDebitWithCode, sepV1));

            TableColumn creditCurCol = getTableColumn(tbClient.getVisibleLeafColumns(), COL_PREFIX_CREDIT_AMOUNT_ + currency.getSid());
            Label lbCreditWithCode = new Label(CurrencyUtils.toAmount(footerCreditMap.get(code)));
            lbCreditWithCode.setId(LB_PREFIX_CREDIT_AMOUNT_ + currency.getSid());
            lbCreditWithCode.setAlignment(Pos.CENTER_RIGHT);
            lbCreditWithCode.getStyleClass().add("footer-box-cell-label");
            if (creditCurCol != null) {
                lbCreditWithCode.prefWidthProperty().bind(creditCurCol.widthProperty());
            } else {
                lbCreditWithCode.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.2 / currencyList.size()).subtract(1));
            }
            Separator sepV2 = new Separator(Orientation.VERTICAL);
            sepV2.setId("sep_credit_amount_" + currency.getSid());

            footerCreditNodes.addAll(Arrays.asList(lbCreditWithCode, sepV2));
        }

        // Drops the currency nodes left by the previous load, keeping the static FXML children,
        // before the new ones are appended; without this, every reload would add another set of
        // labels.
        if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
            hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
            currencyFooterNodes.clear();
        }
        // All debit labels come before all credit labels, the same order as the debit and credit
        // column groups.
        hbFooter.getChildren().addAll(footerDebitNodes);
        hbFooter.getChildren().addAll(footerCreditNodes);
        currencyFooterNodes.addAll(footerDebitNodes);
        currencyFooterNodes.addAll(footerCreditNodes);
    }

    /**
     * Sets up the fixed columns, builds one debit and one credit column per currency under the
     * colDebit and colCredit groups, and binds row opening to keys and clicks. It must run once,
     * because each call adds another set of currency columns.
     */
    private void table() {
        // The fixed columns take 5, 20, 10, 14 and 10 percent of the table width, 59 percent in
        // all, and each loses one pixel, which leaves the rest for the currency columns.
        colId.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.05).subtract(1));
        colId.setCellValueFactory(param -> {
           if (param.getValue() != null) {
               // A row without "id" gives MapUtils.getLong null, which String.valueOf turns into
               // the text "null".
               return new SimpleStringProperty(String.valueOf(MapUtils.getLong(param.getValue(), "id")));
           }
           return null;
        });
        // Sorts ids by numeric value, so "9" comes before "10"; if either text is not a long, such
        // as "null", the comparison falls back to plain string order.
        colId.setComparator((value1, value2) -> {
            try {
                Long id1 = Long.valueOf(value1);
                Long id2 = Long.valueOf(value2);
                return id1.compareTo(id2);
            } catch (NumberFormatException e) {
                return value1.compareTo(value2);
            }
        });

        colName.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.2).subtract(1));
        colName.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(param.getValue(), "printable_name"));
            }
            return null;
        });

        // Draws the name as Text so that rows with status 2 or 3 can be struck through and
        // coloured red; a missing status counts as 0.
        colName.setCellFactory(param -> {
            HBox hbox = new HBox();
            TableCell cell = new TableCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setGraphic(null);
                        setStyle("");
                    } else {
                        // Guards against a cell being updated with an index outside the current
                        // items, which can happen while the list is being replaced.
                        if (getIndex() >= 0 && getIndex() < getTableView().getItems().size()) {
                            // The HBox belongs to this cell and is reused across rows, so it is
                            // cleared before the new Text is added.
                            hbox.getChildren().clear();

                            Map valMap = (Map) getTableView().getItems().get(getIndex());

                            Text text = new Text(item.toString());
                            if (MapUtils.getInteger(valMap, "status", 0) == 2 || MapUtils.getInteger(valMap, "status", 0) == 3) {
                                text.setStrikethrough(true);
                                text.setStyle("-fx-fill: red");
                            }

                            hbox.getChildren().add(text);
                            setGraphic(hbox);
                        }
                    }
                }
            };
            return cell;
        });

        colPhone.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.1).subtract(1));
        colPhone.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(param.getValue(), "phone"));
            }
            return null;
        });

        colLastInvoiceDate.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.14).subtract(1));
        colLastInvoiceDate.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                String rawDate = MapUtils.getString(param.getValue(), "invoice_date");
                if (rawDate != null) {
                    try {
                        // Re-formats the stored date from PATTERN1 to PATTERN3; if parsing throws,
                        // the raw string is shown unchanged, and a missing date leaves the cell
                        // empty.
                        Date parsed = DateUtil.parse(rawDate, DateUtil.PATTERN1);
                        return new SimpleStringProperty(DateUtil.format(parsed, DateUtil.PATTERN3));
                    } catch (Exception e) {
                        return new SimpleStringProperty(rawDate);
                    }
                }
            }
            return null;
        });
        // Each cell keeps one label and one info icon and reuses them on every update; the icon
        // appears only when the row has a date.
        colLastInvoiceDate.setCellFactory(column -> new TableCell<Map<String, Object>, String>() {
            private final HBox hBox = new HBox();
            private final Label lblDate = new Label();
            private final ImageView iconView = new ImageView();

            {
                hBox.setSpacing(5);
                hBox.setAlignment(Pos.CENTER_LEFT);

                iconView.setImage(new Image(getClass().getResource("/img/icon/info-2-24.png").toExternalForm()));
                iconView.setFitWidth(14);
                iconView.setFitHeight(14);
                iconView.setPreserveRatio(true);
                iconView.setSmooth(true);
                iconView.setPickOnBounds(true);
                iconView.setCursor(Cursor.HAND);
                iconView.setOpacity(0.7);

                // Clicking the icon opens the row's "invoice_id" in the invoice editor, and a row
                // without that key does nothing.
                iconView.setOnMouseClicked(event -> {
                    Map<String, Object> row = getTableView().getItems().get(getIndex());
                    Long invoiceId = MapUtils.getLong(row, "invoice_id");
                    if (invoiceId != null) {
                        editInvoice(invoiceId);
                    }
                });

                hBox.getChildren().addAll(lblDate, iconView);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    lblDate.setText(item);
                    setGraphic(hBox);
                }
            }
        });

        // Parses both cell texts as day-month-year with dashes, so sorting follows real dates
        // instead of text. If either string fails to parse, the whole comparison falls back to
        // string order.
        colLastInvoiceDate.setComparator((s1, s2) -> {
            DateTimeFormatter viewFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
            try {
                LocalDate d1 = s1 != null ? LocalDate.parse(s1, viewFormatter) : null;
                LocalDate d2 = s2 != null ? LocalDate.parse(s2, viewFormatter) : null;
                if (d1 == null && d2 == null) return 0;
                if (d1 == null) return 1; // null qiymatlarni oxiriga suramiz
                if (d2 == null) return -1;
                return d1.compareTo(d2);
            } catch (DateTimeParseException e) {
                return s1.compareTo(s2); // parse bo'lmasa, string orqali
            }
        });

        colInfo.prefWidthProperty().bind(tbClient.widthProperty().multiply(0.1).subtract(1));
        colInfo.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new SimpleStringProperty(MapUtils.getString(param.getValue(), "info"));
            }
            return null;
        });

        List<CurrencyProperty> allCurrencyList = currencyService.getListCurrency();

        // For each currency, this builds the debit column; the loop below repeats the same steps
        // for credit with a different sign rule.
        for (CurrencyProperty currency : allCurrencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setId(COL_PREFIX_DEBIT_AMOUNT_ + currency.getSid());
            // Every currency column multiplies the table width by the shared amountWidthProperty,
            // so a single change to that property resizes all of them at once.
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(amountWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");

            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    BigDecimal amount = (BigDecimal) MapUtils.getObject(param.getValue(), "amount_" + currency.getSid());
                    // Only strictly positive amounts appear under debit; zero, negative or missing
                    // values leave the cell empty.
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                        return new SimpleStringProperty(CurrencyUtils.toAmount(amount));
                    }
                }
                return null;
            });

            // Empty cells sort before any amount. Spaces are removed before parsing with the
            // default locale, so "1 250" compares as 1250 and sorts above "980" instead of below
            // it; unparseable text falls back to string order.
            currencyCol.setComparator((value1, value2) -> {
                if (value1 == null && value2 == null) return 0;
                if (value1 == null) return -1;
                if (value2 == null) return 1;
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2);
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2);
                }
            });

            // When a currency column is shown or hidden, the 40 percent share is split again over
            // the visible currency columns, for example 0.4 / 5 = 0.08 each. Hiding removes that
            // currency's debit label and separator from the footer, and showing rebuilds the whole
            // currency footer from the cache.
            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumns(tbClient.getVisibleLeafColumns());
                amountWidthProperty.setValue(visibleCols == 0 ? 0 : (0.4 / visibleCols));

                if (!newValue) {
                    hbFooter.getChildren().removeIf(child -> child.getId() != null && (child.getId().equals(LB_PREFIX_DEBIT_AMOUNT_ + currency.getSid()) || child.getId().equals("sep_debit_amount_" + currency.getSid())));
                } else {
                    onTableColumnVisible(allCurrencyList);
                }
            });

            colDebit.getColumns().add(currencyCol);
        }

        for (CurrencyProperty currency : allCurrencyList) {
            TableColumn<Map, String> currencyCol = new TableColumn<>(currency.getCode());
            currencyCol.setId(COL_PREFIX_CREDIT_AMOUNT_ + currency.getSid());
            currencyCol.prefWidthProperty().bind(tbClient.widthProperty().multiply(amountWidthProperty).subtract(1));
            currencyCol.getStyleClass().add("amount-column-style");

            currencyCol.setCellValueFactory(param -> {
                if (param.getValue() != null) {
                    BigDecimal amount = (BigDecimal) MapUtils.getObject(param.getValue(), "amount_" + currency.getSid());
                    // Credit shows zero and negative amounts, so a row's value for a currency
                    // appears in exactly one of its two columns.
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) <= 0) {
                        return new SimpleStringProperty(CurrencyUtils.toAmount(amount));
                    }
                }
                return null;
            });

            currencyCol.setComparator((value1, value2) -> {
                if (value1 == null && value2 == null) return 0;
                if (value1 == null) return -1;
                if (value2 == null) return 1;
                try {
                    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                    BigDecimal amount1 = new BigDecimal(format.parse(value1.replace(" ", "")).toString());
                    BigDecimal amount2 = new BigDecimal(format.parse(value2.replace(" ", "")).toString());
                    return amount1.compareTo(amount2);
                } catch (ParseException | NumberFormatException e) {
                    return value1.compareTo(value2);
                }
            });

            currencyCol.visibleProperty().addListener((observable, oldValue, newValue) -> {
                int visibleCols = countVisibleColumns(tbClient.getVisibleLeafColumns());
                amountWidthProperty.setValue(visibleCols == 0 ? 0 : (0.4 / visibleCols));

                if (!newValue) {
                    hbFooter.getChildren().removeIf(child -> child.getId() != null && (child.getId().equals(LB_PREFIX_CREDIT_AMOUNT_ + currency.getSid()) || child.getId().equals("sep_credit_amount_" + currency.getSid())));
                } else {
                    onTableColumnVisible(allCurrencyList);
                }
            });

            colCredit.getColumns().add(currencyCol);
        }

        // Initial share: two columns per currency split 40 percent, for example 0.2 / 3 ≈ 0.0667
        // each with three currencies, until a visibility change switches to 0.4 / visibleCols.
        amountWidthProperty.setValue(0.2 / allCurrencyList.size());

        // Enter and a primary double click both open the history of the selected row's "id"; with
        // no selection, MapUtils.getLong receives a null map and returns null.
        tbClient.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                clientHistoryScreen(MapUtils.getLong(tbClient.getSelectionModel().getSelectedItem(), "id"));
            }
        });
        tbClient.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                clientHistoryScreen(MapUtils.getLong(tbClient.getSelectionModel().getSelectedItem(), "id"));
            }
        });
    }

    /**
     * Opens the client history from the first day of the selected date's month to the selected
     * date, for example 15 March to 1 March. It uses request code 15, so returning with code 0
     * reloads this screen.
     */
    private void clientHistoryScreen(Long id) {
        Date todate = DateUtil.fromLocale(dpDate.getValue());
        Date fromdate = new Date(todate.getYear(), todate.getMonth(), 1);
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, ClientHistoryController.class, Bundle.create().put("client", id).put("from_date", fromdate).put("to_date", todate));
        startScreenForResult(intent, 15);
    }

    /**
     * Opening an invoice needs the sales edit permission; without it the user sees a note and
     * nothing opens. CREDITOR accounts open as PRIXOD_BAZA and every other account type as
     * RASXOD_KLIENT.
     */
    private void editInvoice(Long id) {
        if (!checkForEditOrDelete()) {
            Note.alert(StringConfig.getValue("text.youDontHaveAccessToThisAction"));
            return;
        }
        NavigateScreen.Intent intent = new NavigateScreen.Intent(this, SalesController.class,
                Bundle.create()
                        .put("invoice", id)
                        .put("invoiceType", accountType == DealerClient.AccountType.CREDITOR ? Invoice.Type.PRIXOD_BAZA : Invoice.Type.RASXOD_KLIENT));
        startScreenForResult(intent, 15);
    }


    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Code 15 is shared by the history screen and the invoice editor; any other result code
        // leaves the current rows in place.
        if (requestCode == 15 && resultCode == 0) {
            syncBase();
        }
    }


    @Override
    public void onCreate() {
        // Must be read before syncBase first adds currency labels, or the static part of the
        // footer would be measured wrongly.
        defaultFooterSize.setValue(hbFooter.getChildren().size());
        btnRefresh.setOnAction(event -> syncBase());

        dpDate.setConverter(Time.converter);
        // The listener is added before the value is set, so setting today's date below already
        // triggers a syncBase, before table() has run and before onStart has set accountType.
        dpDate.valueProperty().addListener((observable, oldValue, newValue) -> syncBase());
        dpDate.setValue(DateUtil.toLocaleOrNow(new Date()));


        tbClient.setItems(listDealerClient);


        lbTitle.setText(StringConfig.getValue("dealerClient.balance"));
        // After table(), the first five top-level columns exist, which the binding below needs in
        // order to index them.
        table();

        // group footer aktiv qilish uchun table bilan moslashuvchanligini ta'minlash shart
        groupTotalWidthProperty.bind(new DoubleBinding() {
            {
                // Invalidates on both the visibility and the width of each of the five columns, so
                // hiding a column or resizing one updates the total box.
                bind(tbClient.getColumns().get(0).visibleProperty(),
                        tbClient.getColumns().get(1).visibleProperty(),
                        tbClient.getColumns().get(2).visibleProperty(),
                        tbClient.getColumns().get(3).visibleProperty(),
                        tbClient.getColumns().get(4).visibleProperty()
                );
                bind(tbClient.getColumns().get(0).widthProperty(),
                        tbClient.getColumns().get(1).widthProperty(),
                        tbClient.getColumns().get(2).widthProperty(),
                        tbClient.getColumns().get(3).widthProperty(),
                        tbClient.getColumns().get(4).widthProperty()
                );
            }

            @Override
            protected double computeValue() {
                // Adds the widths of the visible columns only. For example, widths 50, 200, 100,
                // 140 and 100 give 590, and hiding one 100 px column gives 490.
                double value = 0.0;
                for (int i = 0; i < 5; i++) {
                    if (tbClient.getColumns().get(i).isVisible()) {
                        value += tbClient.getColumns().get(i).getWidth();
                    }
                }
                return value;
            }
        });
        hbClientTotal.prefWidthProperty().bind(groupTotalWidthProperty);
        lbClientInfoTotal.setText(StringConfig.getValue("label.total"));
    }

    @Override
    public void onStart() {
        // Rows load only when the bundle holds an AccountType; DEBITOR gets the client balance
        // title, and any other type gets the supplier balance title.
        if (getIntent().getBundle().has(ACCOUNT_TYPE) && getIntent().get(ACCOUNT_TYPE) instanceof DealerClient.AccountType) {
            accountType = (DealerClient.AccountType) getIntent().get(ACCOUNT_TYPE);
            if (accountType == DealerClient.AccountType.DEBITOR) {
                lbTitle.setText(StringConfig.getValue("dealerClient.balance"));
            } else {
                lbTitle.setText(StringConfig.getValue("menu.supplier.balance"));
            }
            syncBase();
            return;
        }
    }

    @Override
    public void onDispose() {
    }

    @FXML
    void excelAction(ActionEvent event) {
        // The button is disabled during the export and enabled again after the try block, so an
        // export failure still re-enables it.
        Button excelBtn = (Button) event.getSource();
        excelBtn.setDisable(true);

        List<CurrencyProperty> currencyList = currencyService.getListCurrency();
        // Excel faylga dumping qilmoq
        String[] headers = {
                StringConfig.getValue("caption.no"),
                StringConfig.getValue("label.name"),
                StringConfig.getValue("dealerClient.phone"),
                StringConfig.getValue("dealerClient.LastInvoiceDate"),
                StringConfig.getValue("label.info"),
                StringConfig.getValue("dealerClient.debit"),
                StringConfig.getValue("dealerClient.credit")
        };
        String[] fields = {"number", "name", "phone", "invoiceDate", "info", "debit", "credit"};
        List<ExcelItem.DealerClient> dataset = new ArrayList<>();
        List<ExcelItem.DealerClient> footer = new ArrayList<>();
        // Exports the rows as the table currently holds them, in their current sort order, and
        // numbers them from 1.
        List<Map<String, Object>> dealerClientProperties = tbClient.getItems();
        int count = 1;
        // Linked maps keep currencies in the order they first appear in the rows, which sets their
        // order in the footer.
        Map<String, BigDecimal> debitTotal = new LinkedHashMap<>();
        Map<String, BigDecimal> creditTotal = new LinkedHashMap<>();
        for (Map<String, Object> dc : dealerClientProperties) {
            Map<String, BigDecimal> dcDebitMap = new HashMap<>();
            Map<String, BigDecimal> dcCreditMap = new HashMap<>();

            for (CurrencyProperty currency : currencyList) {
                BigDecimal amount = (BigDecimal) MapUtils.getObject(dc, "amount_" + currency.getSid());
                // The same sign rule as the table columns: positive amounts go to debit, and zero
                // or negative amounts to credit. Each row also keeps its own per-currency maps for
                // its cells.
                if (amount != null && amount.compareTo(BigDecimal.ZERO) > 0) {
                    debitTotal.put(currency.getCode(), debitTotal.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(amount));
                    dcDebitMap.put(currency.getCode(), amount);
                }
                if (amount != null && amount.compareTo(BigDecimal.ZERO) <= 0) {
                    creditTotal.put(currency.getCode(), creditTotal.getOrDefault(currency.getCode(), BigDecimal.ZERO).add(amount));
                    dcCreditMap.put(currency.getCode(), amount);
                }
            }

            // Uses the same PATTERN1 to PATTERN3 conversion as the date column, so the file shows
            // the same text as the table.
            String rawDate = MapUtils.getString(dc, "invoice_date");
            String formattedDate = null;
            if (rawDate != null) {
                try {
                    Date parsedDate = DateUtil.parse(rawDate, DateUtil.PATTERN1);
                    formattedDate = DateUtil.format(parsedDate, DateUtil.PATTERN3);
                } catch (Exception e) {
                    formattedDate = rawDate;
                }
            }

            dataset.add(new ExcelItem.DealerClient(count++, MapUtils.getString(dc, "printable_name"), MapUtils.getString(dc, "phone"), formattedDate, MapUtils.getString(dc, "info"), dcDebitMap, dcCreditMap, null));
        }
        footer.add(new ExcelItem.DealerClient(null, StringConfig.getValue("label.total"), null, null, debitTotal, creditTotal, null));

        try {
            // The period line shows the selected date, and the title follows the same DEBITOR rule
            // as onStart.
            String period = StringConfig.getValue("label.date") + ": " + Time.toString(DateUtil.fromLocale(dpDate.getValue()), "dd-MM-yyyy");
            String title = "";
            if (accountType == DealerClient.AccountType.DEBITOR) {
                title = StringConfig.getValue("dealerClient.balance");
            } else {
                title = StringConfig.getValue("menu.supplier.balance");
            }

            // The seven headers, fields and both int arrays line up by position. In the first
            // array, the debit and credit entries scale with the number of currencies.
            String outputFilePath = new ExcelWriter<ExcelItem.DealerClient>().exportMultiColumn(
                    title,
                    period,
                    headers,
                    fields,
                    currencyList,
                    new int[]{1, 1, 1, 1, 1, currencyList.size(), currencyList.size()},
                    new int[]{currencyList.size(), currencyList.size(), currencyList.size(), currencyList.size(), 2, 1, 1},
                    dataset,
                    footer,
                    "ClientsBalance",
                    false);

            // Opens the written file only when desktop file opening is supported; otherwise only a
            // note tells the user.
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

        excelBtn.setDisable(false);
    }

    /**
     * Linear search by id that returns the first match, or null when no column in the given list
     * has that id.
     */
    private TableColumn getTableColumn(ObservableList<TableColumn<Map<String, Object>, ?>> columns, String fxId) {
        for (TableColumn col : columns) {
            if (col.getId() != null && col.getId().equals(fxId)) {
                return col;
            }
        }
        return null;
    }

    /**
     * Rebuilds the currency part of the footer from the cached nodes, keeping a label and its
     * separator only when the matching column is visible. The cached debit-then-credit order is
     * kept, so the footer stays lined up with the column groups.
     */
    private void onTableColumnVisible(List<CurrencyProperty> currencyList) {
        // Removes every currency node first, so shown nodes are added back exactly once.
        if (hbFooter.getChildren().size() > defaultFooterSize.get()) {
            hbFooter.getChildren().remove(defaultFooterSize.get(), hbFooter.getChildren().size());
        }

        for (Node node : currencyFooterNodes) {
            for (CurrencyProperty currency : currencyList) {

                if (node.getId() != null && node.getId().endsWith(PREFIX_DEBIT_AMOUNT_ + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbClient.getVisibleLeafColumns(), COL_PREFIX_DEBIT_AMOUNT_ + currency.getSid());

                    if (curCol != null && curCol.isVisible()) {
                        hbFooter.getChildren().add(node);
                    }
                }
                if (node.getId() != null && node.getId().endsWith(PREFIX_CREDIT_AMOUNT_ + currency.getSid())) {
                    TableColumn curCol = getTableColumn(tbClient.getVisibleLeafColumns(), COL_PREFIX_CREDIT_AMOUNT_ + currency.getSid());

                    if (curCol != null && curCol.isVisible()) {
                        hbFooter.getChildren().add(node);
                    }
                }
            }
        }

    }

    /**
     * Counts the visible leaf columns whose id contains a debit or credit column prefix; the
     * result is the divisor for the per-column width share.
     */
    private int countVisibleColumns(ObservableList<TableColumn<Map<String, Object>, ?>> columns) {
        int count = 0;
        for (TableColumn col : columns) {
            if (col.getId() != null && (col.getId().contains(COL_PREFIX_DEBIT_AMOUNT_) || col.getId().contains(COL_PREFIX_CREDIT_AMOUNT_)) && col.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The single permission check used before opening an invoice from the date column icon.
     */
    private boolean checkForEditOrDelete() {
        return AppManager.getInstance().hasPermission(Permission.TRANSACTION_SALES_EDIT);
    }
}
