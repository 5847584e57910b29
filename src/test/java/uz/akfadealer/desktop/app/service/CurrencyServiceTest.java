/*
 * Checks that CurrencyService returns, for a currency pair, the rate whose date is in force at the
 * asked time. The test resets the database and seeds two currencies with two dated rates for the
 * pair 902 to 901. It then builds the Hibernate session factory on the local host and queries at
 * times before and after the second rate's date.
 */
package uz.akfadealer.desktop.app.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import uz.akfadealer.desktop.TestDb;
import uz.akfadealer.desktop.common.persistence.HibernateUtil;

class CurrencyServiceTest {

    @Test
    void lastCurrencyRatePicksTheRateInForceAtTheDate() throws Exception {
        TestDb.migrateClean();
        TestDb.execute("insert into t_currency(sid, created, status, code, current, front) values "
                + "(901, now(), 1, 'AAA', false, false), (902, now(), 1, 'BBB', false, false)");
        TestDb.execute("insert into t_currency_rate(sid, created, status, from_currency_sid, to_currency_sid, rate, date) values "
                + "(901, now(), 1, 902, 901, 12000, '2024-01-01'), (902, now(), 1, 902, 901, 12500, '2024-03-01')");
        HibernateUtil.buildSessionFactory("127.0.0.1");
        CurrencyService service = new CurrencyService();

        Timestamp february = Timestamp.valueOf("2024-02-01 00:00:00");
        // February lies between the 2024-01-01 rate of 12000 and the 2024-03-01 rate of 12500, so
        // 12000 is expected; compareTo is used so that BigDecimal scale does not matter.
        assertEquals(0, new BigDecimal("12000").compareTo(service.getLastCurrencyRate(february, 902L, 901L).getRate()));
        // the pair is found in either direction
        assertEquals(902L, service.getLastCurrencyRate(february, 901L, 902L).getFromCurrency().getSid());
        // The one-currency form still finds the 902 to 901 row, and on 2024-03-02 the March rate
        // of 12500 applies.
        assertEquals(0, new BigDecimal("12500").compareTo(service.getLastCurrencyRate(Timestamp.valueOf("2024-03-02 00:00:00"), 901L).getRate()));
    }
}
