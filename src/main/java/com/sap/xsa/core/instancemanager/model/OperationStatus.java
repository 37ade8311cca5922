/*
 * Enumerates the lifecycle states of a create, update or delete operation, each with a fixed
 * integer index and a lowercase text name. The predicates classify a state by searching its name
 * for "in progress", "failed", "succeeded" or "deletion", so the wording of each name decides how
 * that state is classified. getBrokerApiValue collapses the nine states into three outcome
 * strings. fromName and fromIndex look a state back up from its stored text or number.
 */
package com.sap.xsa.core.instancemanager.model;

import com.sap.xsa.core.instancemanager.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public enum OperationStatus {
    CREATION_IN_PROGRESS(0,"creation in progress"),
    CREATION_SUCCEEDED(1,"creation succeeded"),
    CREATION_FAILED(2,"creation failed"),
    DELETION_IN_PROGRESS(3,"deletion in progress"),
    DELETION_FAILED(4,"deletion failed"),
    DELETION_SUCCEEDED(5,"deletion succeeded"),
    UPDATE_FAILED(6,"update failed"),
    UPDATE_IN_PROGRESS(7, "update in progress"),
    UPDATE_SUCCEEDED(8, "update succeeded");

    private final int index;
    private final String name;

    OperationStatus(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * Drops the kind of operation: for example, both CREATION_FAILED and DELETION_FAILED map to
     * "failed". The switch covers all nine constants, so the throw after it can only be reached by
     * a constant that has no case.
     */
    public String getBrokerApiValue() {
        switch (this) {
            case CREATION_IN_PROGRESS:
            case UPDATE_IN_PROGRESS:
            case DELETION_IN_PROGRESS:
                return "in progress";
            case CREATION_SUCCEEDED:
            case UPDATE_SUCCEEDED:
            case DELETION_SUCCEEDED:
                return "succeeded";
            case CREATION_FAILED:
            case UPDATE_FAILED:
            case DELETION_FAILED:
                return "failed";
        }

        throw new EnumConstantNotPresentException(OperationStatus.class, getName());
    }

    public boolean isInProgress(){
        if(name.contains("in progress")){
            return true;
        } else return false;
    }

    public boolean isFailed(){
        if(name.contains("failed")){
            return true;
        } else return false;
    }

    public boolean isSucceeded(){
        if(name.contains("succeeded")){
            return true;
        } else return false;
    }

    /**
     * Exact complement of isInProgress: every state whose name lacks "in progress" counts as
     * final, whether it succeeded or failed.
     */
    public boolean isFinal(){
        if(name.contains("in progress")){
            return false;
        } else return true;
    }

    public boolean isDeletion(){
        if(name.contains("deletion")){
            return true;
        } else return false;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose stored name passes
     * StringUtil.stringEqualsIgnoreCase against the argument. If nothing matches, it throws
     * IllegalArgumentException with no message.
     */
    public static OperationStatus fromName(String name) {
        for (OperationStatus op : values()) {
            if (StringUtil.stringEqualsIgnoreCase(op.name, name)) {
                return op;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Example: 7 yields UPDATE_IN_PROGRESS; any index outside 0 to 8 throws.
     */
    public static OperationStatus fromIndex(int index){
        for (OperationStatus op : values()){
            if (op.getIndex() == index){
                return op;
            }
        }
        throw new IllegalArgumentException("OperationStatus has no index" + index);
    }

    /**
     * The returned list is fixed-size, so calling add or remove on it throws.
     */
    public static List<OperationStatus> getRebindableStatuses() {
        return Arrays.asList(CREATION_SUCCEEDED, UPDATE_FAILED, UPDATE_SUCCEEDED);
    }
}
