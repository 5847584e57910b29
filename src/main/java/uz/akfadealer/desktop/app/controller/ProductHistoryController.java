/*
 * Shows the stock movements of one product between two dates as a table of invoice items,
 * splitting each row into inward or outward quantity and amount according to its invoice type.
 * onCreate builds the table and wires the back and refresh buttons. onStart then reads the product
 * sid and the optional dates from the intent bundle and loads the rows into listProductHistory,
 * which is the table's backing list. Enter or a double click on a row opens that row's invoice in
 * another screen with request code 15, and when that screen finishes with result 0 the list is
 * loaded again.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.util.Date;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.service.ProductService;
import uz.akfadealer.desktop.app.service.ReportSaleService;
import uz.akfadealer.desktop.common.screen.Bundle;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;

public class ProductHistoryController extends NavigateScreen.Screen {

    /**
     * Bundle keys read in onStart: PRODUCT must map to a Long sid, and FROMDATE and TODATE to
     * java.util.Date values; a value of any other type is ignored.
     */
    public static final String PRODUCT = "product";
    public static final String FROMDATE = "from_date";
    public static final String TODATE = "to_date";

    private ReportSaleService service = new ReportSaleService();
    private ProductService productService = new ProductService();

    @FXML
    private Button btnBack;

    @FXML
    private Label lbDate;

    @FXML
    private Label lbProduct;

    @FXML
    private DatePicker dpFromDate;

    @FXML
    private DatePicker dpToDate;

    @FXML
    private Button btnRefresh;

    @FXML
    private Button btnExcel;

    @FXML
    private Button btnPrint;

    @FXML
    private TableView<InvoiceItemProperty> tbInvoices;

    /**
     * Filled in onStart; syncBase reads its sid, so it must be set before any reload.
     */
    private ObjectProperty<ProductProperty> product = new SimpleObjectProperty<>();
    /**
     * Backing list of tbInvoices; syncBase replaces its contents and the table updates through the
     * binding set in table().
     */
    private ListProperty<InvoiceItemProperty> listProductHistory = new SimpleListProperty<>(FXCollections.observableArrayList());

    public ProductHistoryController(){
        try {
            FXMLLoader fxml = new FXMLLoader(
                    this.getClass().getResource("/view/product_history.fxml"),
                    StringConfig.getPropertiesFromResource()
            );
            fxml.setRoot(this);
            fxml.setController(this);

            fxml.load();

        } catch (IOException ex) {
                Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
            }
    }

    /**
     * Builds every column on the table passed in and wires its key and mouse handlers. Column
     * widths are fractions of the table width minus 1 px each, adding up to 0.98 of it; for a 1000
     * px table the date column gets 99 px and the id column 79 px.
     */
    private TableView<InvoiceItemProperty> table(TableView<InvoiceItemProperty> table){
        final TableColumn<InvoiceItemProperty, String> colDate = new TableColumn<>(StringConfig.getValue("label.date"));
        colDate.setCellValueFactory(cell -> {
            if (cell.getValue() != null) {
                return cell.getValue().getInvoice().getDateText();
            }
            return null;
        });
        colDate.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        final TableColumn<InvoiceItemProperty, String> colTime = new TableColumn<>(StringConfig.getValue("label.time"));
        colTime.setCellValueFactory(cell -> {
            if (cell.getValue() != null) {
                return new SimpleStringProperty(Time.toString(cell.getValue().getInvoice().getCreated(), "HH:mm"));
            }
            return null;
        });
        colTime.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        final TableColumn<InvoiceItemProperty, String> colClient = new TableColumn<>(StringConfig.getValue("label.client"));
        colClient.setCellValueFactory(cell -> {
            // Invoices without a client leave the client cell empty instead of dereferencing null.
            if (cell.getValue() != null && cell.getValue().getInvoice().getClient() != null) {
                return cell.getValue().getInvoice().getClient().printableNameProperty();
            }
            return null;
        });
        colClient.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));

        final TableColumn<InvoiceItemProperty, String> colVchType = new TableColumn<>(StringConfig.getValue("label.vchtype"));
        colVchType.setCellValueFactory(cell -> {
            if (cell.getValue() != null) {
                return new SimpleStringProperty(cell.getValue().getInvoice().getType().getTitle());
            }
            return null;
        });
        colVchType.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

        final TableColumn<InvoiceItemProperty, String> colId = new TableColumn<>(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(cell -> {
            if (cell.getValue() != null) {
                return new SimpleStringProperty(String.valueOf(cell.getValue().getInvoice().getId()));
            }
            return null;
        });
        colId.prefWidthProperty().bind(table.widthProperty().multiply(0.08).subtract(1));

        // Parent header with no cell value of its own; it groups the quantity and amount
        // sub-columns.
        final TableColumn colInward = new TableColumn<>(StringConfig.getValue("label.inward"));

            final TableColumn<InvoiceItemProperty, String> colInQty = new TableColumn<>(StringConfig.getValue("label.qty"));
            colInQty.setCellValueFactory(cell -> {
                if (cell.getValue() != null) {
                    // An item of an ACTUAL_BALANCE_FULL invoice counts as inward only when its
                    // action type is 1. PRIXOD_BAZA and VOZVRAT_KLIENT items always count as
                    // inward, and any other type leaves both inward cells empty.
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.ACTUAL_BALANCE_FULL
                            && cell.getValue().getActionType().byteValue() == 1) {
                        return new SimpleStringProperty(cell.getValue().getQty().toString());
                    }
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.PRIXOD_BAZA
                            || cell.getValue().getInvoice().getType() == Invoice.Type.VOZVRAT_KLIENT) {
                        return new SimpleStringProperty(cell.getValue().getQty().toString());
                    }
                }
                return null;
            });
            colInQty.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

            final TableColumn<InvoiceItemProperty, String> colInAmount = new TableColumn<>(StringConfig.getValue("label.amount"));
            colInAmount.setCellValueFactory(cell -> {
                if (cell.getValue() != null) {
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.ACTUAL_BALANCE_FULL
                            && cell.getValue().getActionType().byteValue() == 1) {
                        return cell.getValue().totalText();
                    }
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.PRIXOD_BAZA
                            || cell.getValue().getInvoice().getType() == Invoice.Type.VOZVRAT_KLIENT
                            ) {
                        return cell.getValue().totalText();
                    }
                }
                return null;
            });
            colInAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colInward.getColumns().addAll(colInQty, colInAmount);
        colInward.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));


        final TableColumn colOutward = new TableColumn<>(StringConfig.getValue("label.outward"));

            final TableColumn<InvoiceItemProperty, String> colOutQty = new TableColumn<>(StringConfig.getValue("label.qty"));
            colOutQty.setCellValueFactory(cell -> {
                if (cell.getValue() != null) {
                    // This mirrors the inward test. ACTUAL_BALANCE_FULL items with action type -1
                    // and all RASXOD_KLIENT or VOZVRAT_BAZA items land here, so each row fills at
                    // most one of the two groups. For example, a physical-count line with action
                    // type -1 shows its quantity and total only under outward.
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.ACTUAL_BALANCE_FULL
                            && cell.getValue().getActionType().byteValue() == -1) {
                        return new SimpleStringProperty(cell.getValue().getQty().toString());
                    }
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.RASXOD_KLIENT
                            || cell.getValue().getInvoice().getType() == Invoice.Type.VOZVRAT_BAZA
                            ) {
                        return new SimpleStringProperty(cell.getValue().getQty().toString());
                    }
                }
                return null;
            });
            colOutQty.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));

            final TableColumn<InvoiceItemProperty, String> colOutAmount = new TableColumn<>(StringConfig.getValue("label.amount"));
            colOutAmount.setCellValueFactory(cell -> {
                if (cell.getValue() != null) {
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.ACTUAL_BALANCE_FULL
                            && cell.getValue().getActionType().byteValue() == -1) {
                        return cell.getValue().totalText();
                    }
                    if (cell.getValue().getInvoice().getType() == Invoice.Type.RASXOD_KLIENT
                            || cell.getValue().getInvoice().getType() == Invoice.Type.VOZVRAT_BAZA
                            ) {
                        return cell.getValue().totalText();
                    }
                }
                return null;
            });
            colOutAmount.prefWidthProperty().bind(table.widthProperty().multiply(0.1).subtract(1));
        colOutward.getColumns().addAll(colOutQty, colOutAmount);
        colOutward.prefWidthProperty().bind(table.widthProperty().multiply(0.2).subtract(1));


        table.getColumns().addAll(colDate, colTime, colClient, colVchType, colId, colInward, colOutward);
        table.setTableMenuButtonVisible(true);

        // Binding the items once lets syncBase refresh the rows simply by changing
        // listProductHistory.
        table.setItems(listProductHistory);

        table.setOnKeyPressed(event -> {
            // tbInvoices is the same table onCreate passes in, so the selection read here belongs
            // to the table being clicked.
            if(event.getCode() == KeyCode.ENTER && tbInvoices.getSelectionModel().getSelectedItem() != null){
                invoiceEdit(tbInvoices.getSelectionModel().getSelectedItem().getInvoice());
            }
        });

        table.setOnMouseClicked(event -> {
            if(event.getButton().equals(MouseButton.PRIMARY)){
                // Only a primary-button double click with a row selected opens the invoice; single
                // clicks just select.
                if(event.getClickCount() == 2 && tbInvoices.getSelectionModel().getSelectedItem() != null)
                    invoiceEdit(tbInvoices.getSelectionModel().getSelectedItem().getInvoice());
            }
        });

        return table;
    }

    /**
     * Full-balance invoices open in the physical stock screen and every other type opens in the
     * sales screen, each receiving the invoice id under the "invoice" key.
     */
    private void invoiceEdit(InvoiceProperty invoiceProperty) {
        NavigateScreen.Intent intent;
        if (invoiceProperty.getType() == Invoice.Type.ACTUAL_BALANCE_FULL) {
            intent = new NavigateScreen.Intent(ProductHistoryController.this, PhysicalStockController.class, Bundle.create().put("invoice", invoiceProperty.getId()));
        } else {
            intent = new NavigateScreen.Intent(ProductHistoryController.this, SalesController.class, Bundle.create().put("invoice", invoiceProperty.getId()));
        }
        // Request code 15 is the one onScreenResult checks for before reloading.
        startScreenForResult(intent, 15);
    }

    @Override
    public void onScreenResult(int requestCode, int resultCode, Bundle data) {
        // Reloads only when the invoice screen it opened reports result 0; any other code leaves
        // the list as it was.
        if ( requestCode == 15 && resultCode == 0) {
            syncBase();
        }
    }

    private void syncBase() {
        // Clearing before setAll empties the table first, so no old rows remain while the new ones
        // are set.
        listProductHistory.clear();
        // The picker dates are converted to Date for the query; the product sid comes from the
        // product set in onStart.
        listProductHistory.setAll(service.productHistory(product.get().getSid(), DateUtil.fromLocale(dpFromDate.getValue()),
                DateUtil.fromLocale(dpToDate.getValue())));
        // Returns the view to the first row after each reload.
        tbInvoices.scrollTo(0);
    }

    @Override
    public void onCreate() {
        // Columns must exist before onStart fills listProductHistory.
        table(tbInvoices);

        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);

        btnBack.setOnAction(event -> {
            // Finishes with result 0, which the calling screen receives as its result code.
            finish( 0 );
        });

        btnRefresh.setOnAction(event -> {
            syncBase();
        });
    }

    @Override
    public void onStart() {
        // The product is looked up by the sid from the bundle, and its name is shown in the header
        // label.
        if (getIntent().getBundle().has(PRODUCT)
                && getIntent().getBundle().get(PRODUCT) instanceof Long) {
            Long sid = (Long) getIntent().get(PRODUCT);
            product.setValue(productService.getProduct(sid));
            lbProduct.setText(product.get().getName());
        }

        // Each date is applied only if present; otherwise the picker keeps whatever value it
        // already had.
        if (getIntent().getBundle().has(FROMDATE)
                && getIntent().getBundle().get(FROMDATE) instanceof Date) {
            dpFromDate.setValue(DateUtil.toLocale((Date) getIntent().getBundle().get(FROMDATE)));
        }
        if (getIntent().getBundle().has(TODATE)
                && getIntent().getBundle().get(TODATE) instanceof Date) {
            dpToDate.setValue(DateUtil.toLocale((Date) getIntent().getBundle().get(TODATE)));
        }

        // Loads the rows each time the screen starts, using the product and dates just read.
        syncBase();
    }

    @Override
    public void onDispose() {

    }
}
