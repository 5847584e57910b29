package uz.akfadealer.desktop.app.controller;

import java.util.Date;
import java.util.List;
import java.util.Map;

import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.service.ReportClientService;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Sales report: the purchase report's screen over client (DEBITOR) accounts, counting goods
 * returned by clients instead of goods returned to the supplier.
 */
public class ReportSaleController extends ReportPurchaseController {

    private ReportClientService reportClientService = new ReportClientService();

    @Override
    protected DealerClient.AccountType accountType() {
        // DEBITOR selects client accounts where the purchase report uses supplier ones.
        return DealerClient.AccountType.DEBITOR;
    }

    /** The sales captions: the sale tab and the client tab stand for the purchase and supplier ones. */
    @Override
    protected String caption(String key) {
        // Every key gets the reportSale. prefix, e.g. tab.purchase.title becomes
        // reportSale.tab.sale.title.
        return StringConfig.getValue("reportSale." + key.replace("tab.purchase", "tab.sale").replace("tab.bySupplier", "tab.byClient"));
    }

    @Override
    protected Map<String, Object> returnedAmountWithCurrency(Date fromDate, Date toDate, List<CurrencyProperty> currencyList) {
        // Goods returned by clients over the period, for each currency in currencyList.
        return reportClientService.totalReturnedAmountFromClientWithCurrency(fromDate, toDate, currencyList);
    }
}
