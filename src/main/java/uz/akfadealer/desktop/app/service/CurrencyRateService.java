/*
 * Builds one page of stored currency rates for a grid. total counts the rows whose status is not 2
 * or 3, and list loads the requested page of the same rows, newest date first. Each loaded rate
 * gets its from and to currency codes copied into its name fields for display. The count and the
 * page each open and close their own session.
 */
package uz.akfadealer.desktop.app.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uz.akfadealer.desktop.app.entity.TcurrencyRate;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Paged list of the stored currency rates, newest first. The screen passes no filters, so param
 * is not read.
 */
public class CurrencyRateService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    public DataGrid<CurrencyRateProperty> datagrid(Map<String, Object> param, int page, int rows) {
        DataGrid<CurrencyRateProperty> result = new DataGrid<>();
        // The total is read before the page and in a separate session, so a rate saved between the
        // two calls can make the count and the rows disagree.
        result.setTotal(total().intValue());
        result.setRows(list(page, rows));
        return result;
    }

    private List<CurrencyRateProperty> list(int page, int rows) {
        openCurrentSession();
        List<CurrencyRateProperty> properties = new ArrayList<>();
        try {
            // Sorting by sid after date keeps rates of the same date in a fixed order, so paging
            // neither repeats nor skips them. page counts from 1.
            List<TcurrencyRate> entities = currencyRateDao.find("from TcurrencyRate where status not in (2, 3) order by date desc, sid desc", new ArrayList<>(), page, rows);
            entities.forEach(rate -> {
                CurrencyRateProperty property = CurrencyRateProperty.newInstance(rate, true);
                property.setFromCurrencyName(property.getFromCurrency().getCode());
                property.setToCurrencyName(property.getToCurrency().getCode());
                properties.add(property);
            });
        } catch (Exception ex) {
            // A failure partway through the loop returns the rates converted before it, so the
            // page can be short.
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    private Long total() {
        openCurrentSession();
        try {
            return currencyRateDao.count("select count(*) from TcurrencyRate where status not in (2, 3)", new ArrayList<>());
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        // Reached only when the count fails, so a database error shows as an empty total.
        return 0L;
    }
}
