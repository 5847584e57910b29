/*
 * Maps a series tree in t_series, where each row names its parent and the series list holds its
 * children.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_series")
public class Tseries extends BaseServerEntity {

    private String name;


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_sid")
    private Tseries parent;

    /**
     * Cascade ALL means that persisting or removing a series does the same to its children. The
     * child's parent field holds the link, so adding a child to this list without setting its
     * parent writes no link.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "parent")
    private List<Tseries> series;

    public String getName() {
        return name;
    }

    public Tseries getParent() {
        return parent;
    }

    public List<Tseries> getSeries() {
        return series;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(Tseries parent) {
        this.parent = parent;
    }

    public void setSeries(List<Tseries> series) {
        this.series = series;
    }
}
