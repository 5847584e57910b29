package uz.akfadealer.desktop.app.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uz.akfadealer.desktop.app.controller.SettingsController;
import uz.akfadealer.desktop.app.entity.Tcurrency;
import uz.akfadealer.desktop.app.entity.TcurrencyRate;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.CurrencyRateProperty;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Currencies and the exchange rates between them. A rate row means 1 fromCurrency = rate
 * toCurrency and is in force from its date until a later row for the same pair.
 */
public class CurrencyService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    public List<CurrencyProperty> getListCurrency() {
        openCurrentSession();
        List<CurrencyProperty> properties = new ArrayList<>();
        try {
            // Ordered by sid, so the list order is stable across calls.
            List<Tcurrency> entities = currencyDao.find("from Tcurrency where status not in (2, 3) order by sid");
            entities.forEach(currency -> properties.add(CurrencyProperty.newInstance(currency)));
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * The currency flagged current, or null when none is (the dealer's currency is used then).
     */
    public CurrencyProperty getDefaultCurrencyProperty() {
        openCurrentSession();
        try {
            // get() returns the first row, so when several currencies are flagged current, the
            // lowest sid wins.
            return CurrencyProperty.newInstance(currencyDao.get("from Tcurrency where current=true and status not in (2, 3) order by sid"));
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return null;
    }

    /**
     * The rate between the two currencies in force at the date, stored in either direction; the
     * caller reads the direction from getFromCurrency(). Null when there is none.
     */
    public CurrencyRateProperty getLastCurrencyRate(Date date, Long fromSid, Long toSid) {
        // Parameter order follows the placeholders: date, then the pair, then the pair reversed.
        // With fromSid=1 and toSid=2, rows 1→2 and 2→1 both match, and the one with the latest
        // date, then the highest sid, wins.
        return lastRate("from TcurrencyRate where date<=? and status not in (2, 3) and ((fromCurrency.sid=? and toCurrency.sid=?) or (fromCurrency.sid=? and toCurrency.sid=?)) order by date desc, sid desc",
                date, fromSid, toSid, toSid, fromSid);
    }

    /**
     * The newest rate in force at the date that has the currency on either side.
     */
    public CurrencyRateProperty getLastCurrencyRate(Date date, Long currencySid) {
        // currencySid is bound twice, once for each side.
        return lastRate("from TcurrencyRate where date<=? and status not in (2, 3) and (fromCurrency.sid=? or toCurrency.sid=?) order by date desc, sid desc",
                date, currencySid, currencySid);
    }

    /**
     * The rate in force at the date for every (from, to) pair.
     */
    public List<CurrencyRateProperty> getLastCurrencyRate(Date date) {
        openCurrentSession();
        List<CurrencyRateProperty> properties = new ArrayList<>();
        try {
            // "distinct on" is PostgreSQL SQL. It keeps the first row of each (from, to) group in
            // the given order, which is the latest date, then the highest sid. The pairs 1→2 and
            // 2→1 count as different groups, so both are returned.
            String sql = "select distinct on (from_currency_sid, to_currency_sid) * from t_currency_rate " +
                    "where date <= ? and status not in (2, 3) order by from_currency_sid, to_currency_sid, date desc, sid desc";
            List<TcurrencyRate> entities = currencyRateDao.findSQL(sql, new Object[]{date}, TcurrencyRate.class);
            entities.forEach(rate -> properties.add(CurrencyRateProperty.newInstance(rate, true)));
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return properties;
    }

    /**
     * CURRENCY_RATE_BY_DATE takes the rate of the document date, anything else today's rate.
     */
    public CurrencyRateProperty getCurrencyRateBySettingType(SettingsController.CurrencyRateByDate setting, Long fromSid, Long toSid, Date date) {
        // A null setting also falls back to today's date.
        Date onDate = setting == SettingsController.CurrencyRateByDate.CURRENCY_RATE_BY_DATE ? date : new Date();
        return getLastCurrencyRate(onDate, fromSid, toSid);
    }

    private CurrencyRateProperty lastRate(String hql, Object... params) {
        openCurrentSession();
        try {
            return CurrencyRateProperty.newInstance(currencyRateDao.get(hql, params), true);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return null;
    }
}
