/*
 * Lists product groups for a paged grid, a name search and invoice screens, mapping TproductGroup
 * entities to ProductGroupProperty objects. Each query method opens a session and closes it in a
 * finally block. Grid filtering can cover a whole branch of the group tree: a recursive native SQL
 * query collects the sids of the chosen group and all its descendants. Invoice group lists use
 * native SQL for client expense invoices and HQL for every other type.
 */
package uz.akfadealer.desktop.app.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.TproductGroup;
import uz.akfadealer.desktop.app.property.ProductGroupProperty;
import uz.akfadealer.desktop.app.property.PropertyUtils;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.service.BaseService;
import uz.akfadealer.desktop.common.util.DataGrid;
import uz.akfadealer.desktop.common.util.LogUtil;
import uz.akfadealer.desktop.common.util.StringConfig;

public class ProductGroupService extends BaseService {
	private LogUtil log = LogUtil.getLog(getClass());

	/**
	 * total and list share addWhere(Map), so the count and the rows use the same filter.
	 */
	public DataGrid<ProductGroupProperty> datagrid(Map<String, Object> param, int page, int rows) {
		DataGrid<ProductGroupProperty> result = new DataGrid<>();
		result.setTotal(total(param).intValue());
		result.setRows(list(param, page, rows));
		return result;
	}

	private List<ProductGroupProperty> list(Map<String, Object> param, int page, int rows) {
		openCurrentSession();
		String hql = "from TproductGroup p where 1=1 ";
		List<Object> values = new ArrayList<>();
		hql = addWhere(param, hql, values);
		hql += " order by sid";

		List<ProductGroupProperty> properties = new ArrayList<>();
		try {
			List<TproductGroup> entities = productGroupDao.find(hql, values, page, rows);
			if (PropertyUtils.hasList(entities)) {
				entities.forEach(productGroup -> properties.add(ProductGroupProperty.newInstance(productGroup, true, false)));
			}
		} catch (Exception ex) {
			log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
		} finally {
			closeCurrentSession();
		}
		return properties;
	}

	private Long total(Map<String, Object> param) {
		openCurrentSession();
		try {
			String hql = "select count(*) from TproductGroup p where 1=1 ";
			List<Object> values = new ArrayList<>();
			hql = addWhere(param, hql, values);
			Long count = productGroupDao.count(hql, values);

			return count;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeCurrentSession();
		}
		return 0L;
	}

	private String addWhere(Map<String, Object> param, String hql, List<Object> values) {
		if (!MapUtils.getString(param, "name", "").isEmpty()) {
			hql += " and lower(p.name) like ? ";
			// Matches groups whose lowercased name contains the trimmed, lowercased search text.
			values.add("%%" + MapUtils.getString(param, "name").trim().toLowerCase() + "%%");
		}
		// The subtree sids are placed into the HQL text as an IN list rather than bound as values.
		// This keeps only groups whose parent lies within the subtree of groupSid.
		if (MapUtils.getLong(param, "groupSid") != null) {
			hql += " and p.parent.sid in (" + StringUtil.joinNumber(getChilds(MapUtils.getLong(param, "groupSid"))) + ")";
		}
		return hql;
	}

	/**
	 * name must be non-null; otherwise trim throws, and the error is logged and an empty list is
	 * returned.
	 */
	public List<ProductGroupProperty> list(String name) {
		openCurrentSession();

		List<ProductGroupProperty> properties = new ArrayList<>();
		try {
			List<TproductGroup> entities = productGroupDao.find("from TproductGroup where lower(name) like ? ", new Object[]{"%" + name.trim().toLowerCase() + "%"});
			if (PropertyUtils.hasList(entities)) {
				entities.forEach(productGroup -> properties.add(ProductGroupProperty.newInstance(productGroup, false, false)));
			}
		} catch (Exception ex) {
			log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
		} finally {
			closeCurrentSession();
		}
		return properties;
	}

	public List<ProductGroupProperty> invoiceGroups(Invoice.Type type) {
		openCurrentSession();

		List<ProductGroupProperty> productGroupProperties = new ArrayList<>();
		try {
			List<TproductGroup> entities;
			// For RASXOD_KLIENT, a group is listed only when the net quantity of its products
			// across non-deleted invoices and items is non-zero. Net quantity sums ACTION_TYPE *
			// QTY; for example, 10 with action 1 and 4 with action -1 gives 6 and the group is
			// kept, while 5 and -5 give 0 and it is dropped.
			if (type == Invoice.Type.RASXOD_KLIENT) {
				String sql =
						"SELECT g.* " +
								" FROM T_PRODUCT_GROUP g" +
								" LEFT JOIN (" +
								"    SELECT p.GROUP_SID , SUM(COALESCE(ii.ACTION_TYPE * ii.QTY, 0)) as QTY" +
								"    FROM INVOICE_ITEM ii" +
								"    LEFT JOIN INVOICE i ON i.ID = ii.INVOICE_ID " +
								"    LEFT JOIN T_PRODUCT p ON p.SID = ii.PRODUCT_SID " +
								"    WHERE i.STATUS !=? AND ii.STATUS !=?" +
								"    GROUP BY p.GROUP_SID" +
								"  ) GQ ON GQ.GROUP_SID = g.SID " +
								" WHERE NOT GQ.QTY IS NULL AND GQ.QTY!=0 AND g.status!=? AND g.status!=? ORDER BY g.info, g.name ";
				// Native SQL compares the raw status columns, so the statuses are bound as
				// ordinal() numbers. The order is the item subquery's invoice and item statuses,
				// then the group's DELETED and PASSIVE checks.
				entities = productGroupDao.findSQL(sql, new Object[]{EntityStatus.DELETED.ordinal(), EntityStatus.DELETED.ordinal(), EntityStatus.DELETED.ordinal(), EntityStatus.PASSIVE.ordinal()}, TproductGroup.class);
			} else {
				// Other invoice types get every active group that has at least one product, sorted
				// by info and then name.
				entities = productGroupDao.find("from TproductGroup where status!=? and status!=? and products.size>0 order by info, name ", new Object[]{EntityStatus.DELETED, EntityStatus.PASSIVE});
			}
			if (PropertyUtils.hasList(entities)) {
				entities.forEach(productGroup -> productGroupProperties.add(ProductGroupProperty.newInstance(productGroup, false, false)));
			}
		} catch (Exception ex) {
			log.print(StringConfig.getValue("err.db.list") + "\n" + ex);
		} finally {
			closeCurrentSession();
		}
		return productGroupProperties;
	}

	/**
	 * The recursive query starts at the row with the given sid and repeatedly adds rows whose
	 * parent_sid is a sid already collected. The result is the group itself plus all its
	 * descendants. Only sid is returned, and level tracks depth but is not selected.
	 */
	private List<Long> getChilds(Long sid) {
		StringBuffer sql = new StringBuffer();
		sql.append(
				"WITH RECURSIVE r(sid, parent_sid, name, level) AS (\n" +
						"   SELECT sid, parent_sid, name, 1 AS level\n" +
						"   FROM t_product_group\n" +
						"   WHERE sid = ?\n" +
						"\n" +
						"   UNION ALL\n" +
						"\n" +
						"   SELECT t_product_group.sid, t_product_group.parent_sid, t_product_group.name, r.level + 1 AS level\n" +
						"   FROM t_product_group\n" +
						"      JOIN r ON t_product_group.parent_sid = r.sid\n" +
						")\n" +
						"\n" +
						"SELECT sid FROM r");
		List<Long> result = productGroupDao.findSQL(sql.toString(), new Object[]{sid});
		return result;
	}
}
