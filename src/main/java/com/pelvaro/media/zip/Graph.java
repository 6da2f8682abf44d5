/*
 * Builds a tree of archive entry names as an adjacency list. Each node takes a unique index from a
 * counter, and its children are kept in a list stored under that index. Index 0 is the root, which
 * has no stored Node. insertPath walks split path keys down from the root, reusing children whose
 * keys match and appending the rest. Each node records its parent index and its slot in that
 * parent's list, which getNode follows down and getParentPositionIdentifier follows up.
 */
package com.pelvaro.media.zip;

import android.util.SparseArray;

import com.pelvaro.Log;

import java.util.ArrayList;
import java.util.Iterator;

import net.lingala.zip4j.model.FileHeader;

public class Graph {

    private static final String TAG = "Graph";

    private SparseArray<ArrayList<Node>> mAdjacencyArray;

    /**
     * Starts at 1 because 0 is the root's key; each new node takes the current value, so indexes
     * are unique and increasing.
     */
    private int mIndexCount = 1;

    public Graph() {
        mAdjacencyArray = new SparseArray<ArrayList<Node>>();
    }

    public void addChild(int index, Node node) {
        ArrayList<Node> children = mAdjacencyArray.get(index);
        if (children == null) {
            children = new ArrayList<Node>();
            mAdjacencyArray.put(index, children);
        }
        // The slot is the list size taken before the add, so it equals the node's position once
        // appended, e.g. 0 for a first child.
        node.setIdentifier(index, children.size());
        children.add(node);
    }

    public ArrayList<Node> getChildren(int index) {
        return mAdjacencyArray.get(index);
    }

    public int getAndIncrementIndexCount() {
        return mIndexCount++;
    }

    public int getIndexCount() {
        return mIndexCount;
    }

    public void insertPath(String[] nodeKeys, FileHeader header) {
        ArrayList<Node> nodes = null;
        int index = 0, count = 0;
        // Walk down the existing part of the path
        loopFirst: while (index < nodeKeys.length) {
            // count holds the current parent's index, with 0 for the root, and index the next key
            // to match. A match moves count down a level and continues loopFirst, while a parent
            // with no children or no matching key reaches the break.
            nodes = getChildren(count);
            if (nodes != null) {
                String nodeKey = nodeKeys[index];
                Iterator<Node> iter = nodes.iterator();
                while (iter.hasNext()) {
                    Node child = iter.next();
                    if (nodeKey.equals(child.getNodeKey())) {
                        count = child.getIndex();
                        index++;
                        continue loopFirst;
                    }
                }
            }
            break;
        }
        // Add the remaining path elements as new nodes
        Node node = null;
        for (; index < nodeKeys.length; index++) {
            node = new Node(nodeKeys[index], getAndIncrementIndexCount());
            addChild(count, node);
            count = node.getIndex();
        }
        // node stays null when the whole path already exists or nodeKeys is empty, so an existing
        // header is kept. Folders created here only as steps on the way keep a null header.
        if (node != null) {
            node.setFileHeader(header);
        }
    }

    public void print() {
        ArrayList<Node> nodes = null;
        for (int index = 0; index < getIndexCount(); index++) {
            nodes = getChildren(index);
            if (nodes != null) {
                Log.d(TAG, "Children of " + index);
                for (Node node : nodes) {
                    Log.d(TAG, node.getNodeKey() + " " + node.getIndex() + "\n");
                }
            } else {
                Log.d(TAG, "No Child " + index);
            }
        }
    }

    public Node getNode(Node.PositionIdentifier identifier) {
        if (identifier != null) {
            // The pair (-1,-1) is the root's identifier, so a fresh Node with an empty key and
            // index 0 is returned.
            if (identifier.mParentIndex == -1 && identifier.mPositionInSibling == -1) {
                return new Node("", 0);
            } else {
                ArrayList<Node> nodes = mAdjacencyArray.get(identifier.mParentIndex);
                if (nodes != null && nodes.size() > identifier.mPositionInSibling) {
                    return nodes.get(identifier.mPositionInSibling);
                }
            }
        }
        return null;
    }

    /**
     * Finds the parent node by scanning every list. Children of the root get the root's (-1,-1),
     * since no stored node has index 0; the root itself gets null.
     */
    public Node.PositionIdentifier getParentPositionIdentifier(Node node) {
        if (node.getIdentifier().mParentIndex == 0) {
            return new Node.PositionIdentifier(-1, -1);
        }
        // Indexes are unique, so at most one stored node matches. The result is that parent's own
        // list key and slot, which getNode resolves back to it.
        for (int index = 0; index < mIndexCount; index++) {
            ArrayList<Node> nodes = mAdjacencyArray.get(index);
            if (nodes != null) {
                int currentIndex = 0;
                for (Node tempNode : nodes) {
                    if (tempNode.getIndex() == node.getIdentifier().mParentIndex) {
                        return new Node.PositionIdentifier(index, currentIndex);
                    }
                    currentIndex++;
                }
            }
        }
        return null;
    }

}
