/*
 * Carries the values of one item line for a thermal invoice ticket. The name-only methods each
 * assign one field and return the same instance, so calls can be chained. build() then takes a
 * snapshot into a new object through the all-arguments constructor. Because every field holds an
 * immutable type, later chained calls on this instance leave earlier built objects unchanged.
 */
package uz.akfadealer.desktop.common.print;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceItemThermalTicket {
    private Integer index;

    private String name;

    private BigDecimal quantity;

    private BigDecimal price;

    private BigDecimal weight;

    private BigDecimal total;

    private String currency;

    private Boolean group;

    private Boolean nextGroup;

    /**
     * Chainable alternative to the plain setter; the same pattern repeats for every field below.
     */
    public InvoiceItemThermalTicket index(Integer index) {
        this.index = index;
        return this;
    }

    public InvoiceItemThermalTicket name(String name) {
        this.name = name;
        return this;
    }

    public InvoiceItemThermalTicket quantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public InvoiceItemThermalTicket price(BigDecimal price) {
        this.price = price;
        return this;
    }

    public InvoiceItemThermalTicket weight(BigDecimal weight) {
        this.weight = weight;
        return this;
    }

    public InvoiceItemThermalTicket total(BigDecimal total) {
        this.total = total;
        return this;
    }

    public InvoiceItemThermalTicket currency(String currency) {
        this.currency = currency;
        return this;
    }

    public InvoiceItemThermalTicket group(Boolean group) {
        this.group = group;
        return this;
    }

    public InvoiceItemThermalTicket nextGroup(Boolean nextGroup) {
        this.nextGroup = nextGroup;
        return this;
    }

    // Returns a new instance holding a copy of the current values
    public InvoiceItemThermalTicket build() {
        // Arguments must follow field declaration order, because the generated all-arguments
        // constructor takes its parameters in that order. Reordering the fields would silently
        // swap same-typed values such as quantity and price.
        return new InvoiceItemThermalTicket(index, name, quantity, price, weight, total, currency, group, nextGroup);
    }
}
