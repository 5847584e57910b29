/*
 * Maps a product group in t_product_group that can nest under a parent group and lists the
 * products whose group field points at it.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_product_group")
public class TproductGroup extends BaseServerEntity {

    private String name;

    /**
     * Lazy and nullable, so a group may have no parent. This mapping does not prevent cycles.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_sid")
    private TproductGroup parent;
    private String info;

    /**
     * The Where clause filters in SQL when the list loads, leaving out products whose status is 3
     * or 4. Products with a null status are also left out, because the NOT IN test evaluates to
     * unknown for null.
     */
    @OneToMany(mappedBy = "group")
    @Where(clause = "not status in (3,4)")
    private List<Tproduct> products;

    public String getName() {
        return name;
    }

    public TproductGroup getParent() {
        return parent;
    }

    public String getInfo() {
        return info;
    }

    public List<Tproduct> getProducts() {
        return products;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(TproductGroup parent) {
        this.parent = parent;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setProducts(List<Tproduct> products) {
        this.products = products;
    }
}
