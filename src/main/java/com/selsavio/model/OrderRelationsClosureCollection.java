/*
 * Orders relation trueids by walking the relations as a graph from sources to targets. Relations
 * are kept in a list and indexed by both their source and target unique ids. getSortedTrueIds
 * finds the roots, which are relations whose source never appears as a target. From each root it
 * visits, depth first, every relation leaving that source and everything reachable from its
 * target, recording each trueid once in visit order.
 */
package com.selsavio.model;

import com.selsavio.util.SUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderRelationsClosureCollection {
  private List<OrderRelationWithTrueId> table = new ArrayList<OrderRelationWithTrueId>();
  private UniqueIdIndex fromUniqueIdIndex = new UniqueIdIndex();
  private UniqueIdIndex toUniqueIdIndex = new UniqueIdIndex();

  /**
   * Rebuilt by each getSortedTrueIds call and used as the visited set as well as the result.
   */
  private List<Long> sortedTrueids;

  public void add(@NotNull OrderRelationWithTrueId item) {
    table.add(item);
    fromUniqueIdIndex.add(item, item.getFromUniqueId());
    toUniqueIdIndex.add(item, item.getToUniqueId());
  }

  private static class UniqueIdIndex {
    private Map<String, List<OrderRelationWithTrueId>> indexMap = new HashMap<String, List<OrderRelationWithTrueId>>();

    public void add(@NotNull OrderRelationWithTrueId item, @Nullable String uniqueId) {
      // Null ids are never indexed, so containsKey(null) is false and a relation with a null
      // source always counts as a root.
      if (uniqueId == null)
        return;

      List<OrderRelationWithTrueId> orderRelationsList;
      if (indexMap.containsKey(uniqueId)) {
        orderRelationsList = indexMap.get(uniqueId);
      } else {
        orderRelationsList  = new ArrayList<OrderRelationWithTrueId>();
        indexMap.put(uniqueId, orderRelationsList);
      }

      orderRelationsList.add(item);
    }

    public boolean containsKey(@Nullable String key) {
      return indexMap.containsKey(key);
    }

    public List<OrderRelationWithTrueId> get(@Nullable String key) {
      return indexMap.get(key);
    }
  }

  public long[] getSortedTrueIds() {
    // For example, with relations 1: A to B, 2: B to C and 3: X to A, only 3 is a root because X
    // is never a target, and the result is 3, 1, 2.
    sortedTrueids = new ArrayList<Long>();
    // Relations that form only a cycle have no root, so they contribute no ids.
    List<OrderRelationWithTrueId> roots =  findRoots();
    for (OrderRelationWithTrueId root : roots) {
      processRoot(root);
    }
    return SUtility.toLongArray(sortedTrueids.toArray(new Long[sortedTrueids.size()]));
  }

  // A root is a relation whose source is not the target of any other relation.
  private List<OrderRelationWithTrueId> findRoots() {
    List<OrderRelationWithTrueId> roots = new ArrayList<OrderRelationWithTrueId>();
    for (OrderRelationWithTrueId each :  table) {
      if (!toUniqueIdIndex.containsKey(each.getFromUniqueId())) {
        roots.add(each);
      }
    }
    return roots;
  }

  private void processRoot(@NotNull OrderRelationWithTrueId record) {
      String fromUniqueId = record.getFromUniqueId();
      List<OrderRelationWithTrueId> list = fromUniqueIdIndex.get(fromUniqueId);
      if (list != null) {
        for (OrderRelationWithTrueId each : list) {
          process(each);
        }
      } else if (fromUniqueId == null){
        // A null source is not in the index, so the root itself is processed directly; roots
        // sharing a source reach the same relations again, and those are skipped as already
        // listed.
        process(record);
      }
  }

  private void process(@NotNull OrderRelationWithTrueId record) {
    // A trueid is recorded once, at its first visit, which also stops recursion around cycles.
    if (sortedTrueids.contains(record.getTrueid())) {
      return;
    }
    sortedTrueids.add(record.getTrueid());
    String childUniqueId = record.getToUniqueId();
    // Recursion follows targets to sources; a relation already visited is not descended again.
    if (fromUniqueIdIndex.containsKey(childUniqueId)) {
      List<OrderRelationWithTrueId> childRecords =  fromUniqueIdIndex.get(childUniqueId);
      for (OrderRelationWithTrueId childRecord :  childRecords) {
        process(childRecord);
      }
    }
  }


}
