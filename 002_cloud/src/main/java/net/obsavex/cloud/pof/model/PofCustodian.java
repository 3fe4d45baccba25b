/*
 * A Hibernate entity for table pof_custodian that maps a custodian id to its name. The mapping
 * sits on the getters, so Hibernate uses property access through them, while the public fields can
 * still be changed directly by other code.
 */
package net.obsavex.cloud.pof.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "pof_custodian", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class PofCustodian {
    public String custodianId;
    public String custodianName;
    /**
     * custodian_id is the primary key and has no generator, so callers must set it before saving.
     */
    @Id
    @Column(name="custodian_id")
    public String getCustodianId() {
        return custodianId;
    }

    public void setCustodianId(String custodianId) {
        this.custodianId = custodianId;
    }
    @Column(name="custodian_name")
    public String getCustodianName() {
        return custodianName;
    }

    public void setCustodianName(String custodianName) {
        this.custodianName = custodianName;
    }
}
