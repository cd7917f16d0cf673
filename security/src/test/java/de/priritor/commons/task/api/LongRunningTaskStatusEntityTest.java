/*
 * Checks that a task status entity turns into a 200 JAX-RS response with caching switched off
 * through Cache-Control. The entity is a JSON string without the empty fields.
 */
package de.priritor.commons.task.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class LongRunningTaskStatusEntityTest {

    @Test
    void toResponseAnswersUncachedJsonWithoutEmptyFields() {
        // Of these arguments, 0 and null do not show in the JSON, while 40 becomes donePercentage
        // and "x" the result.
        final Response running = LongRunningTaskStatusEntity.create(Task.Status.RUNNING, "/rest/sync/1", 0, 40, null, "x")
            .toResponse();

        assertEquals(200, running.getStatus());
        assertEquals("{\"refreshUrl\":\"/rest/sync/1\",\"donePercentage\":40,\"result\":\"x\",\"status\":\"RUNNING\"}",
            running.getEntity());
        assertEquals("no-cache, no-store, must-revalidate",
            running.getMetadata().getFirst("Cache-Control").toString());
    }
}
