package listeners;

import entities.Entity;

/**
 * A catalog screen that saves through SaveRequest. The add and edit hooks run off the UI
 * thread and return whether the entity was saved; the matching result method then runs on the UI
 * thread with that flag.
 */
public interface SaveListener {

    boolean addEntity(Entity entity);

    boolean editEntity(Entity entity);

    void onAddResult(boolean result);

    void onEditResult(boolean result);
}
