/*
 * Shows currency rates in a paged table placed inside a stack pane. FXMLLoader injects the fields
 * and then calls initialize. initialize builds the paged table, adds it to spCurrencyRate and
 * makes the table screen visible. Each page is fetched from CurrencyRateService with no filter
 * parameters.
 */
package uz.akfadealer.desktop.app.controller;

import java.io.IOException;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.app.service.CurrencyRateService;
import uz.akfadealer.desktop.common.screen.NavigateScreen;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.Message;
import uz.akfadealer.desktop.common.util.Modul;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.TablePagination;

public class CurrencyRateController extends NavigateScreen.Screen {
    private final CurrencyRateService currencyRateService = new CurrencyRateService();

    private long idDealerRole = 0;

    @FXML
    private Label lbTitle;

    @FXML
    private TextField txtSearch;

    @FXML
    private HBox actionToolbar;


    @FXML
    private GridPane formScreen;

    @FXML
    private TextField txtName;

    @FXML
    private TextArea txtInfo;

    @FXML
    private CheckBox chAccessToChangeData;

    @FXML
    private Label lbAccessToChangeDataWithDay;

    @FXML
    private TextField txtAccessToChangeDataWithDay;

    @FXML
    private TreeView<String> tvPermissions;

    @FXML
    private AnchorPane tableScreen;

    @FXML
    private StackPane spCurrencyRate;

    private TablePagination<CurrencyRateProperty> tbCurrencyRate;

    /**
     * Loads the layout with this object as root and controller; a load failure only shows a
     * message.
     */
    public CurrencyRateController() {
        try {
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/view/currency_rate.fxml"), StringConfig.getPropertiesFromResource());
            fxml.setRoot(this);
            fxml.setController(this);
            fxml.load();
        } catch (IOException ex) {
            Message.error(StringConfig.getValue("err.ui.load") + "\n" + ex);
        }
    }

    @FXML
    public void initialize() {
        // The paged table must be built before it is added to the pane, and tableScreen gets
        // false, so no reload is requested here.
        tables();
        spCurrencyRate.getChildren().add(tbCurrencyRate);
        tableScreen(false);
    }


    public void tables(){
        // The pagination widget asks getParam for filters and getData for each page. Returning
        // null passes no filters, and paging goes to the service with the page and row count the
        // widget supplies.
        tbCurrencyRate = new TablePagination<CurrencyRateProperty>(tableViewCurrencyRate()) {
            @Override
            protected Map<String, Object> getParam() {
                return null;
            }

            @Override
            protected DataGrid<CurrencyRateProperty> getData(Map<String, Object> param, int page, int rows) {
                return currencyRateService.datagrid(param, page, rows);
            }
        };

    }

    /**
     * Columns are raw-typed and filled by PropertyValueFactory, which finds each property of
     * CurrencyRateProperty by name through reflection, so renaming a property there leaves its
     * column empty.
     */
    private TableView<CurrencyRateProperty> tableViewCurrencyRate() {
        TableView<CurrencyRateProperty> table = new TableView<>();

        TableColumn colId = new TableColumn(StringConfig.getValue("caption.id"));
        colId.setCellValueFactory(new PropertyValueFactory<>("sid"));

        TableColumn colDate = new TableColumn(StringConfig.getValue("label.date"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("date"));

        TableColumn colFromCurrency = new TableColumn(StringConfig.getValue("label.currency"));
        colFromCurrency.setCellValueFactory(new PropertyValueFactory<>("fromCurrencyName"));

        // Both currency columns use the label.currency caption, so only their order,
        // fromCurrencyName then toCurrencyName, tells them apart.
        TableColumn colToCurrency = new TableColumn(StringConfig.getValue("label.currency"));
        colToCurrency.setCellValueFactory(new PropertyValueFactory<>("toCurrencyName"));

        TableColumn colRate = new TableColumn(StringConfig.getValue("ui.text.sync.table.currency_rate"));
        colRate.setCellValueFactory(new PropertyValueFactory<>("rate"));

        table.getColumns().addAll(colId, colDate, colFromCurrency, colToCurrency, colRate);
        // The menu button lets the user hide columns, and the constrained policy shares the table
        // width among the visible ones.
        table.setTableMenuButtonVisible(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        return table;
    }

    /**
     * Makes the table screen and the toolbar visible through Modul.visualization; with refresh
     * true it also calls reload on the paged table.
     */
    void tableScreen(boolean refresh) {
        Modul.visualization(true, tableScreen, actionToolbar);
        if (refresh) {
            tbCurrencyRate.reload();
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDispose() {

    }

}
