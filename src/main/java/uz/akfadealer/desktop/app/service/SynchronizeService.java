/*
 * Writes incoming dealer and terminal records into the local database, matching each record by its
 * sid and either creating a new entity or updating the stored one. saveDealer handles a dealer
 * with its terminals and segment percents inside one transaction. saveTerminal handles a single
 * terminal whose dealer must already be stored. countUnsyncedInvoices reads how many invoices
 * still have unsynced parts. Each public method opens and closes its own session in a finally
 * block, so the calls do not depend on one another's order.
 */
package uz.akfadealer.desktop.app.service;

import java.util.List;

import uz.akfadealer.desktop.app.entity.Tcurrency;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.TdealerSegmentPercent;
import uz.akfadealer.desktop.app.entity.Tsegment;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

public class SynchronizeService extends BaseService {

    private LogUtil log = LogUtil.getLog(getClass());

    public void saveDealer(Tdealer item) {
        // A record without a sid cannot be matched, so it is ignored without opening a session.
        if (item == null || item.getSid() == null) {
            return;
        }
        openCurrentSessionwithTransaction();
        try {
            // The local store holds a single dealer: if any row with a different sid exists, the
            // save is refused. That exception is caught below and rethrown wrapped in the
            // localized save error.
            List<Tdealer> entities = dealerDao.find("from Tdealer where sid!=?", item.getSid());
            if (entities.size() >= 1) {
                throw new UnsafeUpdateException("Dealer already exist, this is another Dealer.");
            }

            Tdealer entity = dealerDao.get("from Tdealer where sid=?", item.getSid());
            Tcurrency currency = null;
            // A currency sid unknown locally leaves currency null, which then clears the dealer's
            // currency in both branches.
            if (item.getCurrency() != null && item.getCurrency().getSid() != null) {
                currency = currencyDao.get("from Tcurrency where sid=?", item.getCurrency().getSid());
            }
            if (entity == null) {
                entity = new Tdealer();
                entity.setSid(item.getSid());
                entity.setName(item.getName());
                entity.setDealerCode(item.getDealerCode());
                entity.setCurrency(currency);
                // A null limit keeps the stored value on update and the entity default on insert.
                // The other fields are copied even when null.
                if (item.getLimitUnsynced() != null) {
                    entity.setLimitUnsynced(item.getLimitUnsynced());
                }
                entity.setAppVersion(item.getAppVersion());
                entity.setStatus(item.getStatus());
                entity.setAccessToReturnProduct(item.getAccessToReturnProduct());
                dealerDao.save(entity);
            } else {
                entity.setName(item.getName());
                entity.setDealerCode(item.getDealerCode());
                entity.setCurrency(currency);
                if (item.getLimitUnsynced() != null) {
                    entity.setLimitUnsynced(item.getLimitUnsynced());
                }
                entity.setAppVersion(item.getAppVersion());
                entity.setStatus(item.getStatus());
                entity.setAccessToReturnProduct(item.getAccessToReturnProduct());
                dealerDao.update(entity);
            }

            // The lambdas below need an effectively final variable, and entity is reassigned
            // above.
            Tdealer finalEntity = entity;
            // Terminals without a sid are skipped. New terminals start with serverComputer false,
            // while updates here keep the serverComputer value the stored terminal already has.
            item.getTerminals().stream().filter(t -> t.getSid() != null).forEach(t -> {
                Tterminal terminal = terminalDao.get("from Tterminal where sid=?", t.getSid());
                if (terminal == null) {
                    terminal = new Tterminal();
                    terminal.setSid(t.getSid());
                    terminal.setCode(t.getCode());
                    terminal.setDealer(finalEntity);
                    terminal.setDeviceName(t.getDeviceName());
                    terminal.setStatus(t.getStatus());
                    terminal.setServerComputer(false);
                    terminalDao.save(terminal);
                } else {
                    terminal.setCode(t.getCode());
                    terminal.setDealer(finalEntity);
                    terminal.setDeviceName(t.getDeviceName());
                    terminal.setStatus(t.getStatus());
                    terminalDao.update(terminal);
                }
            });

            // Same upsert pattern for segment percents; a segment sid not found locally stores the
            // percent with a null segment. Created and updated timestamps are copied from the
            // incoming record, not set here.
            if (item.getDealerSegmentPercents() != null) {
                item.getDealerSegmentPercents().stream().filter(t -> t.getSid() != null).forEach(t -> {
                    TdealerSegmentPercent dealerSegmentPercent = dealerSegmentPercentDao.get("from TdealerSegmentPercent where sid=?", t.getSid());
                    Tsegment segment = null;
                    if (t.getSegment() != null && t.getSegment().getSid() != null) {
                        segment = segmentDao.get("from Tsegment where sid=?", t.getSegment().getSid());
                    }
                    if (dealerSegmentPercent == null) {
                        dealerSegmentPercent = new TdealerSegmentPercent();
                        dealerSegmentPercent.setSid(t.getSid());
                        dealerSegmentPercent.setDealer(finalEntity);
                        dealerSegmentPercent.setSegment(segment);
                        dealerSegmentPercent.setDate(t.getDate());
                        dealerSegmentPercent.setPercent(t.getPercent());
                        dealerSegmentPercent.setCreated(t.getCreated());
                        dealerSegmentPercent.setUpdated(t.getUpdated());
                        dealerSegmentPercent.setStatus(t.getStatus());
                        dealerSegmentPercentDao.save(dealerSegmentPercent);
                    } else {
                        dealerSegmentPercent.setDealer(finalEntity);
                        dealerSegmentPercent.setSegment(segment);
                        dealerSegmentPercent.setDate(t.getDate());
                        dealerSegmentPercent.setPercent(t.getPercent());
                        dealerSegmentPercent.setCreated(t.getCreated());
                        dealerSegmentPercent.setUpdated(t.getUpdated());
                        dealerSegmentPercent.setStatus(t.getStatus());
                        dealerSegmentPercentDao.update(dealerSegmentPercent);
                    }
                });
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
            // Every failure inside the transaction, including the duplicate-dealer check, reaches
            // the caller as UnsafeUpdateException carrying the localized message and the cause's
            // text.
            throw new UnsafeUpdateException(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    public void saveTerminal(Tterminal item) {
        // The dealer reference is required because the terminal is linked to a stored dealer
        // before saving.
        if (item == null || item.getSid() == null || item.getDealer() == null || item.getDealer().getSid() == null) {
            return;
        }
        openCurrentSessionwithTransaction();
        try {
            Tdealer dealer = dealerDao.get("from Tdealer where sid=?", item.getDealer().getSid());
            if (dealer == null) {
                // Thrown inside the try, so the catch below only logs it and the caller sees a
                // normal return.
                throw new UnsafeUpdateException("Dealer not exist.");
            }

            Tterminal entity = terminalDao.get("from Tterminal where sid=?", item.getSid());
            if (entity == null) {
                entity = new Tterminal();
                entity.setSid(item.getSid());
                entity.setCode(item.getCode());
                entity.setDealer(dealer);
                entity.setDeviceName(item.getDeviceName());
                entity.setStatus(item.getStatus());
                entity.setServerComputer(false);
                terminalDao.save(entity);
            } else {
                entity.setCode(item.getCode());
                entity.setDealer(dealer);
                entity.setDeviceName(item.getDeviceName());
                entity.setStatus(item.getStatus());
                // Both branches set serverComputer to false, so saving a terminal through this
                // method clears a server-computer flag set earlier.
                entity.setServerComputer(false);
                terminalDao.update(entity);
            }
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.saveOrUpdate") + "\n" + ex);
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }
    
    public Long countUnsyncedInvoices(){
        openCurrentSession();
        Long result = 0L;
        try {
            // The inner query groups invoice items by invoice, keeping rows where either the
            // invoice or the item is not synced. The outer count then counts the groups, that is,
            // invoices. Example: an invoice with three items, one of them unsynced, yields one
            // group and adds 1, not 3.
            result = invoiceDao.countSQL("select count(t.*) from ("
                    + "    select count(*) qty from invoice_item ii"
                    + "    left join invoice i on i.id=ii.invoice_id"
                    + "    where i.has_synced=? or ii.has_synced=?"
                    + "    group by ii.invoice_id"
                    + ") t", false, false);
        } catch (Exception ex) {
            log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
            // A failed query reports zero unsynced invoices rather than an error.
            result = 0L;
        } finally {
            closeCurrentSession();
        }
        return result;
    }

}
