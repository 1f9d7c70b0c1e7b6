package tasks;

import entities.Entity;
import listeners.SaveListener;

/**
 * Saves one catalog entity through the listener's add or edit hook, chosen by the action, and hands
 * the outcome to the matching result method on the UI thread. A failure is reported as false.
 */
public class SaveRequest implements BackgroundTask {
    private final SaveListener listener;
    private final SaveAction action;
    private final Entity entity;

    public SaveRequest(SaveListener listener, SaveAction action, Entity entity) {
        this.listener = listener;
        this.action = action;
        this.entity = entity;
    }

    @Override
    public Runnable run() {
        boolean saved;
        try {
            saved = action == SaveAction.ADD ? listener.addEntity(entity) : listener.editEntity(entity);
        } catch (RuntimeException e) {
            e.printStackTrace();
            saved = false;
        }
        final boolean result = saved;
        if (action == SaveAction.ADD) {
            return () -> listener.onAddResult(result);
        }
        return () -> listener.onEditResult(result);
    }
}
