package uz.akfadealer.desktop.common.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * Local record that also carries the id the server gave it.
 */
@Getter
@Setter
@MappedSuperclass
public class BaseServerSideEntity extends BaseEntity {

    /**
     * Kept apart from the local id; the two need not match.
     */
    @Column(name = "server_id")
    private Integer serverId;
}
