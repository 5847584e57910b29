/*
 * Maps a region tree in t_region. Each row names its parent and a level type, and the regions list
 * holds its children.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_region")
public class Tregion extends BaseServerEntity {

    private String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_sid")
    private Tregion parent;

    /**
     * Stored by ordinal, so ZONE is 0, REGION is 1 and DISTRICT is 2. Inserting or reordering
     * constants would change the meaning of existing rows.
     */
    @Enumerated(EnumType.ORDINAL)
    private Type type;

    /**
     * Cascade ALL carries persist and remove down to the children, so removing a region also
     * removes its loaded subtree. The child's parent field owns the link, so it must be set for
     * the child to be saved under this region.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "parent")
    private List<Tregion> regions;

    public String getName() {
        return name;
    }

    public Tregion getParent() {
        return parent;
    }

    public Type getType() {
        return type;
    }

    public List<Tregion> getRegions() {
        return regions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(Tregion parent) {
        this.parent = parent;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setRegions(List<Tregion> regions) {
        this.regions = regions;
    }

    public enum Type {
        ZONE, REGION, DISTRICT
    }

}
