package tasks;

import callbacks.DeletionCallback;
import entities.Entity;
import storage.CatalogDatabase;

/**
 * Deletes one catalog entity through the callback's handlePath, with the path "kind/id" where kind
 * is the entity's table, and hands the outcome and the same entity instance to onDeleteResult on
 * the UI thread. A failure is reported as false.
 */
public class DeleteRequest implements BackgroundTask {
    private final DeletionCallback callback;
    private final Entity entity;

    public DeleteRequest(DeletionCallback callback, Entity entity) {
        this.callback = callback;
        this.entity = entity;
    }

    @Override
    public Runnable run() {
        boolean deleted;
        try {
            deleted = callback.handlePath(CatalogDatabase.tableOf(entity) + "/" + entity.getId());
        } catch (RuntimeException e) {
            e.printStackTrace();
            deleted = false;
        }
        final boolean result = deleted;
        return () -> callback.onDeleteResult(result, entity);
    }
}
