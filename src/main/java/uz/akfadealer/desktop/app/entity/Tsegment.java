package uz.akfadealer.desktop.app.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

/**
 * Product segment, fed by the server; dealer discounts are set per segment.
 */
@Entity
@Table(name = "t_segment")
public class Tsegment extends BaseServerEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
