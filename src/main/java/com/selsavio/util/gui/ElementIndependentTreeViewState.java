package com.selsavio.util.gui;

import com.selsavio.cordage.config.ElementIndependentTreeViewStateInterface;
import com.selsavio.cordage.util.CoreUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.Nullable;

/**
 * Allows to remember and restore the expanded state of a TreeViewer. 
 * TreeViewers have a getExpandedElements() method to read and remember the state 
 * and a setExpandedElements() method to restore the state.
 * 
 * The basic idea is to remember which nodes are expanded.
 * What this class does is to store that information by the position of the nodes
 * in the tree, so it is independent of the element objects themselves.
 * In other words when a TreeViewer gets updated or replaced with a new input/root node
 * then, if both have the same structure, the expanded state is restored just the same.
 *
 */
public class ElementIndependentTreeViewState implements Serializable, ElementIndependentTreeViewStateInterface {
	/**
	 * Both the class and StateNode are Serializable, so changing their fields affects state that
	 * was saved before.
	 */
	private static final long serialVersionUID = 2L;

	private static class StateNode implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * One node per position among its siblings; children are kept even when the node is
		 * collapsed, so nested state survives collapsing a parent.
		 */
		private boolean expanded = false;
		private final ArrayList<StateNode> children = new ArrayList<>();
	}
	
	@Nullable private StateNode root = null;
	@Nullable private ArrayList<Integer> topPath = null;
	
	public ElementIndependentTreeViewState(){
		this.root = new StateNode();
	}

	/**
	 * Remember the top item as a path of indices from the root.
	 *  
	 * @param tree Tree to remember the scroll position of.
	 */
	public void memorizeScroll(Object tree) {
		// ignore null input
		if (((TreeViewer)tree).getInput() == null) return;

		// A previous path is kept when no top item is found, for example when the tree is empty.
		ArrayList<Integer> newTopPath = getTopPath(((TreeViewer)tree).getTree().getItems());
		if (newTopPath != null){
			this.topPath = newTopPath;
		}
	}

	/**
	 * Find the top item, reconstruct it's path from the root of the tree.
	 * @param items Items of the current tree level.
	 * @return Path of indices to the top item, or null if none was found.
	 */
	private @Nullable ArrayList<Integer> getTopPath(TreeItem[] items) {
		if (items.length == 0) return null;
		
		ArrayList<Integer> myPath = new ArrayList<>();
		for (int i = 0; i < items.length; i++){
			// The first item whose top edge is inside the view counts as the top item. On Mac, y
			// must be at least 1 rather than 0.
			if (items[i].getBounds().y >= (CoreUtil.isMac() ? 1 : 0)){
				myPath.add(i);
				return myPath;
			} else if (items[i].getExpanded()){
				ArrayList<Integer> subPath = getTopPath(items[i].getItems());
				if (subPath != null){
					myPath.add(i);
					myPath.addAll(subPath);
					return myPath;
				}
			}
		}
		return null;
	}

	/**
	 * Set the top item of a path of indices.
	 * @param tree Tree to change the scroll position of.
	 */
	private void restoreScroll(TreeViewer tree) {
		if (topPath == null) return;
		
		TreeItem[] items = tree.getTree().getItems();
		TreeItem topItem = null;
		for (int levelIndex : topPath){
			// If the tree got shorter, the last item at that level is used and the deeper indices
			// are dropped; a level with no items keeps the parent.
			if (levelIndex < items.length){
				topItem = items[levelIndex];
				items = topItem.getItems();
			} else {
				if (items.length != 0){
					topItem = items[Math.min(items.length - 1, levelIndex)];
				}
				break;
			}
		}
		if (topItem != null) {
			tree.getTree().setTopItem(topItem);
		}
	}

	/**
	 * Remember which nodes are expanded in the given tree viewer.
	 * 
	 * @param tree TreeViewer to memorize state of.
	 */
	public void memorize(Object tree) {
		// ignore null input
		if (((TreeViewer)tree).getInput() == null) return;
		
		ITreeContentProvider cp = (ITreeContentProvider) ((TreeViewer)tree).getContentProvider();
		memorizeToNode((TreeViewer)tree, cp.getElements(((TreeViewer)tree).getInput()), root);
	}
	
	protected String debugFormat(String prefix, StateNode node){
		String r = "";
		if (node.expanded){
			r += "Y";
		} else {
			r += "N";
		}
		if (node.expanded && node.children.size() > 0){
			r += ": [\n";
			for (int i = 0; i < node.children.size(); i++){
				r += prefix + i + " => " + debugFormat("  " + prefix, node.children.get(i)) + "\n";
			}
			r += prefix + "]";
		}
		return r;
	}

	/**
	 * Recursive helper funktion to memorize the expanded state of a tree into a single tree node.
	 * 
	 * @param tree     TreeViewer
	 * @param elements Child elements of TreeViewer root.
	 * @param node     Root state node.
	 */
	private void memorizeToNode(TreeViewer tree, Object[] elements, StateNode node) {
		ITreeContentProvider cp = (ITreeContentProvider) tree.getContentProvider();
		int c = 0;
		for (Object element : elements){
			// State nodes are created only when a position is first seen. Nodes beyond the current
			// element count stay, so state for removed trailing siblings survives until the tree
			// grows again.
			if (c == node.children.size()){
				node.children.add(new StateNode());
			}
			StateNode countedNode = node.children.get(c);
			// Null elements are skipped and do not take up a position index, just as in
			// rememberExpandedElements.
			if (element != null){
				countedNode.expanded = tree.getExpandedState(element);
				if (cp.hasChildren(element)) {
					memorizeToNode(tree, cp.getChildren(element), countedNode);
				}
				c++;
			}
		}
	}

	/**
	 * Restore the content of all nodes of a tree that were memorized 
	 * (see ElementIndependentTreeViewState::memorize). Retrieve the structure of the tree
	 * step by step and match its nodes.
	 *
	 * @param treeViewer TreeViewer to restore the state of.
	 */
	public void restore(Object treeViewer) {
		ITreeContentProvider cp = (ITreeContentProvider) ((TreeViewer)treeViewer).getContentProvider();

		// Collect the elements to expand
		ArrayList<Object> result = new ArrayList<Object>();
		// The expanded elements are collected first and applied in one call; scrolling is restored
		// after that because expansion changes item positions.
		rememberExpandedElements((TreeViewer)treeViewer, cp.getElements(((TreeViewer)treeViewer).getInput()), root, result);
		((TreeViewer)treeViewer).setExpandedElements(result.toArray());
		// scroll position is not restored on mac
		if (!CoreUtil.isMac()){
			restoreScroll((TreeViewer)treeViewer);
		}
	}

	/**
	 * Helper function for ElementIndependentTreeViewState::restore to match the nodes with
	 * the retrieved TreeViewer structure to restore the memorized expand state.
	 * 
	 * @param tree     TreeViewer to retrieve the structure from.
	 * @param elements Children of TreeViewer root.
	 * @param node     Current state node to read the expanded state from.
	 * @param result   Result list with nodes to expand as requested by the memorized state. 	
	 */
	private void rememberExpandedElements(TreeViewer tree, Object[] elements, StateNode node, ArrayList<Object> result){
		ITreeContentProvider cp = (ITreeContentProvider) tree.getContentProvider();
		int c = 0;
		for (Object element : elements){
			if (element != null){
				StateNode countedNode = new StateNode();
				// Positions that were never memorized get a fresh collapsed node, so their whole
				// subtree stays collapsed.
				if (c < node.children.size()){
					countedNode = node.children.get(c);
				}
				if (countedNode.expanded){
					result.add(element);
				}
				if (cp.hasChildren(element)) {
					rememberExpandedElements(tree, cp.getChildren(element), countedNode, result);
				}
				c++;
			}
		}
	}
}
