/*
 * Base class for inspector shell controllers. It refreshes through a subclass's _update and turns
 * off tree redrawing while the refresh runs. A counter of override pushes lets callers hold back
 * non-forced updates: while pushes outnumber pops, update(false) returns at once, but update(true)
 * still runs. update is synchronized, so refreshes of one inspector never overlap.
 */
package com.selsavio.util.inspector;

import com.selsavio.controllers.ShellController;
import com.selsavio.ui.orders.OrderInspectorModel;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.viewers.TreeViewer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Inspector extends ShellController {
  private InspectorModel model;
  @NotNull
  private AtomicInteger updateOverride = new AtomicInteger(0);

  public Inspector(String id) {
    super(id);
  }

  protected void setModel(OrderInspectorModel model) {
    this.model = model;
  }

  protected InspectorModel getModel() {
    return model;
  }

  /**
   * True only when a tree viewer exists and its tree is present and not disposed.
   */
  private boolean hasTree() {
    return (getTreeViewer() != null) && (getTreeViewer().getTree() != null) && !(getTreeViewer().getTree().isDisposed());

  }

  public synchronized void update(boolean force) {
    if (!force) {
      if (updateOverride.get() > 0)
        return;
    }

    boolean hadTree = hasTree();
    if (hadTree) {
      getTreeViewer().getTree().setRedraw(false);
    }
    try {
      _update(force);
    } finally {
      if (hadTree) {
        // Checked again because _update may dispose the tree. Redraw is turned back on only when a
        // tree was frozen and a live tree is still there.
        if (hasTree()) {
          getTreeViewer().getTree().setRedraw(true);
        }
      }
    }
  }

  public void update() {
    update(false);
  }

  protected abstract void _update(boolean force);

  /**
   * Each push needs a matching pop; updates stay suppressed while the count is above zero.
   */
  public void pushUpdateOverride() {
    updateOverride.incrementAndGet();
  }

  public void popUpdateOverride() {
    updateOverride.decrementAndGet();
  }

  @Nullable
  public abstract TreeViewer getTreeViewer();
}
