package com.pelvaro.browser.policies;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class is used to represent the graph data structure. which serves as the
 * the model data for preloaded bookMark.
 *
 */
public class Graph {
	// Key of hash map is the index of parent node
	// Values is the list of children LinkedList<Node> It represents the
	// adjacency list for each node
	// For example
	// /work
	// /Google
	// /yahoo/sports
	// /yahoo/news
	/*
	 * root --> /work , /Google , /yahoo
	 * /yahoo --> /sports , /news
	 */
	Map<Integer, LinkedList<Node>> adj;

	// Index given to the next new node
	// This is incremented with each node
	int indexCount;

	public Graph() {

		adj = new HashMap<Integer, LinkedList<Node>>();
		// Index 0 is kept for the root, so created nodes start at 1; PreloadedBookmark attaches
		// top-level entries to 0.
		indexCount = 1;
	}

	/**
	 * Adds the child node to the parent index node.
	 *
	 * @param index
	 *            Index of parent node
	 * @param node
	 *            child node
	 */
	public void addNeighbor(int index, Node node) {
		// Lists are created only on first add, so getNeighbours returns null, not an empty list,
		// for a node without children.
		if (adj.get(index) == null) {
			adj.put(index, new LinkedList<Node>());
		}

		adj.get(index).add(node);
	}

	/**
	 * get children for a parent index
	 *
	 * @param index
	 *            parent index
	 * @return List of children index of parent
	 */
	public LinkedList<Node> getNeighbours(int index) {
		return adj.get(index);
	}

	/**
	 * Returns the index count and increment by one.
	 *
	 * @return the index count before the increment
	 */
	public int getAndIncrementIndexCount() {
		// Every node, folder or leaf, takes the next index, so indexes stay unique and below
		// getIndexCount.
		return indexCount++;
	}

	/**
	 * Returns the index count.
	 *
	 * @return the current index count
	 */
	public int getIndexCount() {
		return indexCount;
	}

}
