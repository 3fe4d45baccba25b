/*
 * Collects the outcome of one comparison: the list of ChangeFact entries, a status code with an
 * optional error message, fact totals for each version, and add, remove and change tallies for
 * items and tuples. The tallies are either set directly or raised by one per inc call as
 * differences are found. isIdentical reads only those six tallies. A spreadsheet workbook can be
 * attached for output.
 */
package net.obsavex.cloud.xbrl.compare.deprecated;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

public class CompareResult {
    /**
     * returnCode starts at SUCC, so a result reports success unless a caller sets NOT_FOUND or
     * FAIL.
     */
    public static final int SUCC = 200;
    public static final int NOT_FOUND = 404;
    public static final int FAIL = 500;

    private List<ChangeFact> changeFacts;
    private boolean compared;
    private String errorMessage;

    /**
     * Package-private totals for each version. They are separate from the tallies and are not read
     * by isIdentical.
     */
    int v1ItemCount;
    int v2ItemCount;
    int v1TupleCount;
    int v2TupleCount;
    private int returnCode = SUCC;
    private int addItemCount;
    private int removeItemCount;
    private int changeItemCount;
    private int addTupleCount;
    private int removeTupleCount;
    private int changeTupleCount;

    private SpreadWorkbook spreadWorkbook;

    public List<ChangeFact> getChangeFacts() {
        // Created on first access so callers can append without a null check. setChangeFacts(null)
        // resets it, and the next get creates a fresh empty list.
        if (changeFacts == null) changeFacts = new ArrayList<ChangeFact>();
        return changeFacts;
    }

    public void setChangeFacts(List<ChangeFact> changeFacts) {
        this.changeFacts = changeFacts;
    }

    public boolean isCompared() {
        return compared;
    }

    public void setCompared(boolean compared) {
        this.compared = compared;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getV1ItemCount() {
        return v1ItemCount;
    }

    public void setV1ItemCount(int v1ItemCount) {
        this.v1ItemCount = v1ItemCount;
    }

    public int getV2ItemCount() {
        return v2ItemCount;
    }

    public void setV2ItemCount(int v2ItemCount) {
        this.v2ItemCount = v2ItemCount;
    }

    public int getV1TupleCount() {
        return v1TupleCount;
    }

    public void setV1TupleCount(int v1TupleCount) {
        this.v1TupleCount = v1TupleCount;
    }

    public int getV2TupleCount() {
        return v2TupleCount;
    }

    public void setV2TupleCount(int v2TupleCount) {
        this.v2TupleCount = v2TupleCount;
    }

    public int getAddItemCount() {
        return addItemCount;
    }

    public void setAddItemCount(int addItemCount) {
        this.addItemCount = addItemCount;
    }

    /**
     * Each inc call adds exactly one; there is no matching decrement.
     */
    public void incAddItemCount() {
        this.addItemCount += 1;
    }

    public void incAddTupleCount() {
        this.addTupleCount += 1;
    }

    public int getRemoveItemCount() {
        return removeItemCount;
    }

    public void incRemoveItemCount() {
        this.removeItemCount += 1;
    }

    public void incRemoveTupleCount() {
        this.removeTupleCount += 1;
    }

    public void setRemoveItemCount(int removeItemCount) {
        this.removeItemCount = removeItemCount;
    }

    public int getChangeItemCount() {
        return changeItemCount;
    }

    public void incChangeItemCount() {
        this.changeItemCount += 1;
    }

    public void incChangeTupleCount() {
        this.changeTupleCount += 1;
    }

    public void setChangeItemCount(int changeItemCount) {
        this.changeItemCount = changeItemCount;
    }

    public int getAddTupleCount() {
        return addTupleCount;
    }

    public void setAddTupleCount(int addTupleCount) {
        this.addTupleCount = addTupleCount;
    }

    public int getRemoveTupleCount() {
        return removeTupleCount;
    }

    public void setRemoveTupleCount(int removeTupleCount) {
        this.removeTupleCount = removeTupleCount;
    }

    public int getChangeTupleCount() {
        return changeTupleCount;
    }

    public void setChangeTupleCount(int changeTupleCount) {
        this.changeTupleCount = changeTupleCount;
    }

    /**
     * True only when all six tallies are zero. Item counts 0, 0, 0 with changeTupleCount 1 gives
     * false. It does not read compared, returnCode or the change list.
     */
    public boolean isIdentical() {
        if (addItemCount == 0 &&
                removeItemCount == 0 &&
                changeItemCount == 0 &&
                addTupleCount == 0 &&
                removeTupleCount == 0 &&
                changeTupleCount == 0) {
            return true;
        } else {
            return false;
        }
    }

    public SpreadWorkbook getSpreadWorkbook() {
        return spreadWorkbook;
    }

    public void setSpreadWorkbook(SpreadWorkbook spreadWorkbook) {
        this.spreadWorkbook = spreadWorkbook;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
}
