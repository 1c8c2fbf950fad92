/*
 * Stores an access key as a row in the Keys table through ActiveAndroid, whose Model base supplies
 * saving and the _id column. A key points to one Vehicle and one VirtualKey through foreign-key
 * columns that cascade on delete and update. getVirtualKeys separately lists the VirtualKey rows
 * whose Key column refers back to this row. Scheduled and real start and end dates, usage flags, a
 * mileage limit and two free-text argument strings are stored alongside.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;
import java.util.List;

@Table(name = "Keys", id = "_id")
public class Key extends Model {

    @Column(name = "ExtId")
    private String extId;

    /**
     * OtaId must be unique; a conflicting insert or update uses SQLite's ROLLBACK conflict
     * resolution, which undoes the enclosing transaction.
     */
    @Column(name = "OtaId", onUniqueConflict = Column.ConflictAction.ROLLBACK, unique = true)
    private Long otaId;

    @Column(name = "StartDateScheduled")
    private Date startDateScheduled;

    @Column(name = "EndDateScheduled")
    private Date endDateScheduled;

    @Column(name = "StartDateReal")
    private Date startDateReal;

    @Column(name = "EndDateReal")
    private Date endDateReal;

    /**
     * Deleting or updating the referenced Vehicle row cascades to this row.
     */
    @Column(name = "Vehicle", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Vehicle vehicle;

    /**
     * New instances start disabled and unused until set.
     */
    @Column(name = "Enabled")
    private boolean enabled = false;

    @Column(name = "Used")
    private boolean used = false;

    @Column(name = "MileageLimit")
    private int mileageLimit;

    /**
     * The VirtualKey reference is stored in a column named Token, with the same cascading as the
     * Vehicle column.
     */
    @Column(name = "Token", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private VirtualKey virtualKey;

    @Column(name = "keySensitiveArgs")
    private String keySensitiveArgs;

    @Column(name = "keyArgs")
    private String keyArgs;

    /**
     * Queries VirtualKey rows by their Key column, so the result can differ from the single
     * reference held in virtualKey.
     */
    public List<VirtualKey> getVirtualKeys() {
        return getMany(VirtualKey.class, "Key");
    }

    /**
     * Unboxes the argument, so null throws NullPointerException; an int argument selects the other
     * overload instead.
     */
    public void setMileageLimit(Integer mileageLimit) {
        this.mileageLimit = mileageLimit;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public Long getOtaId() {
        return otaId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public Date getStartDateScheduled() {
        return startDateScheduled;
    }

    public void setStartDateScheduled(Date startDateScheduled) {
        this.startDateScheduled = startDateScheduled;
    }

    public Date getEndDateScheduled() {
        return endDateScheduled;
    }

    public void setEndDateScheduled(Date endDateScheduled) {
        this.endDateScheduled = endDateScheduled;
    }

    public Date getStartDateReal() {
        return startDateReal;
    }

    public void setStartDateReal(Date startDateReal) {
        this.startDateReal = startDateReal;
    }

    public Date getEndDateReal() {
        return endDateReal;
    }

    public void setEndDateReal(Date endDateReal) {
        this.endDateReal = endDateReal;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public int getMileageLimit() {
        return mileageLimit;
    }

    public void setMileageLimit(int mileageLimit) {
        this.mileageLimit = mileageLimit;
    }

    public VirtualKey getVirtualKey() {
        return virtualKey;
    }

    public void setVirtualKey(VirtualKey virtualKey) {
        this.virtualKey = virtualKey;
    }

    public String getKeySensitiveArgs() {
        return keySensitiveArgs;
    }

    public void setKeySensitiveArgs(String keySensitiveArgs) {
        this.keySensitiveArgs = keySensitiveArgs;
    }

    public String getKeyArgs() {
        return keyArgs;
    }

    public void setKeyArgs(String keyArgs) {
        this.keyArgs = keyArgs;
    }
}
