/*
 * Gives typed access to dealer settings kept in TdealerSetting rows, whose value column the native
 * queries treat as JSON. Getters open a plain session, find a row by setting type with positional
 * HQL, and convert its value by cast or enum valueOf. They fall back to a fixed default when the
 * row is missing or reading fails. list and addWhere build a filtered query from a parameter map
 * for the generic lookups. Save methods open a transactional session and update the value and
 * updated time of an existing row; none of them inserts a new row. Client debt limits are read by
 * expanding a JSON array in native SQL and written back as one whole list.
 */
package uz.akfadealer.desktop.app.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.desktop.app.controller.SettingsController;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.Tcurrency;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.model.CurrencyModel;
import uz.akfadealer.desktop.app.model.DebtModel;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.printer.PrintServiceWrapper;

/**
 * Reads and writes the per-dealer settings rows. Read failures fall back to fixed defaults, and
 * save methods report false when the input or the setting row is missing, some also when the update fails.
 */
public class DealerSettingService extends BaseService {

    private LogUtil log = LogUtil.getLog(getClass());
    private DealerService dealerService = new DealerService();

    /**
     * True when get finds a row that is neither DELETED nor PASSIVE for this dealer and type.
     */
    public boolean exist(Long dealerSid, TdealerSetting.SettingType settingType) {
        TdealerSetting entity = get(dealerSid, settingType);
        return entity != null;
    }

    /**
     * The stored value must be a Boolean equal to true. A missing row, a null value or a value of
     * another type all give false.
     */
    public boolean connectingToWMS(Long dealerSid) {
        TdealerSetting entity = get(dealerSid, TdealerSetting.SettingType.CONNECTING_TO_WMS);
        return entity != null && (entity.getValue() instanceof Boolean) && ((Boolean) entity.getValue());
    }

    public boolean connectingToWMSForInvoiceType(Long dealerSid, Invoice.Type invoiceType) {
        // Both conditions must hold: the setting is on, and the invoice type is RASXOD_KLIENT or
        // VOZVRAT_KLIENT.
        return connectingToWMS(dealerSid) && Arrays.asList(Invoice.Type.RASXOD_KLIENT, Invoice.Type.VOZVRAT_KLIENT).contains(invoiceType);
    }

    /**
     * A null argument is left out of the filter, which widens the match. With a null dealerSid,
     * any dealer's row of that type can be returned. The query has no ordering, so with several
     * matches the first row returned is not fixed.
     */
    public TdealerSetting get(Long dealerSid, TdealerSetting.SettingType settingType) {
        Map<String, Object> param = new HashMap<>();
        if (dealerSid != null) {
            param.put("dealerSid", dealerSid);
        }
        if (settingType != null) {
            param.put("settingType", settingType);
        }
        List<TdealerSetting> entities = list(param);
        return entities != null && !entities.isEmpty() ? entities.get(0) : null;
    }

    /**
     * Errors from the query are logged and give an empty list. An error while building the query,
     * for example a bad setting type name in addWhere, reaches the outer catch and also gives an
     * empty list.
     */
    public List<TdealerSetting> list(Map<String, Object> param) {
        openCurrentSession();
        try {
            List<Object> values = new ArrayList<>();
            String hql = "from TdealerSetting";
            hql = addWhere(hql, param, values);
            List<TdealerSetting> entities = new ArrayList<>();
            try {
                entities = dealerSettingDao.find(hql, values);
            } catch (Exception ex) {
                log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            }
            return entities;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new ArrayList<>();
    }

    /**
     * The values list must receive its entries in the same order as the ? placeholders appended to
     * the query. For example, {dealerSid: 7, settingType: APP_LANGUAGE} gives "from TdealerSetting
     * where (status!=? and status!=?) and dealerSid=? and settingType=?" with values [DELETED,
     * PASSIVE, 7, APP_LANGUAGE].
     */
    public String addWhere(String hql, Map<String, Object> param, List<Object> values) {
        hql += " where (status!=? and status!=?)";
        values.addAll(Arrays.asList(EntityStatus.DELETED, EntityStatus.PASSIVE));
        if (MapUtils.getLong(param, "dealerSid") != null) {
            hql += " and dealerSid=?";
            values.add(MapUtils.getLong(param, "dealerSid"));
        }
        if (MapUtils.getString(param, "settingType") != null) {
            hql += " and settingType=?";
            // The type is read from the map as a string and turned back into the enum with
            // valueOf. A string that matches no constant name makes valueOf throw
            // IllegalArgumentException.
            values.add(TdealerSetting.SettingType.valueOf(MapUtils.getString(param, "settingType")));
        }
        return hql;
    }

    /**
     * Groups debt limits by their id. Each set usually holds one entry, but that depends on how
     * DebtModel defines equality. Limits that cannot be read give an empty map.
     */
    public Map<Long, Set<DebtModel>> getDealerClientDebtsAsMap() {
        // A read failure from getDealerClientDebts arrives as null and is treated as no limits.
        Set<DebtModel> clientDebtLimits = Objects.requireNonNullElse(getDealerClientDebts(), new HashSet<>());

        Map<Long, Set<DebtModel>> mapClientDebtLimits = new HashMap<>();

        for (DebtModel dLimit : clientDebtLimits) {
            // The set for an id is created on first sight, and later limits with the same id join
            // it.
            if (!mapClientDebtLimits.containsKey(dLimit.getId())) {
                mapClientDebtLimits.put(dLimit.getId(), new HashSet<>());
            }
            mapClientDebtLimits.get(dLimit.getId()).add(dLimit);
        }

        return mapClientDebtLimits;
    }

    /**
     * Expands the JSON array stored under the client debt limit setting into one row per element
     * and skips elements whose limit is JSON null. On error the result is null.
     */
    public Set<DebtModel> getDealerClientDebts() {
        openCurrentSession();

        // The -> operator yields jsonb. Casting it to text gives its JSON form, which for a number
        // can then be cast to bigint or numeric.
        String sql = "select cast(cast(t.debt -> 'id' as text) as bigint) as id,\n" +
                "       cast(cast(t.debt -> 'limit' as text) as numeric(19, 2)) as amount,\n" +
                "       cast(cast(t.debt -> 'currencySid' as text) as bigint) as currency_sid\n" +
                "from (\n" +
                "select jsonb_array_elements(value) as debt\n" +
                "from t_dealer_setting\n" +
                "where setting_type = :setting_type) t \n" +
                "where t.debt -> 'limit' != cast('null' as jsonb)";

        Map<String, Object> param = new HashMap<>();
        param.put("setting_type", TdealerSetting.SettingType.DEALER_CLIENT_DEBT_LIMIT.name());

        Set<DebtModel> debtSet = new HashSet<>();
        try {
            List<Map> list = dealerSettingDao.findSQL(sql, param);
            list.forEach(map -> {
                DebtModel debt = new DebtModel();
                debt.setId(MapUtils.getLong(map, "id"));
                // A numeric(19, 2) column comes back from JDBC as BigDecimal, so a direct cast is
                // enough.
                debt.setLimit((BigDecimal) MapUtils.getObject(map, "amount"));
                debt.setCurrencySid(MapUtils.getLong(map, "currency_sid"));

                // Rows that DebtModel considers equal collapse into one entry of the set.
                debtSet.add(debt);
            });
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            // Null signals a failed read, unlike an empty set, which means no limits are stored.
            return null;
        } finally {
            closeCurrentSession();
        }

        return debtSet;
    }

    public Boolean saveClientDebtLimitSetting(Set<DebtModel> clientDebtLimit) {
        if (clientDebtLimit == null || clientDebtLimit.isEmpty())
            return false;

        Set<DebtModel> allClientDebtLimits = getDealerClientDebts();
        // stored limits that cannot be read are not overwritten
        if (allClientDebtLimits == null)
            return false;

        // The transaction opens only after the read above, which uses and closes a session of its
        // own.
        openCurrentSessionwithTransaction();
        try {
            // HashSet.add keeps an existing equal element, so a matching stored entry is removed
            // first to let the incoming object, with its new field values, take its place. Entries
            // not in the input stay as they were.
            for (DebtModel dLimit : clientDebtLimit) {
                if (allClientDebtLimits.contains(dLimit)) {
                    if (allClientDebtLimits.contains(dLimit) && allClientDebtLimits.remove(dLimit)) {
                        allClientDebtLimits.add(dLimit);
                    }
                } else {
                    allClientDebtLimits.add(dLimit);
                }
            }

            TdealerSetting clientDebtLimEntity = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?", TdealerSetting.SettingType.DEALER_CLIENT_DEBT_LIMIT, EntityStatus.DELETED);
            // No row is created when the setting row is absent; the merge is dropped and false is
            // returned.
            if (clientDebtLimEntity == null) {
                return false;
            } else {
                clientDebtLimEntity.setUpdated(new Date());
                // The whole merged set is written back as one list, replacing the stored array.
                clientDebtLimEntity.setValue(new ArrayList<>(allClientDebtLimits));
                dealerSettingDao.update(clientDebtLimEntity);
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.insert") + "\n" + ex);
            return false;
        } finally {
            closeCurrentSessionwithTransaction();
        }
        // Returns true only when the update completed.
        return true;
    }

    /**
     * Reads the currency stored for the setting, skipping rows with status 2 or 3. When none is
     * found it falls back to the newest non-deleted UZS currency. The code is read from JSON as
     * plain text.
     */
    public CurrencyModel getMainCurrencyFor(TdealerSetting.SettingType settingType) {
        openCurrentSession();

        String sql = "select cast(cast(value -> 'sid' as text) as bigint) as sid,\n" +
                "       value ->> 'code' as code\n" +
                "from t_dealer_setting\n" +
                "where setting_type = :setting_type and status not in (2, 3)";
        String defaultSql = "select * from t_currency t where t.code = 'UZS' and t.status not in (2, 3) order by sid desc limit 1";
        try {
            Map<String, Object> param = new HashMap<>();
            // A null settingType throws here, and the catch turns that into a null result.
            param.put("setting_type", settingType.name());

            Map entityMap = dealerSettingDao.getSQL(sql, param);

            if (entityMap != null && !entityMap.isEmpty()) {
                CurrencyModel model = new CurrencyModel();
                model.setSid(MapUtils.getLong(entityMap, "sid"));
                model.setCode(MapUtils.getString(entityMap, "code"));

                return model;
            } else {
                CurrencyModel model = new CurrencyModel();
                List<Tcurrency> defaultValue = currencyDao.findSQL(defaultSql, new Object[]{}, Tcurrency.class);
                if (defaultValue == null || defaultValue.isEmpty()) {
                    return null;
                }

                // The list was checked to be non-empty above, so get() has an element to return.
                Tcurrency tcurrency = defaultValue.stream().findFirst().get();
                model.setSid(tcurrency.getSid());
                model.setCode(tcurrency.getCode());

                return model;
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }

        return null;
    }


    /**
     * The value is expected as the name of a CurrencyRateByDate constant. A non-string value or an
     * unknown name throws, is logged, and falls back to CURRENCY_RATE_TODAY, as does a missing
     * row.
     */
    public SettingsController.CurrencyRateByDate getCurrencyRateByDateSettingForDealer(TdealerSetting.SettingType crByDateSettingType) {

        openCurrentSession();
        try {
            TdealerSetting dealerSetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?", crByDateSettingType, EntityStatus.DELETED);

            if (dealerSetting != null && dealerSetting.getValue() != null) {
                return SettingsController.CurrencyRateByDate.valueOf((String) dealerSetting.getValue());
            }

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }

        return SettingsController.CurrencyRateByDate.CURRENCY_RATE_TODAY;
    }

    /**
     * Matches on setting type alone, with no status condition. A missing row, a null value or an
     * unreadable name gives BY_PRODUCT.
     */
    public SettingsController.SalesType getSalesTypeSettingForClientDebt(TdealerSetting.SettingType settingType) {

        openCurrentSession();
        try {
            TdealerSetting dealerSetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ?", settingType);

            if (dealerSetting != null && dealerSetting.getValue() != null) {
                return SettingsController.SalesType.valueOf((String) dealerSetting.getValue());
            }

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }

        return SettingsController.SalesType.BY_PRODUCT;
    }

    /**
     * The value must be an Integer. Any other type fails the cast, is logged, and gives the
     * default scale of 2.
     */
    public Integer getAmountRoundingScale() {
        openCurrentSession();

        try {
            TdealerSetting dealerSetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?", TdealerSetting.SettingType.AMOUNT_ROUNDING_SCALE, EntityStatus.DELETED);

            if (dealerSetting != null && dealerSetting.getValue() != null) {
                return (Integer) dealerSetting.getValue();
            }

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }

        return 2;
    }

    /**
     * The value must be a RoundingMode constant name such as HALF_UP. Missing, invalid or
     * unreadable values give HALF_EVEN.
     */
    public RoundingMode getAmountRoundingMode() {
        openCurrentSession();

        try {
            TdealerSetting dealersetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?", TdealerSetting.SettingType.AMOUNT_ROUNDING_MODE, EntityStatus.DELETED);

            if (dealersetting != null && dealersetting.getValue() != null) {
                return RoundingMode.valueOf((String) dealersetting.getValue());
            }

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }

        return RoundingMode.HALF_EVEN;
    }

    /**
     * Stores the CurrencyModel object itself as the row value. Returns false on null input, a
     * missing non-deleted row, or an update error.
     */
    public Boolean saveMainCurrencyForInvoice(CurrencyModel currencyModel, TdealerSetting.SettingType settingType) {
        if (currencyModel == null)
            return false;

        openCurrentSessionwithTransaction();
        try {
            TdealerSetting mainCurrency = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?", settingType, EntityStatus.DELETED);
            if (mainCurrency == null)
                return false;

            mainCurrency.setValue(currencyModel);
            mainCurrency.setUpdated(new Date());

            dealerSettingDao.update(mainCurrency);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
            return false;
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return true;
    }

    /**
     * Stores the enum constant as the row value. Null input or no non-deleted row of the given
     * type gives false, and no row is created.
     */
    public Boolean saveCurrencyRateByDateSetting(SettingsController.CurrencyRateByDate currencyRateByDate, TdealerSetting.SettingType currentRateByDate) {
        if (currencyRateByDate == null)
            return false;

        openCurrentSessionwithTransaction();
        try {
            TdealerSetting tdealerSetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?",
                    currentRateByDate, EntityStatus.DELETED);

            if (tdealerSetting == null)
                return false;

            tdealerSetting.setValue(currencyRateByDate);
            tdealerSetting.setUpdated(new Date());

            dealerSettingDao.update(tdealerSetting);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return true;
    }

    public Boolean saveAmountRoundingScale(Integer scale) {
        // Only scales 0 through 4 are accepted. For example, 5 or -1 returns false before any
        // database access.
        if (scale == null || (scale < 0 || scale > 4))
            return false;

        openCurrentSessionwithTransaction();
        try {
            TdealerSetting tdealersetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and status <> ?",
                    TdealerSetting.SettingType.AMOUNT_ROUNDING_SCALE, EntityStatus.DELETED);

            if (tdealersetting == null)
                return false;

            tdealersetting.setValue(scale);
            tdealersetting.setUpdated(new Date());

            dealerSettingDao.update(tdealersetting);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return true;
    }

    /**
     * The value is read as a language tag string. A missing row, a null value or a read error
     * gives the "ru" locale.
     */
    public Locale getAppLocale() {
        openCurrentSession();
        try {
            TdealerSetting appLocaleSetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?", TdealerSetting.SettingType.APP_LANGUAGE, EntityStatus.DELETED);
            if (appLocaleSetting != null && appLocaleSetting.getValue() != null) {
                return Locale.forLanguageTag((String) appLocaleSetting.getValue());
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return Locale.forLanguageTag("ru");
    }

    /**
     * A null type returns null without opening a session. A value that is not an instance of clazz
     * makes clazz.cast throw, which is logged and gives null.
     */
    public <T> T getSetting(TdealerSetting.SettingType settingType, Class<T> clazz) {
        if (settingType == null)
            return null;

        openCurrentSession();
        try {
            TdealerSetting tdealersetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?", settingType, EntityStatus.DELETED);
            if (tdealersetting == null || tdealersetting.getValue() == null) {
                return null;
            } else {
                return clazz.cast(tdealersetting.getValue());
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.get") + "\n" + ex);
        } finally {
            closeCurrentSession();
        }
        return null;
    }

    /**
     * A null value is rejected, so this method cannot clear a setting. The row must already exist,
     * matched by type among non-deleted rows.
     */
    public Boolean saveSetting(Object value, TdealerSetting.SettingType settingType) {
        if (value == null)
            return false;

        openCurrentSessionwithTransaction();
        try {
            TdealerSetting tdealersetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ? and ds.status <> ?",
                    settingType, EntityStatus.DELETED);

            if (tdealersetting == null)
                return false;

            tdealersetting.setValue(value);
            tdealersetting.setUpdated(new Date());

            dealerSettingDao.update(tdealersetting);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return true;
    }

    /**
     * Stores the wrapped print service, not the wrapper. The row is matched by type alone, and a
     * null wrapper or a missing row does nothing, with no result to report it.
     */
    public void savePrinterSetting(PrintServiceWrapper printServiceWrapper, TdealerSetting.SettingType settingType) {
        if (printServiceWrapper == null)
            return;

        openCurrentSessionwithTransaction();
        try {
            TdealerSetting tdealerSetting = dealerSettingDao.get("from TdealerSetting ds where ds.settingType = ?", settingType);

            if (tdealerSetting == null)
                return;

            tdealerSetting.setValue(printServiceWrapper.getPrintService());
            tdealerSetting.setUpdated(new Date());

            dealerSettingDao.update(tdealerSetting);

        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }
}
