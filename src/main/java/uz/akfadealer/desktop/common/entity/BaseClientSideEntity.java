package uz.akfadealer.desktop.common.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import lombok.Getter;
import lombok.Setter;

/**
 * Client-side copy of a server record, holding the server id and sync flags; notSynced starts true
 * and hasSynced starts false, so a new row counts as unsynced.
 */
@Getter
@Setter
@MappedSuperclass
public class BaseClientSideEntity extends BaseEntity {

    // Stores id of server entity
    @Column(
            name = "server_id"
    )
    private Integer serverId;

    // For detecting the synchronization status
    private boolean synced;

    // To detect entities those are not synced
    @Column(
            name = "not_synced"
    )
    private Boolean notSynced = Boolean.TRUE;

    // To detect entities those are already synced
    @Column(
            name = "has_synced"
    )
    private Boolean hasSynced = Boolean.FALSE;
}
