/*
 * Checks that OperationStatus can be found both by its display name and by its index, and that
 * every boolean classifier agrees with each status's broker API value.
 */
package com.sap.xsa.core.instancemanager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OperationStatusTest {

    @Test
    void looksUpByDisplayNameAndIndex() {
        assertEquals(OperationStatus.CREATION_FAILED, OperationStatus.fromName("Creation Failed"));
        assertEquals(OperationStatus.UPDATE_IN_PROGRESS, OperationStatus.fromIndex(7));
        for (OperationStatus status : OperationStatus.values()) {
            assertEquals(status, OperationStatus.fromName(status.getName()));
            assertEquals(status, OperationStatus.fromIndex(status.getIndex()));
        }

        // fromName matches only the display name, so the constant's own name and null are both
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromName("CREATION_FAILED"));
        assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromName(null));
        // Both out-of-range lookups must throw rather than return null, while index 7 resolves
        // above.
        assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromIndex(9));
        assertThrows(IllegalArgumentException.class, () -> OperationStatus.fromIndex(-1));
    }

    @Test
    void classifiesEachStatus() {
        for (OperationStatus status : OperationStatus.values()) {
            String broker = status.getBrokerApiValue();
            assertEquals(broker.equals("in progress"), status.isInProgress(), status.name());
            assertEquals(broker.equals("failed"), status.isFailed(), status.name());
            assertEquals(broker.equals("succeeded"), status.isSucceeded(), status.name());
            // Every status that is not in progress counts as final, so failed and succeeded
            // statuses are final too.
            assertEquals(!status.isInProgress(), status.isFinal(), status.name());
            assertEquals(status.name().startsWith("DELETION"), status.isDeletion(), status.name());
            // The constant name must end in the broker value upper-cased with spaces turned to
            // underscores: "in progress" gives IN_PROGRESS, as in UPDATE_IN_PROGRESS.
            assertTrue(status.name().endsWith(broker.replace(' ', '_').toUpperCase()), status.name());
        }
        // The list comparison also checks order, so only these three statuses, in this order,
        // pass.
        assertEquals(Arrays.asList(OperationStatus.CREATION_SUCCEEDED, OperationStatus.UPDATE_FAILED, OperationStatus.UPDATE_SUCCEEDED),
                OperationStatus.getRebindableStatuses());
    }
}
