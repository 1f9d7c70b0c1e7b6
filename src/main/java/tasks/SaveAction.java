package tasks;

/**
 * What a SaveRequest does with its entity: ADD stores a new one, EDIT changes an existing one.
 */
public enum SaveAction {
    ADD,
    EDIT
}
