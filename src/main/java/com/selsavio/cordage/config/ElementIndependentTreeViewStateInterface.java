package com.selsavio.cordage.config;

/**
 * The remembered expanded state and scroll position of a tree view, kept by the position of its
 * nodes so it can be stored with the settings and applied to a rebuilt tree.
 */
public interface ElementIndependentTreeViewStateInterface
{
	/**
	 * Remembers the expanded nodes of the tree viewer.
	 */
	public void memorize(Object tree);

	/**
	 * Remembers the item shown at the top of the tree viewer.
	 */
	public void memorizeScroll(Object tree);

	/**
	 * Expands the remembered nodes and scrolls back to the remembered top item.
	 */
	public void restore(Object treeViewer);
}
