/*
 * Keeps, for each media session controller, the set of parent ids registered for it, with
 * controllers keyed by object identity rather than by equals. addParent creates a controller's set
 * the first time it is used, and removeParent deletes the set once it is empty. allParentIds
 * merges every set into one set with no duplicates.
 */
package androidauto.pigeon;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import androidx.media3.session.MediaSession;

public final class ControllerParentMap {
  public final IdentityHashMap<MediaSession.ControllerInfo, Set<String>> parentsByController = new IdentityHashMap<>();

  public final void removeController(MediaSession.ControllerInfo controller) {
    parentsByController.remove(controller);
  }

  public final Set<String> newSet() {
    return new LinkedHashSet<>();
  }

  /**
   * An id held by several controllers appears once. Order follows the identity map's iteration,
   * which is unspecified, and then insertion order within each set.
   */
  public final Set<String> allParentIds() {
    Set<String> result = new LinkedHashSet<>();
    for (Set<String> ids : parentsByController.values()) {
      result.addAll(ids);
    }
    return result;
  }

  public final void addParent(MediaSession.ControllerInfo controller, String parentId) {
    Set<String> parentIds = parentsByController.get(controller);
    if (parentIds == null) {
      parentIds = newSet();
      parentsByController.put(controller, parentIds);
    }
    parentIds.add(parentId);
  }

  public final void removeParent(MediaSession.ControllerInfo controller, String parentId) {
    Set<String> parentIds = parentsByController.get(controller);
    if (parentIds == null) {
      return;
    }
    parentIds.remove(parentId);

    // Dropping the emptied set leaves the controller out of the map, the same as calling
    // removeController.
    if (parentIds.isEmpty()) {
      parentsByController.remove(controller);
    }
  }
}
