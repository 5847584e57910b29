/*
 * Gives service subclasses one DAO per entity type, all bound to a single Hibernate session held
 * by this service instance. Each DAO is an anonymous BaseSimpleDaoImpl whose getCurrentSession
 * reads this instance's currentSession field, so every DAO uses the session opened most recently
 * here. A caller must open a session, plain or with a transaction, before using any DAO.
 * Afterwards it calls the matching close method. The transactional close commits before closing.
 * Sessions come from HibernateUtil's shared SessionFactory.
 */
package uz.akfadealer.desktop.common.service;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.app.entity.InvoiceItem;
import uz.akfadealer.desktop.app.entity.LogHistory;
import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.app.entity.Tcurrency;
import uz.akfadealer.desktop.app.entity.TcurrencyRate;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.TdealerSegmentPercent;
import uz.akfadealer.desktop.app.entity.TdealerSetting;
import uz.akfadealer.desktop.app.entity.TpriceDiscount;
import uz.akfadealer.desktop.app.entity.Tproduct;
import uz.akfadealer.desktop.app.entity.TproductDiscount;
import uz.akfadealer.desktop.app.entity.TproductGroup;
import uz.akfadealer.desktop.app.entity.TproductRate;
import uz.akfadealer.desktop.app.entity.Tregion;
import uz.akfadealer.desktop.app.entity.Tsegment;
import uz.akfadealer.desktop.app.entity.Tseries;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.entity.Tunit;
import uz.akfadealer.desktop.common.dao.BaseDaoI;
import uz.akfadealer.desktop.common.dao.impl.BaseSimpleDaoImpl;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;

@SuppressWarnings("unchecked")
public class BaseService {

    /**
     * The override sends the DAO to the outer instance's session rather than one of its own.
     * Before any open call the field is still null, so a DAO used at that point gets a null
     * session.
     */
    protected BaseDaoI<Tdealer> dealerDao = new BaseSimpleDaoImpl<Tdealer>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }

    };

    protected BaseDaoI<Tterminal> terminalDao = new BaseSimpleDaoImpl<Tterminal>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<Tsegment> segmentDao = new BaseSimpleDaoImpl<Tsegment>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<TdealerSegmentPercent> dealerSegmentPercentDao = new BaseSimpleDaoImpl<TdealerSegmentPercent>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<TdealerSetting> dealerSettingDao = new BaseSimpleDaoImpl<TdealerSetting>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<Tcurrency> currencyDao = new BaseSimpleDaoImpl<Tcurrency>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<TcurrencyRate> currencyRateDao = new BaseSimpleDaoImpl<TcurrencyRate>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<Tunit> unitDao = new BaseSimpleDaoImpl<Tunit>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<TproductGroup> productGroupDao = new BaseSimpleDaoImpl<TproductGroup>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<Tproduct> productDao = new BaseSimpleDaoImpl<Tproduct>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<Tregion> regionDao = new BaseSimpleDaoImpl<Tregion>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<Tseries> seriesDao = new BaseSimpleDaoImpl<Tseries>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<TproductRate> productRateDao = new BaseSimpleDaoImpl<TproductRate>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<TproductDiscount> productDiscountDao = new BaseSimpleDaoImpl<TproductDiscount>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<TpriceDiscount> priceDiscountDao = new BaseSimpleDaoImpl<TpriceDiscount>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<DealerClient> dealerClientDao = new BaseSimpleDaoImpl<DealerClient>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<DealerUser> dealerUserDao = new BaseSimpleDaoImpl<DealerUser>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<PaymentReceipt> paymentReceiptDao = new BaseSimpleDaoImpl<PaymentReceipt>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<DealerRole> dealerRoleDao = new BaseSimpleDaoImpl<DealerRole>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<Invoice> invoiceDao = new BaseSimpleDaoImpl<Invoice>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<InvoiceItem> invoiceItemDao = new BaseSimpleDaoImpl<InvoiceItem>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    protected BaseDaoI<LogHistory> logHistoryDao = new BaseSimpleDaoImpl<LogHistory>() {
        @Override
        public Session getCurrentSession() {
            return BaseService.this.getCurrentSession();
        }
    };

    /**
     * Each open method overwrites this reference without closing the session it held before. Both
     * close methods act only on the session opened last.
     */
    private Session currentSession;

    /**
     * Set only by openCurrentSessionwithTransaction; plain openCurrentSession leaves any earlier
     * transaction here. A service rolls it back when a write fails halfway.
     */
    protected Transaction currentTransaction;

    /**
     * The factory is fetched from HibernateUtil on every open rather than cached in this instance.
     */
    private SessionFactory getSessionFactory() {
        return HibernateUtil.getSessionFactory();
    }

    protected Session openCurrentSession() {
        // openSession returns a new session on each call, not one bound to a thread or context.
        // Pairing each open with a close is the caller's job.
        currentSession = getSessionFactory().openSession();
        return currentSession;
    }

    protected Session openCurrentSessionwithTransaction() {
        currentSession = getSessionFactory().openSession();
        // The transaction starts at once and is kept so closeCurrentSessionwithTransaction can
        // commit it. Subclasses can also read it to roll back.
        currentTransaction = currentSession.beginTransaction();
        return currentSession;
    }

    protected void closeCurrentSession() {
        // Only closes the session and does nothing with currentTransaction. It is the counterpart
        // of openCurrentSession. With no prior open, currentSession is null and this throws.
        currentSession.close();
    }

    /**
     * Commit must come before close; closing first would end the session with the transaction
     * still open. A transaction already rolled back is not committed. Without a prior open with
     * transaction, currentTransaction is null and this throws.
     */
    protected void closeCurrentSessionwithTransaction() {
        if (currentTransaction.isActive()) currentTransaction.commit();
        currentSession.close();
    }

    /**
     * Private, but the anonymous DAO classes can reach it through BaseService.this because they
     * are nested in this class.
     */
    private Session getCurrentSession() {
        return currentSession;
    }
}
