/*
 * JPA entity over table t_unit that holds a unit's name and symbol. Without @Column annotations,
 * both fields map to columns of the same name under default naming; the rest of the mapping comes
 * from BaseServerEntity.
 */
package uz.akfadealer.desktop.app.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

/**
 * Unit of measure of a product, fed by the server.
 */
@Entity
@Table(name = "t_unit")
public class Tunit extends BaseServerEntity {

    private String name;

    private String symbol;

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
