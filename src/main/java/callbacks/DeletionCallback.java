package callbacks;

import entities.Entity;

/**
 * A list adapter that deletes through DeleteRequest. handlePath runs off the UI thread with the
 * "kind/id" path of the entity and returns whether it was deleted; onDeleteResult then runs on the
 * UI thread with that flag and the same entity instance.
 */
public interface DeletionCallback {

    boolean handlePath(String data);

    void onDeleteResult(boolean success, Entity deletedEntity);
}
