/*
 * Manages the single active dealer record and dealer-related lookups through DAOs inherited from
 * BaseService. Each public method opens its own session, with a transaction for writes, and closes
 * it in a finally block. Errors are mostly printed or logged and turned into null, false, zero or
 * an empty list rather than thrown. getDealer and getDealerProperty build on list(), and
 * getRateAndIncome builds on getIncomePercent to split a public rate into a dealer rate and an
 * income share.
 */
package uz.akfadealer.desktop.app.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.model.RateModel;
import uz.akfadealer.desktop.app.property.DealerProperty;
import uz.akfadealer.desktop.app.property.TerminalProperty;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.BigDecimalUtils;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

public class DealerService extends BaseService {
    private LogUtil log = LogUtil.getLog(getClass());

    /**
     * Returns null when no dealer is active and throws UnsafeUpdateException when more than one
     * is. Because list() turns database errors into an empty list, a failed query also yields null
     * here.
     */
    public Tdealer getDealer() {
        List<Tdealer> entities = list();
        if (entities.size() == 0) {
            return null;
        } else if (entities.size() == 1) {
            return entities.get(0);
        } else {
            throw new UnsafeUpdateException("Only one dealer must be active.");
        }
    }

    public DealerProperty getDealerProperty() {
        // Called before this method opens its session, since getDealer goes through list(), which
        // opens and closes a session of its own.
        Tdealer dealer = getDealer();
        if (dealer != null) {
            openCurrentSession();
            try {
                // Reloaded by sid inside this method's session instead of reusing the instance
                // from getDealer, whose session list() has already closed.
                Tdealer d = dealerDao.get(Tdealer.class, dealer.getSid());
                DealerProperty dealerProperty = DealerProperty.newInstance(d, false, false);
                List<TerminalProperty> terminalPropertyList = new ArrayList<>();
                // Only terminals that are neither DELETED nor PASSIVE are attached. The three
                // arguments fill the three positional parameters in order.
                List<Tterminal> terminalList = terminalDao.find("from Tterminal where dealer.sid=? and (status!=? and status!=?)", d.getSid(), EntityStatus.DELETED, EntityStatus.PASSIVE);
                terminalList.forEach(terminal -> {
                    terminalPropertyList.add(TerminalProperty.newInstance(terminal, false));
                });
                dealerProperty.setTerminals(terminalPropertyList);
                return dealerProperty;
            } catch (Exception ex) {
                // Any failure ends in the null return below, the same result as having no active
                // dealer.
                ex.printStackTrace();
            } finally {
                closeCurrentSession();
            }
        }
        return null;
    }

    /**
     * Asks PostgreSQL's information_schema whether a t_dealer table exists in the public schema. A
     * null row or any error gives false. If the row lacks an exists key, MapUtils.getBoolean
     * yields null, and unboxing it throws, which the catch also turns into false.
     */
    public boolean existsDealerTbInformationSchema() {
        openCurrentSession();
        try {
            String sql = "SELECT EXISTS (\n" +
                    "    SELECT *\n" +
                    "    FROM information_schema.tables\n" +
                    "    WHERE table_schema = 'public' and table_name = 't_dealer'\n" +
                    ");";
            Map result = dealerDao.getSQL(sql, new HashMap<>());
            if (result == null) {
                return false;
            }
            return MapUtils.getBoolean(result, "exists");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return false;
    }

    /**
     * A null sid does nothing. The syncing terminal is looked up by code among ACTIVE terminals
     * and stored together with the flag. The syncing date is stamped only when syncing is set to
     * false, so it marks when the last sync ended. Errors are printed, not rethrown.
     */
    public void updateSyncing(Long sid, boolean syncing, String terminalCode) {
        if (sid == null) {
            return;
        }
        openCurrentSessionwithTransaction();
        try {
            Tdealer dealer = dealerDao.get(Tdealer.class, sid);
            if (dealer != null) {
                Tterminal terminal = terminalDao.get("from Tterminal where code=? and status=?", terminalCode, EntityStatus.ACTIVE);
                dealer.setSyncing(syncing);
                dealer.setSyncingTerminal(terminal);
                if (!syncing) {
                    dealer.setSyncingDate(new Date());
                }
                dealerDao.update(dealer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Soft delete: every dealer row gets status DELETED and none is removed. Afterwards list()
     * returns nothing and getDealer returns null.
     */
    public void deleteAll() {
        openCurrentSessionwithTransaction();
        try {
            dealerDao.executeHql("update Tdealer set status=?", EntityStatus.DELETED);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.deleteAll") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    public List<Tdealer> list() {
        openCurrentSession();
        try {
            List<Tdealer> entities = new ArrayList<>();
            // Query errors are logged and leave the empty list in place, so callers cannot tell a
            // failure from having no active dealer.
            try {
                entities = dealerDao.find("from Tdealer where status=?", new Object[]{EntityStatus.ACTIVE});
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
     * Any null argument gives zero without touching the database.
     */
    public BigDecimal getIncomePercent(Long dealerSid, Long segmentSid, Date date) {
        if (dealerSid == null || segmentSid == null || date == null) {
            return BigDecimal.ZERO;
        }
        openCurrentSession();
        try {
            // Picks the newest percent dated on or before the given date, skipping status 2 and
            // any percent outside 0 to 100. For example, rows dated day 10 (percent 3) and day 20
            // (percent 5) queried for day 15 return 3; queried for day 5 they return nothing.
            String sql = "SELECT " +
                    "   * " +
                    "FROM " +
                    "   t_dealer_segment_percent " +
                    "WHERE " +
                    "   dealer_sid=:dealerSid " +
                    "AND " +
                    "   segment_sid=:segmentSid " +
                    "AND " +
                    "   date<=:date " +
                    "AND " +
                    "   status!=2 " +
                    "AND " +
                    "   percent IS NOT NULL " +
                    "AND " +
                    "   percent BETWEEN 0 AND 100 " +
                    "ORDER BY " +
                    "   date DESC " +
                    "LIMIT 1";
            Map map = dealerSegmentPercentDao.getSQL(sql, new HashMap() {{
                put("dealerSid", dealerSid);
                put("segmentSid", segmentSid);
                put("date", date);
            }});
            // With no matching row the map is null or lacks percent, so MapUtils.getString falls
            // back to "0" and the result is zero.
            return new BigDecimal(MapUtils.getString(map, "percent", "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Reads the database server's clock, not the local one, as a digit string down to
     * milliseconds, then parses it with DateUtil.PATTERN9. Any failure falls back to the local
     * time from new Date().
     */
    public Date getCurrentTime() {
        openCurrentSession();
        try {
            Map result = dealerDao.getSQL("SELECT " +
                    "   TO_CHAR(NOW(), 'YYYYMMDDHH24MISSMS') AS now", new HashMap<>());
            return DateUtil.parse(MapUtils.getString(result, "now", null), DateUtil.PATTERN9);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new Date();
    }

    public RateModel getRateAndIncome(BigDecimal publicRate, Long segmentSid, Date date, Invoice.Type type) {
        // AppManager must already hold a dealer, since its sid is read without a null check.
        Long dealerSid = AppManager.getInstance().getDealer().getSid();
        BigDecimal percent = getIncomePercent(dealerSid, segmentSid, date);
        // Turns the stored 0 to 100 percent into a fraction. percentMinus is the remaining share.
        percent = percent.divide(BigDecimalUtils.HUNDRED);
        BigDecimal percentMinus = BigDecimalUtils.ONE.subtract(percent);
        BigDecimal rate, income;
        // For the three base types listed, the dealer rate is the public rate reduced by the
        // fraction and there is no income. Other types keep the public rate and book the fraction
        // as income. Example: public rate 12000 and stored percent 5 give 0.05 and 0.95. A base
        // type then gets rate 11400 and income 0, and any other type gets rate 12000 and income
        // 600.
        if (Arrays.asList(Invoice.Type.PRIXOD_BAZA, Invoice.Type.VOZVRAT_BAZA, Invoice.Type.ACTUAL_BALANCE_FULL).contains(type)) {
            rate = publicRate.multiply(percentMinus);
            income = BigDecimal.ZERO;
        } else {
            rate = publicRate;
            income = publicRate.multiply(percent);
        }
        return new RateModel(percent, percentMinus, publicRate, rate, income);
    }
}
