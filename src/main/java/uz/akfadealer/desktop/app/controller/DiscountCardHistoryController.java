/*
 * Builds the screen once in onCreate and fills it in onStart. onStart loads the client named by
 * the bundle, sets both date pickers and calls syncBase, which every later change of either picker
 * calls again. syncBase replaces the table rows with the service's discount history for the period
 * and rewrites the two balance labels below the table through balance, which queries the client
 * service once per label. Without a loaded client nothing is queried, and the table and labels
 * stay empty.
 */
package uz.akfadealer.desktop.app.controller;

import java.time.LocalDate;
import java.util.Date;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.ReportClientProperty;
import uz.akfadealer.desktop.app.service.DealerClientService;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Resize;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.util.Time;

/**
 * Discount-card history of one client (Bundle: client id, from_date, to_date): the discount
 * invoices and discount withdrawals of the period, with the discount balance before and after it.
 */
public class DiscountCardHistoryController extends NavigateScreen.Screen {

    private ReportClientService reportClientService = new ReportClientService();
    private DealerClientService dealerClientService = new DealerClientService();

    /**
     * This is null until onStart runs, and stays null when the service finds no client for the
     * bundled id; syncBase checks it before every query.
     */
    private DealerClientProperty client;

    private final Label lbTitle = new Label();
    private final DatePicker dpFromDate = new DatePicker();
    private final DatePicker dpToDate = new DatePicker();
    private final TableView<ReportClientProperty> tbHistory = new TableView<>();
    private final Label lbOpening = new Label();
    private final Label lbClosing = new Label();

    @Override
    public void onCreate() {
        Button btnBack = new Button("←");
        btnBack.setOnAction(event -> finish());
        lbTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        // The unbounded width with ALWAYS grow lets the title take the spare width of the row,
        // which pushes the date pickers to its right edge.
        lbTitle.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lbTitle, Priority.ALWAYS);
        dpFromDate.setConverter(Time.converter);
        dpToDate.setConverter(Time.converter);
        HBox hbFilter = new HBox(10, btnBack, lbTitle, dpFromDate, dpToDate);
        hbFilter.setAlignment(Pos.CENTER_LEFT);

        // The type column uses vchType as an index into Invoice.Type values for rows of type
        // "invoice" and into PaymentReceipt.Type values for every other row. Debit and credit
        // cells stay blank when the amount is null.
        tbHistory.getColumns().addAll(
                column("label.date", row -> Time.toString(row.getDate(), "dd-MM-yyyy")),
                column("label.time", ReportClientProperty::getVchTime),
                column("dealerClient.particular", ReportClientProperty::getParticule),
                column("label.vchtype", row -> "invoice".equals(row.getType())
                        ? Invoice.Type.values()[row.getVchType()].getTitle()
                        : PaymentReceipt.Type.values()[row.getVchType()].getTitle()),
                column("label.vchnomer", row -> String.valueOf(row.getVchId())),
                column("label.info", ReportClientProperty::getInfo),
                column("dealerClient.debit", row -> row.getDebit() != null ? row.getDebitText().get() : null),
                column("dealerClient.credit", row -> row.getCredit() != null ? row.getCreditText().get() : null));
        // The constrained policy spreads the columns over the table width instead of showing a
        // horizontal scroll bar.
        tbHistory.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(tbHistory, Priority.ALWAYS);

        VBox vbContent = new VBox(10, hbFilter, tbHistory, lbOpening, lbClosing);
        getChildren().add(vbContent);
        Resize.margin(vbContent, 10d);
    }

    /**
     * Without a bundled period the history runs from the first day of the current month to today.
     */
    @Override
    public void onStart() {
        client = dealerClientService.getClient(getIntent().getBundle().getLong("client"));
        if (client != null) {
            lbTitle.setText(StringConfig.getValue("dealerClient.discountcard") + ": " + client.getPrintableName());
        }
        Object fromDate = getIntent().get("from_date");
        Object toDate = getIntent().get("to_date");
        // A bundled value that is missing or is not a java.util.Date falls back to the default;
        // java.sql dates also pass the instanceof test.
        dpFromDate.setValue(fromDate instanceof Date ? DateUtil.toLocale((Date) fromDate) : LocalDate.now().withDayOfMonth(1));
        dpToDate.setValue(toDate instanceof Date ? DateUtil.toLocale((Date) toDate) : LocalDate.now());
        // The listeners are added only after both values are set, so the setValue calls above run
        // no query, and the explicit syncBase below runs once.
        dpFromDate.valueProperty().addListener((observable, oldValue, newValue) -> syncBase());
        dpToDate.valueProperty().addListener((observable, oldValue, newValue) -> syncBase());
        syncBase();
    }

    @Override
    public void onDispose() {
    }

    private void syncBase() {
        if (client == null) {
            return;
        }
        // fromLocale turns each picked day into its midnight in the system time zone. For
        // 01-05-2024 to 31-05-2024, the opening balance is read at 30-04-2024 23:59:59 and the
        // closing balance at 31-05-2024 23:59:59.
        Date fromDate = DateUtil.fromLocale(dpFromDate.getValue());
        Date toDate = DateUtil.fromLocale(dpToDate.getValue());
        tbHistory.getItems().setAll(reportClientService.clientDiscountHistory(client.getId(), fromDate, toDate));
        // Taken at the same bounds as ClientHistoryController: just before the first day and at
        // 23:59:59 of the last one.
        lbOpening.setText(balance("dealerClient.openingBalance", DateUtil.addSeconds(fromDate, -1)));
        lbClosing.setText(balance("dealerClient.closingBalance", DateUtil.addSeconds(toDate, 86399)));
    }

    /** The caption followed by the client's discount balance at date in each currency it has. */
    private String balance(String key, Date date) {
        StringBuilder text = new StringBuilder(StringConfig.getValue(key)).append(':');
        // Rows without a discount balance are skipped, so a client with none shows only the
        // caption and the colon. Each amount is preceded by three spaces.
        for (DealerClientProperty row : dealerClientService.getClientWithDiscountBalanceByCurrency(client, date)) {
            if (row.getDiscountBalance() != null) {
                text.append("   ").append(CurrencyUtils.toCurrency(row.getDiscountBalance(), row.getCurrency()));
            }
        }
        return text.toString();
    }

    /** Rows stay in the service's date and time order, so columns are not sortable. */
    private TableColumn<ReportClientProperty, String> column(String key, Function<ReportClientProperty, String> value) {
        TableColumn<ReportClientProperty, String> column = new TableColumn<>(StringConfig.getValue(key));
        // The property is created from the row when the cell is filled and is not bound to it, so
        // a changed row shows new text only when its cell is filled again.
        column.setCellValueFactory(cellData -> new SimpleStringProperty(value.apply(cellData.getValue())));
        column.setSortable(false);
        return column;
    }
}
