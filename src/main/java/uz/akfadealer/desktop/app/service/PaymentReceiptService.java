/*
 * Stores, edits, soft-deletes and queries payment receipts through Hibernate, converting between
 * PaymentReceipt entities and PaymentReceiptProperty objects. Each public method opens its own
 * session, or a transactional one for writes, and closes it in a finally block, so calls do not
 * share open state. Writes stamp the audit user and time, set a status and reset both sync flags.
 * Reads build HQL text step by step, with a matching list of positional values from one of two
 * addWhere overloads. The HQL and the values must stay in the same order. Failures are logged or
 * printed, and the method returns false or an empty or default result instead of throwing.
 */
package uz.akfadealer.desktop.app.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.PaymentReceipt.Type;
import uz.akfadealer.desktop.app.property.CurrencyProperty;
import uz.akfadealer.desktop.app.property.DealerClientProperty;
import uz.akfadealer.desktop.app.property.PaymentReceiptProperty;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Uses DAOs and session helpers from BaseService, which the methods here reach through without
 * declaring them.
 */
public class PaymentReceiptService  extends BaseService {
	
	private LogUtil log = LogUtil.getLog(getClass());
	private InvoiceService invoiceService = new InvoiceService();

	/**
	 * Returns true only when save completes without an exception. Any error, including a null
	 * currency or alt currency on item, is logged and gives false.
	 */
	public boolean insert(PaymentReceiptProperty item){
		openCurrentSessionwithTransaction();
		boolean result = false;
		try {
			PaymentReceipt entity = new PaymentReceipt();

			entity.setDate(item.getDate());
			// A null client on the property leaves that side of the receipt unset; otherwise the
			// client is loaded by id in the same session.
			if(item.getFromClient() != null)
				entity.setFromClient(dealerClientDao.get(DealerClient.class, item.getFromClient().getId()));
			
			if(item.getToClient() != null)
				entity.setToClient(dealerClientDao.get(DealerClient.class, item.getToClient().getId()));
			
			entity.setType(item.getType());
			entity.setAmount(item.getAmount());
			entity.setActionType(item.getActionType());
			entity.setInfo(item.getInfo());

			entity.setCreated(new Date());
			// createdUser is filled only when someone is logged in, so receipts made without a
			// user have no creator.
			if(AppManager.getInstance().getLoggedUser() != null)
				entity.setCreatedUser(dealerUserDao.get(DealerUser.class, AppManager.getInstance().getLoggedUser().getId()));

			entity.setStatus(EntityStatus.CREATED);
			entity.setSynced(false);
			// Both sync flags start false, so a new row counts as not yet synced.
			entity.setHasSynced(false);
			
			// getCurrency() and getAltCurrency() are dereferenced without checks, so both must be
			// non-null or the insert fails and returns false.
			entity.setCurrencySid(item.getCurrency().getSid());
			entity.setAltCurrencySid(item.getAltCurrency().getSid());
			entity.setCurrencyVal(item.getCurrencyVal());
			entity.setAltCurrencyVal(item.getAltCurrencyVal());
			
			// Only the invoice id column is written here, while edit sets both the relation and
			// the id.
			if(item.getInvoice() != null)
				entity.setInvoiceId(item.getInvoice().getId());
			
			paymentReceiptDao.save(entity);

			result = true;
		} catch (Exception  ex) {
			log.print(StringConfig.getValue("err.db.insert") + "\n" + ex);
		} finally {
			closeCurrentSessionwithTransaction();
		}
		return result;
	}
	
	/**
	 * Loads the existing row by id and overwrites its fields. An unknown id gives a null entity,
	 * so the first setter throws and the method returns false.
	 */
	public boolean edit(PaymentReceiptProperty item) {
		boolean result = false;
		openCurrentSessionwithTransaction();
		try {
			PaymentReceipt entity = paymentReceiptDao.get(PaymentReceipt.class, item.getId());

			entity.setDate(item.getDate());
			// A null client or invoice on the property keeps the value already stored, so edit
			// cannot clear these links.
			if(item.getFromClient() != null)
				entity.setFromClient(dealerClientDao.get(DealerClient.class, item.getFromClient().getId()));
			
			if(item.getToClient() != null)
				entity.setToClient(dealerClientDao.get(DealerClient.class, item.getToClient().getId()));
			
			if(item.getInvoice() != null) {
				Invoice selectedInvoice = invoiceDao.get(Invoice.class, item.getInvoice().getId());
				
				entity.setInvoice(selectedInvoice);
				entity.setInvoiceId(selectedInvoice.getId());
			}
			
			entity.setType(item.getType());
			entity.setAmount(item.getAmount());
			entity.setActionType(item.getActionType());
			entity.setInfo(item.getInfo());

			entity.setUpdated(new Date());
			// The currency ids and the currency values are both updated here.
			entity.setCurrencySid(item.getCurrency().getSid());
			entity.setAltCurrencySid(item.getAltCurrency().getSid());
			entity.setCurrencyVal(item.getCurrencyVal());
			entity.setAltCurrencyVal(item.getAltCurrencyVal());
			
			if(AppManager.getInstance().getLoggedUser() != null)
				entity.setUpdatedUser(dealerUserDao.get(DealerUser.class, AppManager.getInstance().getLoggedUser().getId()));

			// Any edit moves the status to UPDATED and clears both sync flags, so the changed row
			// is treated as unsynced again.
			entity.setStatus(EntityStatus.UPDATED);
			entity.setSynced(false);
			entity.setHasSynced(false);

			paymentReceiptDao.update(entity);

			result = true;
		} catch (Exception  ex) {
			log.print(StringConfig.getValue("err.db.edit") + "\n" + ex);
		} finally {
			closeCurrentSessionwithTransaction();
		}
		return result;
	}
	
	/**
	 * Soft delete that only sets status to DELETED, which both addWhere overloads filter out. An
	 * id with no row is a silent no-op.
	 */
	public void delete(long id) {
		openCurrentSessionwithTransaction();
		try {
			PaymentReceipt entity = paymentReceiptDao.get(PaymentReceipt.class, id);

			if(entity != null){
				entity.setStatus(EntityStatus.DELETED);
				entity.setSynced(false);
				entity.setHasSynced(false);

				paymentReceiptDao.update(entity);
			}
		} catch (Exception  ex) {
			log.print(StringConfig.getValue("err.db.delete") + "\n" + ex);
		} finally {
			closeCurrentSessionwithTransaction();
		}
	}
	
	/**
	 * total and list each open their own session but build the same filter through addWhere(Map),
	 * so the count matches the filtered rows the page comes from.
	 */
	public DataGrid<PaymentReceiptProperty> datagrid(Map<String, Object> param, int page, int rows) {

		DataGrid<PaymentReceiptProperty> result = new DataGrid<PaymentReceiptProperty>();
		result.setTotal(total(param).intValue());
		result.setRows(list(param, page, rows));
		return result;
	}	

	/**
	 * page and rows are passed straight to the DAO find overload for paging. Results are ordered
	 * by date, newest first.
	 */
	private List<PaymentReceiptProperty> list(Map<String, Object> param, int page, int rows) {
		openCurrentSession();
		String hql = "from PaymentReceipt t where 1=1 ";
		List<Object> values = new ArrayList<>();
		hql = addWhere(param, hql, values);
		hql += " order by t.date desc ";

		List<PaymentReceiptProperty> properties = new ArrayList<>();
		try {
			List<PaymentReceipt> entities = paymentReceiptDao.find(hql, values, page, rows);
			if (PropertyUtils.hasList(entities)) {
				entities.forEach(paymentReceipt -> properties.add(PaymentReceiptProperty.newInstance(paymentReceipt, true)));
			}
		} catch (Exception ex) {
			log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
		} finally {
			closeCurrentSession();
		}
		return properties;
	}
	
	/**
	 * Returns 0 when the count query fails, so the grid then shows no total.
	 */
	private Long total(Map<String, Object> param) {
		openCurrentSession();
		try {
			String hql = "select count(*) from PaymentReceipt t where 1=1 ";
			List<Object> values = new ArrayList<>();
			hql = addWhere(param, hql, values);

			Long count = paymentReceiptDao.count(hql, values);

			return count;	
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			closeCurrentSession();
		}	
		return 0L;
	}
	
	/**
	 * Appends one clause and one value per filter that is present. For example, fromDate and
	 * toDate set with fromClientId 5 gives "and t.date >= ? and t.date <= ? and t.fromClient.id =
	 * ? and t.status != ?" with values [fromDate, toDate, 5, DELETED].
	 */
	private String addWhere(Map<String, Object> param, String hql, List<Object> values) {
		if (MapUtils.getObject(param, "fromDate") != null && MapUtils.getObject(param, "toDate") != null) {
			hql +=  " and t.date >= ? and t.date <= ? ";
			values.add(MapUtils.getObject(param, "fromDate"));
			values.add(MapUtils.getObject(param, "toDate"));
		}
		else if (MapUtils.getObject(param, "fromDate") != null){
			hql +=  " and t.date >= ? ";
			values.add(MapUtils.getObject(param, "fromDate"));
		}
		else if (MapUtils.getObject(param, "toDate") != null){
			hql +=  " and t.date <= ? ";
			values.add(MapUtils.getObject(param, "toDate"));
		}
		if (MapUtils.getInteger(param, "fromClientId") != null){
			hql +=  " and t.fromClient.id = ? ";
			values.add(MapUtils.getInteger(param, "fromClientId"));
		}
		if (MapUtils.getInteger(param, "toClientId") != null){
			hql +=  " and t.toClient.id = ? ";
			values.add(MapUtils.getInteger(param, "toClientId"));
		}
		// A non-empty type must be the exact name of a Type constant, because Type.valueOf throws
		// IllegalArgumentException for any other text.
		if (!MapUtils.getString(param, "type", "").isEmpty()){
			hql +=  " and t.type = ? ";
			values.add(Type.valueOf(MapUtils.getString(param,"type")));
		}
		// Always added last, so deleted receipts never appear and values always has at least one
		// entry.
		hql +=  " and t.status != ? ";
		values.add(EntityStatus.DELETED);

		return hql;
	}
	
	/**
	 * Returns every match with no paging, ordered by date descending. An error is logged and gives
	 * an empty list.
	 */
	public List<PaymentReceiptProperty> list(Long invoiceId, Date fromDate, Date toDate, DealerClientProperty client, DealerClientProperty recipient, Type type) {
		openCurrentSession();
		String hql = "from PaymentReceipt t where 1=1 ";
		List<Object> values = new ArrayList<>();
		hql = addWhere(invoiceId, fromDate, toDate, client, recipient, type, hql, values);
		hql += " order by t.date desc ";

		List<PaymentReceiptProperty> properties = new ArrayList<>();
		try {
			List<PaymentReceipt> entities = paymentReceiptDao.find(hql, values);
			if (PropertyUtils.hasList(entities)) {
				entities.forEach(paymentReceipt -> properties.add(PaymentReceiptProperty.newInstance(paymentReceipt, true)));
			}
		} catch (Exception ex) {
			log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
		} finally {
			closeCurrentSession();
		}
		return properties;
	}
	
	private String addWhere(Long invoiceId, Date fromDate, Date toDate, DealerClientProperty client, DealerClientProperty recipient, Type type, String hql, List<Object> values) {
		// invoiceId is unboxed here, so callers must pass a non-null value. 0 means no invoice
		// filter.
		if (invoiceId != 0){
			hql +=  " and t.invoice.id = ? ";
			values.add(invoiceId);
		}
		
		if (fromDate != null){
			hql +=  " and t.date >= ? ";
			values.add(fromDate);
		}
		if (toDate != null){
			hql +=  " and t.date <= ? ";
			values.add(toDate);
		}
		// Matches the client on either side of the receipt. With both client and recipient set, a
		// row must involve both ids, each on either side.
		if (client != null){
			hql +=  " and (t.toClient.id = ? or t.fromClient.id = ?) ";
			values.add(client.getId());
			values.add(client.getId());
		}
		if (recipient != null){
			hql +=  " and (t.toClient.id = ? or t.fromClient.id = ?) ";
			values.add(recipient.getId());
			values.add(recipient.getId());
		}
		if (type != null){
			hql +=  " and t.type = ? ";
			values.add(type);
		}
		hql +=  " and t.status != ? "; 
		values.add(EntityStatus.DELETED);
		
		return hql;
	}
	
	/**
	 * Gives one property per currency group, holding the summed amount and the currency sid and
	 * code. If the query fails, a single empty property is returned instead.
	 */
	public List<PaymentReceiptProperty> amountTotal(Long invoiceId, Date fromDate, Date toDate, DealerClientProperty client, DealerClientProperty recipient, Type type) {
		Session session = openCurrentSession();
		String hql = "select sum(t.amount) as amount, currency.sid as currency_sid, currency.code as code from PaymentReceipt t where 1=1 ";
		List<Object> values = new ArrayList<>();
		
		hql = addWhere(invoiceId, fromDate, toDate, client, recipient, type, hql, values);
				
		hql += " group by t.currency.sid, currency.code ";

		try {
			Query q = session.createQuery(hql);
			// Hibernate positional parameters here are zero-based, so index i binds the i-th entry
			// that addWhere added.
			for (int i = 0; i < values.size(); i++) {
			    q.setParameter(i, values.get(i));
			}
			// ALIAS_TO_ENTITY_MAP turns each result row into a map keyed by the select aliases
			// amount, currency_sid and code, which the loop below reads.
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			
			List<HashMap<String, Object>> list = q.list();
			
			List<PaymentReceiptProperty> properties = new ArrayList<>();
			
			for (HashMap<String, Object> map : list) {
				PaymentReceiptProperty property = new PaymentReceiptProperty();
				// A missing sum falls back to BigDecimal.ZERO.
				property.setAmount((BigDecimal) MapUtils.getObject(map, "amount", BigDecimal.ZERO));
				
				CurrencyProperty currencyProperty = new CurrencyProperty();
				currencyProperty.setSid(MapUtils.getLong(map, "currency_sid" ,null));
				currencyProperty.setCode(MapUtils.getString(map, "code" ,null));
				
				property.setCurrency(currencyProperty);
				
				properties.add(property);
			}
			
			return properties;
		} catch (Exception ex) {
			log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
		} finally {
			closeCurrentSession();
		}
		
		return Collections.singletonList(new PaymentReceiptProperty());
	}
	
	/**
	 * Returns null for a null or non-positive id, and an empty property if loading fails.
	 */
	public PaymentReceiptProperty getPaymentReceipt(Long id) {
		if (id != null && id > 0) {
			openCurrentSession();
			try {
				PaymentReceiptProperty property = PaymentReceiptProperty.newInstance(paymentReceiptDao.get(PaymentReceipt.class, id), true);
				return property;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				closeCurrentSession();
			}
			return new PaymentReceiptProperty();
		} else {
			return null;
		}
	}
	
	/**
	 * Filters on the plain invoiceId column, not the invoice relation. It also excludes PASSIVE
	 * rows, which the other queries in this class keep.
	 */
	public List<PaymentReceiptProperty> getPaymentReceiptsByInvoiceId(Long invoiceId) {
		if (invoiceId != null && invoiceId > 0) {
			openCurrentSession();
			try {
				String hql = "from PaymentReceipt t where t.invoiceId = ? and t.status != ? and t.status != ? ";
				List<Object> values = new ArrayList<>();
				values.add(invoiceId);
				values.add(EntityStatus.DELETED);
				values.add(EntityStatus.PASSIVE);
				List<PaymentReceipt> paymentReceipts = paymentReceiptDao.find(hql, values);
				List<PaymentReceiptProperty> properties = new ArrayList<>();
				// newInstance gets false here and true in the other queries of this class.
				paymentReceipts.forEach(paymentReceipt -> properties.add(PaymentReceiptProperty.newInstance(paymentReceipt, false)));
				return properties;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				closeCurrentSession();
			}
			return Collections.emptyList();
		} else {
			return Collections.emptyList();
		}
	}
}
