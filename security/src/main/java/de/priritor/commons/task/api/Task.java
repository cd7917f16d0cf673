package de.priritor.commons.task.api;

/**
 * A task exposes only its current status. Transitions between states are left to implementations.
 */
public interface Task {

    Status getStatus();

    enum Status {
        NEW,
        RUNNING,
        /**
         * Task was executed successfully
         */
        DONE,
        CANCELLING,
        /**
         * Task was cancelled
         */
        CANCELLED,
        DEAD,
        /**
         * Task stays open while it waits for input sent to it
         */
        LISTENING
    }
}
