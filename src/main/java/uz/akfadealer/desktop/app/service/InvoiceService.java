/*
 * Manages invoices and their items in a local database: it saves, edits and re-prices them, lists
 * them with filters, and derives a payment status from receipts. Each public method opens its own
 * session (with a transaction for writes), runs its queries through DAOs from the superclass, and
 * closes the session in finally. Saves and edits first run two stock-count checks, each in its own
 * session, and refuse the change when a later full or partial stock count exists. Every write
 * clears the synced and hasSynced flags on what it touches. Failures inside the try blocks are
 * printed and turned into a default return value; only the stock-count refusals throw.
 */
package uz.akfadealer.desktop.app.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.InvoiceItem;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.TpriceDiscount;
import uz.akfadealer.desktop.app.entity.TproductDiscount;
import uz.akfadealer.desktop.app.model.RateModel;
import uz.akfadealer.desktop.app.model.intg.InvoiceDto;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.InvoiceItemProperty;
import uz.akfadealer.desktop.app.property.InvoiceProperty;
import uz.akfadealer.desktop.app.property.ProductProperty;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.exception.UnsafeUpdateException;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.StringConfig;

public class InvoiceService extends BaseService {

    /**
     * Used only by updateInvoiceItem to turn a product's base rate into the rate and income for
     * the invoice's date, type and segment.
     */
    private DealerService dealerService = new DealerService();

    /**
     * Used only by updateInvoiceItem to load the product with its rate for the invoice date.
     */
    private ProductService productService = new ProductService();

    /**
     * Both stock-count checks run before the session opens, so a refusal throws
     * UnsafeUpdateException without touching the database; the partial check names the first
     * blocking product. Returns the new id, or 0L when anything inside the transaction fails and
     * it is rolled back.
     */
    public Long saveInvoice(InvoiceProperty property) {
        if (checkPhysicalStockAfterDateFull(property)) throw new UnsafeUpdateException(StringConfig.getValue("err.invoice.crud.after.phstk"));
        InvoiceItemProperty phskItem = checkPhysicalStockAfterDatePartial(property);
        if (phskItem != null) throw new UnsafeUpdateException(StringConfig.getValue("err.invoice.crud.after.phstk") + ": " + phskItem.getProduct().getName());

        Invoice invoice = property.toEntity();
        openCurrentSessionwithTransaction();
        try {
            // A new invoice always starts as a draft with CREATED status and both sync flags
            // cleared, whatever the property carried.
            invoice.setProcessStatus(Invoice.ProcessStatus.DRAFT);
            invoice.setStatus(EntityStatus.CREATED);
            invoice.setSynced(false);
            invoice.setHasSynced(false);

            // The invoice is saved before its items so that it has an id the items can point to;
            // the generated id is also copied back onto the entity.
            Long id = (Long) invoiceDao.save(invoice);
            invoice.setId(id);

            property.getItems().forEach(invoiceItemProperty -> {
                InvoiceItem invoiceItem = invoiceItemProperty.toEntity();

                // The stored amount must equal rate × qty; compareTo ignores scale, so 50 and
                // 50.00 pass. On a mismatch the amount is reset, e.g. rate 12.5 and qty 4 give 50,
                // and a price discount of 10 then gives 50 × 10 / 100 = 5.0000.
                if (invoiceItem.getAmount().compareTo(invoiceItem.getRate().multiply(invoiceItem.getQty())) != 0) {
                    invoiceItem.setAmount(invoiceItem.getRate().multiply(invoiceItem.getQty()));
                    if (invoiceItem.getPriceDiscount() != null)
                        invoiceItem.setPriceDiscountAmount(invoiceItem.getPriceDiscount().multiply(invoiceItem.getAmount())
                                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
                }

                // Alternate quantity here is alternateUnitVal × qty, e.g. 2 × 3 = 6; it is left as
                // it came when the product has no alternate value.
                if (invoiceItem.getProduct().getAlternateUnitVal() != null)
                    invoiceItem.setAltQty(invoiceItem.getProduct().getAlternateUnitVal().multiply(invoiceItem.getQty()));
                invoiceItem.setSynced(false);
                invoiceItem.setHasSynced(false);
                invoiceItem.setInvoice(invoice);
                // Runs after the amount is settled because the discount amounts are percentages of
                // it; it may replace or clear the discount fields just computed.
                setDiscountValue(invoice, invoiceItem);
                invoiceItemDao.save(invoiceItem);
            });

            // The creation stamp is set only after all items are saved and is written with a
            // second update of the invoice.
            invoice.setCreated(new Date());

            invoiceDao.update(invoice);
            return id;
        } catch (Exception ex) {
            ex.printStackTrace();
            currentTransaction.rollback();
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return 0L;
    }

    /**
     * Same stock-count guards as saveInvoice. Unlike saving, process status, status and discount
     * lookups are not touched: discount fields come from the property, and only the price discount
     * amount is recomputed when the amount changes. Returns false after a rollback.
     */
    public boolean updateInvoice(InvoiceProperty property) {
        if (checkPhysicalStockAfterDateFull(property)) throw new UnsafeUpdateException(StringConfig.getValue("err.invoice.crud.after.phstk"));
        InvoiceItemProperty phskItem = checkPhysicalStockAfterDatePartial(property);
        if (phskItem != null) throw new UnsafeUpdateException(StringConfig.getValue("err.invoice.crud.after.phstk") + ": " + phskItem.getProduct().getName());

        openCurrentSessionwithTransaction();
        try {
            Invoice invoice = property.toEntity();
            invoice.setSynced(false);
            invoice.setHasSynced(false);
            invoice.setUpdated(new Date());

            property.getItems().forEach(invoiceItemProperty -> {
                InvoiceItem invoiceItem = invoiceItemProperty.toEntity();
                // Same rate × qty check as in saveInvoice; see the worked example there.
                if (invoiceItem.getAmount().compareTo(invoiceItem.getRate().multiply(invoiceItem.getQty())) != 0) {
                    invoiceItem.setAmount(invoiceItem.getRate().multiply(invoiceItem.getQty()));
                    if (invoiceItem.getPriceDiscount() != null)
                        invoiceItem.setPriceDiscountAmount(invoiceItem.getPriceDiscount().multiply(invoiceItem.getAmount())
                                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
                }

                if (invoiceItem.getProduct().getAlternateUnitVal() != null)
                    invoiceItem.setAltQty(invoiceItem.getProduct().getAlternateUnitVal().multiply(invoiceItem.getQty()));
                invoiceItem.setSynced(false);
                invoiceItem.setHasSynced(false);
                invoiceItem.setUpdated(new Date());

                invoiceItem.setInvoice(invoice);
                // An item with a positive id is an existing row and is updated; a null or
                // non-positive id marks a new item to insert.
                if (invoiceItem.getId() != null && invoiceItem.getId() > 0)
                    invoiceItemDao.update(invoiceItem);
                else invoiceItemDao.save(invoiceItem);
            });

            // The invoice itself is written only after all its items.
            invoiceDao.saveOrUpdate(invoice);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            currentTransaction.rollback();
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return false;
    }

    /**
     * Changes only the process status, marks the invoice UPDATED with a fresh updated stamp and
     * clears both sync flags. Returns true when the update call completes and false when any step
     * throws.
     */
    public boolean updateInvoice(long id, Invoice.ProcessStatus processStatus) {
        openCurrentSessionwithTransaction();
        try {
            Invoice entity = invoiceDao.get(Invoice.class, id);
            entity.setProcessStatus(processStatus);
            entity.setSynced(false);
            entity.setHasSynced(false);
            entity.setStatus(EntityStatus.UPDATED);
            entity.setUpdated(new Date());
            invoiceDao.update(entity);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return false;
    }

    /**
     * Re-prices one item after a quantity change. Nothing happens when the item is missing or its
     * qty already equals newQty; BigDecimal.equals compares scale, so 2 and 2.00 count as
     * different and still trigger re-pricing. Failures are only printed.
     */
    public void updateInvoiceItem(long invoiceItemId, BigDecimal newQty, int status) {
        openCurrentSessionwithTransaction();
        try {
            InvoiceItem entity = invoiceItemDao.get(InvoiceItem.class, invoiceItemId);
            if (entity != null && !entity.getQty().equals(newQty)) {
                // The product and its rate are fetched for the invoice's own date.
                ProductProperty product = productService.getWithRateOne(entity.getInvoice().getDate(), entity.getProduct().getSid(), null, null);
                entity.setQty(newQty);

                // The alternate quantity is qty * alternateUnitVal / baseUnitVal. Example: qty 6,
                // alternate 2, base 3 gives 4. The quotient is rounded to DECIMAL128 precision, so
                // one that does not terminate, such as 1/3, is still stored.
                if (product.getBaseUnit() != null && product.getBaseUnitVal() != null && !product.getBaseUnitVal().equals(BigDecimal.ZERO)
                        && product.getAlternateUnit() != null)
                    entity.setAltQty(entity.getQty().multiply(product.getAlternateUnitVal()).divide(product.getBaseUnitVal(), MathContext.DECIMAL128));

                // The segment sid is null when the product has no segment.
                Long segmentSid = product != null && product.getSegment() != null ? product.getSegment().getSid() : null;
                // The product's rate, the segment, the invoice date and the invoice type go to the
                // dealer service, which returns the rate to use and the income.
                RateModel rateModel = dealerService.getRateAndIncome(product.getRate().getRate(), segmentSid, entity.getInvoice().getDate(), entity.getInvoice().getType());
                entity.setRate(rateModel.getRate());
                // Income from the rate model is scaled by quantity, e.g. 2 per unit × qty 5 = 10.
                entity.setIncome(rateModel.getIncome().multiply(entity.getQty()));

                // The amount is computed from the new rate, not the rate the item had before.
                entity.setAmount(rateModel.getRate().multiply(entity.getQty()));
                // The amount is divided by 100 to four places before the percent multiplies it:
                // amount 12.34567 and 10 percent give 0.1235 × 10 = 1.2350.
                if (entity.getDiscountPercent() != null)
                    entity.setDiscountAmount(entity.getDiscountPercent().multiply(entity.getAmount()
                                    .divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN)));

                // Price discount amount is amount × price discount / 100 to four places, e.g. 80 ×
                // 5 / 100 = 4.0000.
                if (entity.getPriceDiscount() != null)
                    entity.setPriceDiscountAmount(entity.getAmount().multiply(entity.getPriceDiscount())
                            .divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                entity.setSynced(false);
                entity.setHasSynced(false);
                // The status arrives as an integer and is mapped through EntityStatus.get.
                entity.setStatus(EntityStatus.get(status));
                entity.setUpdated(new Date());
                invoiceItemDao.update(entity);

                // The parent invoice is also written in the same session, with its created stamp
                // set to now.
                entity.getInvoice().setCreated(new Date());
                invoiceDao.update(entity.getInvoice());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Reports whether a non-deleted full stock-count invoice (type ACTUAL_BALANCE_FULL) with at
     * least one non-deleted item is dated strictly after the given invoice, ignoring the invoice
     * itself by id. A query failure is printed and reported as false, which lets the save go on.
     */
    private boolean checkPhysicalStockAfterDateFull(InvoiceProperty invoice) {
        openCurrentSession();
        try {
            // Selecting through InvoiceItem means a full count with no non-deleted items is not
            // found.
            Invoice phstk = invoiceDao.get("select i.invoice from InvoiceItem i where i.status!=? and i.invoice.status!=? and i.invoice.type in (?) and i.invoice.date >? and i.invoice.id != ? ",
                    new Object[]{EntityStatus.DELETED, EntityStatus.DELETED, Invoice.Type.ACTUAL_BALANCE_FULL, invoice.getDate(), invoice.getId()});
            return phstk != null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return false;
    }

    /**
     * Finds the first item of the given invoice whose product appears in a later partial stock
     * count, or null. An invoice with no items returns null at once, which also keeps the size - 1
     * index below from being -1.
     */
    private InvoiceItemProperty checkPhysicalStockAfterDatePartial(InvoiceProperty invoice) {
        openCurrentSession();
        try {
            if (invoice.getItems() == null || invoice.getItems().isEmpty()) return null;

            // A single row is enough; only its product_sid is used afterwards.
            String sql = "select ii.*\n" +
                    "from invoice_item ii\n" +
                    "left join invoice i on ii.invoice_id = i.id\n" +
                    "where ii.product_sid in (:product_sids) and i.status not in (2, 3) and ii.status not in (2, 3) and i.type = :partial and i.date > :date and i.id != :id \n" +
                    "limit 1";

            Map<String, Object> params = new HashMap<>();
            StringBuilder collectProductIds = new StringBuilder();
            int size = invoice.getItems().size();
            // Joins the product sids by appending all but the last with ", " and then the last,
            // e.g. 7, 9 and 12 give "7, 9, 12".
            for (int i = 0; i < size - 1; i++) {
                collectProductIds.append(invoice.getItems().get(i).getProduct().getSid()).append(", ");
            }
            collectProductIds.append(invoice.getItems().get(size - 1).getProduct().getSid());
            // The sid list is put straight into the query text, while the date, id and type go in
            // as named parameters.
            sql = sql.replace(":product_sids", collectProductIds.toString());
            params.put("date", invoice.getDate());
            params.put("id", invoice.getId());
            // The type is passed by its ordinal because the native query compares the stored
            // column.
            params.put("partial", Invoice.Type.ACTUAL_BALANCE_PARTIAL.ordinal());
            Map invoiceItemMap = invoiceItemDao.getSQL(sql, params);

            // The found row's product_sid is matched back to the first invoice item with that sid;
            // with no row MapUtils.getLong yields null and no item with a sid matches.
            return invoice.getItems().stream().filter(item -> Objects.equals(MapUtils.getLong(invoiceItemMap, "product_sid"), item.getProduct().getSid())).findFirst().orElse(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return null;
    }

    /**
     * Returns the latest full stock-count invoice by date that has a non-deleted item, null when
     * none exists, and a new empty Invoice when the query fails, so callers see different values
     * for none and for a failure.
     */
    public Invoice checkPhysicalStockDate() {
        openCurrentSession();
        try {
            // Ordering by date descending puts the newest first; rows repeat once per matching
            // item, which does not change the first element.
            List<Invoice> invoices = invoiceDao.find("select i.invoice from InvoiceItem i where i.status!=? and i.invoice.status!=? and i.invoice.type in (?) order by i.invoice.date desc",
                    new Object[]{EntityStatus.DELETED, EntityStatus.DELETED, Invoice.Type.ACTUAL_BALANCE_FULL});
            Invoice invoice = invoices != null && !invoices.isEmpty() ? invoices.get(0) : null;
            return invoice;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new Invoice();
    }

    /**
     * Fills or clears the two discount pairs on one item from the invoice's type and date. Only
     * RASXOD_KLIENT and VOZVRAT_KLIENT invoices carry discounts; any other type has all four
     * fields set to null. Expects the item's amount to be final, as both amounts are percentages
     * of it.
     */
    private void setDiscountValue(Invoice invoice, InvoiceItem invoiceItem) {
        if (invoice.getType() != Invoice.Type.RASXOD_KLIENT && invoice.getType() != Invoice.Type.VOZVRAT_KLIENT) {
            invoiceItem.setDiscountPercent(null);
            invoiceItem.setDiscountAmount(null);
            invoiceItem.setPriceDiscount(null);
            invoiceItem.setPriceDiscountAmount(null);
        } else {
            // A product discount counts when it is ACTIVE and the invoice date lies within
            // fromDate and toDate inclusive; with overlapping periods the one starting latest
            // comes first.
            TproductDiscount discount = productDiscountDao.get("from TproductDiscount d where d.status=? and d.product.sid=? and d.fromDate<=? and d.toDate>=? order by d.fromDate desc",
                    new Object[]{EntityStatus.ACTIVE, invoiceItem.getProduct().getSid(), invoice.getDate(),
                            invoice.getDate()});
            if (discount != null) {
                invoiceItem.setDiscountPercent(discount.getDiscountPercentages());
                // E.g. amount 250 and 8 percent give 250 × 8 / 100 = 20.0000, kept to four places
                // with half-even rounding.
                invoiceItem.setDiscountAmount(invoiceItem.getAmount().multiply(discount.getDiscountPercentages())
                        .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
            } else {
                invoiceItem.setDiscountPercent(null);
                invoiceItem.setDiscountAmount(null);
            }
            // The price discount lookup has the same ACTIVE and date-range rule but no ordering.
            TpriceDiscount priceDiscount = priceDiscountDao.get("from TpriceDiscount where product.sid=? and fromDate<=? and toDate>=? and status=?",
                    new Object[]{invoiceItem.getProduct().getSid(), invoice.getDate(), invoice.getDate(), EntityStatus.ACTIVE});
            if (priceDiscount != null) {
                invoiceItem.setPriceDiscount(priceDiscount.getPriceDiscount());
                invoiceItem.setPriceDiscountAmount(invoiceItem.getAmount().multiply(priceDiscount.getPriceDiscount())
                        .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
            } else {
                invoiceItem.setPriceDiscount(null);
                invoiceItem.setPriceDiscountAmount(null);
            }
        }
    }

    /**
     * Builds the property for one invoice with its non-deleted items ordered by product group info
     * and then product name. Any failure yields a new empty InvoiceProperty instead of null.
     */
    public InvoiceProperty getInvoice(Long id) {
        openCurrentSessionwithTransaction();
        try {
            Invoice invoice = invoiceDao.get(Invoice.class, id);
            InvoiceProperty property = InvoiceProperty.newInstance(invoice, false, true);
            List<InvoiceItemProperty> items = new ArrayList<>();
            List<InvoiceItem> invoiceItems = invoiceItemDao.find("from InvoiceItem ii where ii.status!=? and ii.invoice.id=? order by ii.product.group.info, ii.product.name",
                    new Object[]{EntityStatus.DELETED, invoice.getId()});
            invoiceItems.forEach(invoiceItem -> {
                InvoiceItemProperty itemProperty = InvoiceItemProperty.newInstance(invoiceItem, true);
                items.add(itemProperty);
            });
            property.setItems(items);
            return property;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return new InvoiceProperty();
    }

    /**
     * Lists non-deleted invoices, newest date first and then highest id, applying each filter only
     * when its argument is given; a null or empty type array means any type.
     */
    public List<InvoiceProperty> getInvoices(Date from, Date to, DealerClientProperty dealerClient, Invoice.Type... type) {
        openCurrentSession();
        try {
            List<InvoiceProperty> invoiceProperties = new ArrayList<>();
            List<Object> values = new ArrayList<>();

            // Each clause appends its ? placeholders and pushes values in the same order, since
            // the parameters are bound by position. E.g. from set, two types and nothing else give
            // "... i.status!=? and i.date>=? and i.type in (?, ?) ..." with values DELETED, from,
            // type1, type2.
            String hql = "from Invoice i where i.status!=?";
            values.add(EntityStatus.DELETED);
            if (from != null) {
                hql += " and i.date>=?";
                values.add(from);
            }
            if (type != null && type.length > 0) {
                hql += " and i.type in (";
                for (int i = 0; i < type.length; i++) {
                    hql += "?";
                    if (i < type.length - 1) hql += ", ";
                    values.add(type[i]);
                }
                hql += ")";
            }
            if (to != null) {
                hql += " and i.date<=?";
                values.add(to);
            }
            // The client filter compares the client's id.
            if (dealerClient != null) {
                hql += " and i.client.id=?";
                values.add(dealerClient.getId());
            }

            hql += " order by i.date desc, i.id desc";

            List<Invoice> invoices = invoiceDao.find(hql, values);
            invoices.forEach(invoice -> {
                invoiceProperties.add(InvoiceProperty.newInstance(invoice, false, true));
            });
            return invoiceProperties;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new ArrayList<>();
    }

    /**
     * Same filters and order as getInvoices, but each invoice also gets a payment status from its
     * receipts and items. A failure returns an empty list.
     */
    public List<InvoiceProperty> getInvoicesWithPaymentStatus(Date from, Date to, DealerClientProperty dealerClient, Invoice.Type... type) {
        openCurrentSession();
        try {
            List<Object> values = new ArrayList<>();
            // Fetching both collections in one query repeats each invoice row per receipt and item
            // combination; distinct collapses the invoices, while the items list is deduplicated
            // separately below.
            String hql = "select distinct i from Invoice i left join fetch i.paymentReceipts pr left join fetch i.items it where i.status != ?";
            values.add(EntityStatus.DELETED);

            if (from != null) {
                hql += " and i.date >= ?";
                values.add(from);
            }

            if (type != null && type.length > 0) {
                hql += " and i.type in (" + String.join(", ", Collections.nCopies(type.length, "?")) + ")";
                values.addAll(Arrays.asList(type));
            }

            if (to != null) {
                hql += " and i.date <= ?";
                values.add(to);
            }

            if (dealerClient != null) {
                hql += " and i.client.id = ?";
                values.add(dealerClient.getId());
            }

            hql += " order by i.date desc, i.id desc";

            List<Invoice> invoices = invoiceDao.find(hql, values);

            return invoices.stream()
                    .filter(Objects::nonNull)
                    .map(invoice -> {
                        // Remove duplicates from items
                        invoice.setItems(invoice.getItems().stream()
                                .distinct()
                                .collect(Collectors.toList()));

                        // Calculate amounts
                        BigDecimal totalPaid = calculateTotalPaid(invoice.getPaymentReceipts());
                        BigDecimal totalAmount = calculateTotalAmount(invoice.getItems());
                        // The status follows from total minus paid: with total 100, paid 100 gives
                        // PAID, paid 0 gives UNPAID, and paid 40 or 120 gives PARTIALLY_PAID. A
                        // zero total with nothing paid counts as PAID because the zero test comes
                        // first.
                        BigDecimal difference = totalAmount.subtract(totalPaid);
                        InvoiceProperty.InvoicePaymentStatus status;
                        if (difference.compareTo(BigDecimal.ZERO) == 0)
                            status = InvoiceProperty.InvoicePaymentStatus.PAID;
                        else if (difference.compareTo(totalAmount) == 0)
                            status = InvoiceProperty.InvoicePaymentStatus.UNPAID;
                        else
                            status = InvoiceProperty.InvoicePaymentStatus.PARTIALLY_PAID;

                        return InvoiceProperty.newInstance(invoice, false, true, true, status);
                    })
                    .collect(Collectors.toList());

        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        } finally {
            closeCurrentSession();
        }
    }

    /**
     * Sums receipts, skipping DELETED and PASSIVE ones, reading a null amount as 0 and a null
     * currency value as 1. Receipts in the currency with sid 1 are divided by their currency value
     * to the app's amount scale and rounding mode, e.g. 1200000 / 12000 at scale 2 gives 100.00;
     * such a receipt with a zero currency value adds nothing. Any other currency is added
     * unchanged.
     */
    private BigDecimal calculateTotalPaid(Set<PaymentReceipt> payments) {
        BigDecimal total = BigDecimal.ZERO;
        RoundingMode rounding = AppManager.getInstance().getAmountRoundingMode();
        Integer amountScale = AppManager.getInstance().getAmountScale();
        for (PaymentReceipt payment : payments) {
            if (payment.getStatus() == EntityStatus.DELETED || payment.getStatus() == EntityStatus.PASSIVE)
                continue;

            BigDecimal amount = payment.getAmount() != null ? payment.getAmount() : BigDecimal.ZERO;
            BigDecimal currencyVal = payment.getCurrencyVal() != null ? payment.getCurrencyVal() : BigDecimal.ONE;

            if (payment.getCurrency() != null && payment.getCurrency().getSid() == 1) {
                if (currencyVal.compareTo(BigDecimal.ZERO) != 0)
                    total = total.add(amount.divide(currencyVal, amountScale, rounding));
            } else
                total = total.add(amount);
        }
        return total;
    }

    /**
     * Sums item amounts with the same rules as calculateTotalPaid, so both totals are built the
     * same way before they are compared.
     */
    private BigDecimal calculateTotalAmount(List<InvoiceItem> items) {
        BigDecimal total = BigDecimal.ZERO;
        RoundingMode rounding = AppManager.getInstance().getAmountRoundingMode();
        Integer amountScale = AppManager.getInstance().getAmountScale();
        for (InvoiceItem item : items) {
            if (item.getStatus() == EntityStatus.DELETED || item.getStatus() == EntityStatus.PASSIVE)
                continue;

            BigDecimal amount = item.getAmount() != null ? item.getAmount() : BigDecimal.ZERO;
            BigDecimal currencyVal = item.getCurrencyVal() != null ? item.getCurrencyVal() : BigDecimal.ONE;

            if (item.getCurrency() != null && item.getCurrency().getSid() == 1) {
                if (currencyVal.compareTo(BigDecimal.ZERO) != 0)
                    total = total.add(amount.divide(currencyVal, amountScale, rounding));
            } else
                total = total.add(amount);
        }
        return total;
    }

    /**
     * Shorthand for getInvoices with no client filter.
     */
    public List<InvoiceProperty> getInvoices(Date from, Date to, Invoice.Type... type) {
        return this.getInvoices(from, to, null, type);
    }

    /**
     * A null invoice returns an empty list without opening a session; otherwise the items are
     * loaded and ordered as in getInvoice.
     */
    public List<InvoiceItemProperty> getInvoiceItems(InvoiceProperty invoice) {
        List<InvoiceItemProperty> items = new ArrayList<>();
        if (invoice == null) return items;
        openCurrentSession();
        try {
            List<InvoiceItem> invoiceItems = invoiceItemDao.find("from InvoiceItem ii where ii.status!=? and ii.invoice.id=? order by ii.product.group.info, ii.product.name",
                    new Object[]{EntityStatus.DELETED, invoice.getId()});
            invoiceItems.forEach(invoiceItem -> {
                InvoiceItemProperty itemProperty = InvoiceItemProperty.newInstance(invoiceItem, true);
                items.add(itemProperty);
            });
            return items;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return new ArrayList<>();
    }

    /**
     * Reads one invoice with its items as a single JSON document built by the database and maps it
     * onto InvoiceDto with Jackson. Returns null when the query or the mapping fails.
     */
    public InvoiceDto getInvoiceWithItems(long id) {
        openCurrentSessionwithTransaction();
        InvoiceDto dto = null;
        try {
            // The inner selects rename columns (cid, client_cid, invoice_cid, product_id) so they
            // become the JSON keys; json_agg gathers the item rows into an items array, and
            // row_to_json turns the grouped row into one text value.
            String sql = "SELECT CAST(row_to_json(t.*) AS TEXT) AS data_json " +
                    "FROM (   " +
                    "SELECT        " +
                    "i.id AS cid, i.client_id AS client_cid,        " +
                    "i.date, i.info, i.organization_type, i.type,        " +
                    "i.process_status, i.status, json_agg(ii.*) AS items   " +
                    "FROM        invoice i   " +
                    "LEFT JOIN (       " +
                    "SELECT            " +
                    "id AS cid, invoice_id AS invoice_cid, product_sid AS product_id,            " +
                    "qty, alt_qty, actual_qty, rate, action_type, status       " +
                    "FROM            invoice_item   " +
                    ") ii ON i.id=ii.invoice_cid   " +
                    "WHERE        i.id=:id   " +
                    "GROUP BY        i.id) t";
            // The parameter map is filled with the id through an anonymous HashMap subclass with
            // an initializer block.
            Map map = invoiceDao.getSQL(sql, new HashMap<String, Object>() {{
                put("id", id);
            }});
            ObjectMapper objectMapper = new ObjectMapper();
            dto = objectMapper.readValue(MapUtils.getString(map, "data_json", null), InvoiceDto.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
        return dto;
    }

    /**
     * Rewrites, in one native statement, every invoice whose stored type is 4 to type 5,
     * regardless of status or sync flags.
     */
    public void changeTypeOfActualBalance() {
        openCurrentSessionwithTransaction();
        try {
            String sql = "update invoice set type = 5 where type = 4";
            invoiceDao.executeSql(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSessionwithTransaction();
        }
    }

    /**
     * Lists up to limit invoices, newest id first, for clients of the given account types, leaving
     * out invoices and clients that are DELETED or PASSIVE. A failure or no rows gives an empty
     * list.
     */
    public List<InvoiceProperty> list(String strInvoiceId, String strClientId, int limit, DealerClient.AccountType... accountTypes) {
        openCurrentSession();
        List<InvoiceProperty> invoiceProperties = new ArrayList<>();
        try {
            // An id of 0, which is also the default passed to strToLong, turns off its filter
            // through the "? = 0 or" clause, which is why each id is bound twice.
            Long invoiceId = StringUtil.strToLong(strInvoiceId, 0L);
            Long clientId = StringUtil.strToLong(strClientId, 0L);

            // Account types are inlined as ordinals by addIn; statuses and the limit are bound as
            // parameters in the order added below.
            String sql = "select i.* from invoice i\n" +
                    "left join dealer_client dc on i.client_id = dc.id\n" +
                    "where (? = 0 or i.id = ?) and (? = 0 or i.client_id = ?) and i.status not in (?, ?) and dc.status not in (?, ?) " +
                    "and dc.account_type in (" + addIn(accountTypes) + ") order by i.id desc limit ?";
            List<Object> params = new ArrayList<>();
            params.add(invoiceId);
            params.add(invoiceId);
            params.add(clientId);
            params.add(clientId);
            params.add(EntityStatus.DELETED.ordinal());
            params.add(EntityStatus.PASSIVE.ordinal());
            params.add(EntityStatus.DELETED.ordinal());
            params.add(EntityStatus.PASSIVE.ordinal());
            params.add(limit);
            List<Invoice> invoices = invoiceDao.findSQL(sql, params.toArray(), Invoice.class);
            if (PropertyUtils.hasList(invoices))
                invoices.forEach(invoice -> invoiceProperties.add(InvoiceProperty.newInstance(invoice, false, false)));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCurrentSession();
        }
        return invoiceProperties;
    }

    /**
     * Joins the ordinals of the given enums with commas and no spaces, e.g. ordinals 1 and 3 give
     * "1,3"; no arguments give an empty string.
     */
    private String addIn(Enum... types) {
        String result = "";
        for (Enum type : types) {
            if (result.isEmpty()) result += result + type.ordinal();
            else result += "," + type.ordinal();
        }
        return result;
    }

}
