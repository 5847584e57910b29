/*
 * Holds one immutable row for the invoice-item report. Lombok's @Getter generates a getter per
 * field, such as getTotalWithDiscount() and isGroup() for the boolean.
 */
package uz.akfadealer.desktop.common.print;

import java.math.BigDecimal;

import lombok.Getter;

/**
 * One line of the invoice-item-receipt report; group rows carry only the group name.
 */
@Getter
public class InvoiceItemTicket {
    private final String number;
    private final String name;
    private final BigDecimal quantity;
    private final BigDecimal alternativeQuantity;
    private final BigDecimal rate;
    private final BigDecimal rateWithDiscount;
    private final BigDecimal total;
    private final BigDecimal totalWithDiscount;
    private final BigDecimal discount;
    private final boolean group;

    /**
     * Each argument is stored as given, with no null checks or calculation, so callers pass totals
     * and the discount already worked out.
     */
    public InvoiceItemTicket(String number, String name, BigDecimal quantity, BigDecimal alternativeQuantity,
                             BigDecimal rate, BigDecimal rateWithDiscount, BigDecimal total,
                             BigDecimal totalWithDiscount, BigDecimal discount, boolean group) {
        this.number = number;
        this.name = name;
        this.quantity = quantity;
        this.alternativeQuantity = alternativeQuantity;
        this.rate = rate;
        this.rateWithDiscount = rateWithDiscount;
        this.total = total;
        this.totalWithDiscount = totalWithDiscount;
        this.discount = discount;
        this.group = group;
    }
}
