package com.pelvaro.browser.policies;

import android.text.TextUtils;

import com.pelvaro.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class is used to parse the preloaded bookmark provide by admin.
 *
 */
public class PreloadedBookmark {

	private static final String TAG = PreloadedBookmark.class.getName();

	private String mPreloadedbookmark;
	private Graph graph;

	/**
	 * This class is used to hold the bookmark details.
	 *
	 */
	public static class BookmarkDetails {
		String folder;
		String label;
		String url;

		public boolean isValid() {
			return !TextUtils.isEmpty(url);
		}
	}

	/**
	 * Constructor which takes string as input
	 *
	 * @param s
	 *            values from policy
	 */
	public PreloadedBookmark(String s) {
		mPreloadedbookmark = s;
	}


	/**
	 * This method is used to parse the policy value by splitting it into groups of three values.
	 * each group holds the bookmark details
	 * Folder name ,label and url
	 *
	 * @return List of bookmark details
	 */
	public List<BookmarkDetails> parseBookmarks() {
		List<BookmarkDetails> bookmarkList = null;
		// Null or empty input returns null, not an empty list.
		if (!TextUtils.isEmpty(mPreloadedbookmark)) {
			List<String> bookmarkDetails = split(mPreloadedbookmark);
			// Fields come in folder, label, url triples; any other count rejects the whole policy.
			if (bookmarkDetails.size() % 3 != 0) {
				Log.d(TAG, "Invalid preloaded boookmark " + mPreloadedbookmark);
			} else {
				bookmarkList = new ArrayList<BookmarkDetails>();
				for (int i = 0; i < bookmarkDetails.size();) {
					BookmarkDetails bookMarkDetails = new BookmarkDetails();
					bookMarkDetails.folder = bookmarkDetails.get(i++);
					bookMarkDetails.label = bookmarkDetails.get(i++);
					bookMarkDetails.url = bookmarkDetails.get(i++);
					// One bookmark without a url discards the whole list and returns null.
					if (!bookMarkDetails.isValid()) {
						Log.d(TAG, "Invalid preloaded boookmark: Url is empty" + mPreloadedbookmark);
						return null;
					}

					bookmarkList.add(bookMarkDetails);
				}
			}
		} else {
			Log.d(TAG, "Empty preloaded bookmarks");
		}
		return bookmarkList;
	}

	/**
	 * Method is used to split the policy input value to list of bookmark
	 *
	 * @param stringInput
	 *            input value for the policy
	 * @return list of the trimmed values without double quotes
	 */
	private List<String> split(String stringInput) {
		/**
		 * Regex where the matcher is for comma, optionally surrounded by double quotes.
		 * The lookahead only accepts a comma that is followed by an even number of double quotes,
		 * so commas inside a quoted value are not used for splitting.
		 */

		List<String> expectedResult = Arrays.asList(stringInput.split("\"?,(?=(?:(?:[^\"]*\"){2})*[^\"]*$)\"?", -1));

		/**
		 * The split may leave double quotes and spaces around the values. Remove them in extra steps.
		 */
		List<String> result = new ArrayList<String>();
		for (String string : expectedResult) {
			/**
			 * remove all double quotes from the string
			 */
			string = string.replaceAll("\"", "");

			/**
			 * clear the starting and end spaces
			 */
			string = string.trim();
			result.add(string);
		}

		return result;
	}

	/**
	 * This method is used iterate through list and construct the graph data structure.
	 * With nodes representing the folder hierarchy.
	 * The terminal node representing the label and url
	 * Each node link represent the hierarchy of node parent to  child
	 *
	 * @param list
	 *            of preloaded bookmarks provided by admin
	 * @return true if preloaded bookmarks added successfully or false.
	 */
	public boolean insertPreloadedBookmark(List<BookmarkDetails> list) {
		graph = new Graph();
		// The list must not be null; parseBookmarks returns null for empty or invalid input.
		for (BookmarkDetails bkr : list) {
			// append the bookmark without folder name to root
			if (TextUtils.isEmpty(bkr.folder)) {
				Node child = new Node();
				child.setIndex(graph.getAndIncrementIndexCount());
				child.setFolderName("");
				child.setLabel(bkr.label);
				child.setUrl(bkr.url);
				graph.addNeighbor(0, child);
				continue;
			}

			// split the bookmark folder name
			String[] s = bkr.folder.split("/");
			for (int i = 0; i < s.length; i++) {
				s[i] = s[i].replaceAll("^\"|\"$", "");
				// empty folder name is not allowed between the two slash, example: work//google.com
				if (TextUtils.isEmpty(s[i])) {
					Log.d(TAG, "Folder name is empty: Invalid bookmark " + mPreloadedbookmark);
					// Earlier bookmarks stay in graph, so after false it holds a partial tree.
					return false;
				}
			}

			findlongestMatchAndAdd(0, s, 0, bkr);
		}

		print(graph);

		return true;
	}

	/**
	 * The method is used to find the longest preloaded bookmark that matches the folder name and add the remaining
	 * folder
	 *
	 * @param index
	 *            parent index of folder i
	 * @param stringArray
	 *            folder names
	 * @param i
	 *            position of the current folder name in stringArray
	 * @param bkr
	 *            bookmark to add below the last folder
	 */
	private void findlongestMatchAndAdd(int index, String[] stringArray, int i, BookmarkDetails bkr) {
		// Example: after "yahoo/sports" (yahoo 1, sports 2, leaf 3), adding "yahoo/news" matches
		// yahoo at 1, then adds news 4 under 1 and leaf 5 under 4. Leaf nodes have an empty folder
		// name, which never equals a split folder name, so leaves are never matched.
		Node childNode = isNodePresent(index, stringArray, i);
		// append the node
		if (childNode != null) {
			findlongestMatchAndAdd(childNode.getIndex(), stringArray, ++i, bkr);
		} else // append rest of the folder words
		{
			while (i < stringArray.length) {
				// create a node with the folder name and add it to the parent index
				Node child = new Node();
				child.setIndex(graph.getAndIncrementIndexCount());
				child.setFolderName(stringArray[i]);
				graph.addNeighbor(index, child);
				// set the parent to new node
				index = child.getIndex();
				i++;
			}

			// The leaf goes under the deepest folder, whether matched or just created.
			Node child = new Node();
			child.setIndex(graph.getAndIncrementIndexCount());
			child.setFolderName("");
			child.setLabel(bkr.label);
			child.setUrl(bkr.url);
			graph.addNeighbor(index, child);
		}

	}

	/**
	 * Utility method to debug the graph data structure
	 *
	 * @param graph
	 *            graph to log
	 */
	private void print(Graph graph) {
		// Every assigned index is below getIndexCount, so this covers all nodes.
		for (int i = 0; i < this.graph.getIndexCount(); i++) {
			LinkedList<Node> nodeList = graph.getNeighbours(i);

			if (null != nodeList) {
				Log.d(TAG, "Neighbours of " + i);
				for (Node node : nodeList) {
					Log.d(TAG, node.getFolderName() + " " + node.getIndex() + "\n");

				}
			} else {
				Log.d(TAG, "No neighbours " + i);
			}
		}
	}

	/**
	 * This is used to find the child of the given index whose folder name matches the folder at position i
	 *
	 * @param index
	 *            parent index of folder i
	 * @param stringArray
	 *            folder names
	 * @param i
	 *            position of the folder name in stringArray
	 * @return matching child node, or null if there is none
	 */
	private Node isNodePresent(int index, String[] stringArray, int i) {

		// When all folder names are matched, null makes the caller add the leaf under index.
		if (i >= stringArray.length) {
			return null;
		}

		LinkedList<Node> nodeList = graph.getNeighbours(index);

		if (nodeList != null) {
			Iterator<Node> li = nodeList.iterator();

			while (li.hasNext()) {
				Node node = li.next();

				// The first child with the same name wins; comparison is case-sensitive.
				if (stringArray[i].equals(node.getFolderName())) {
					return node;
				}
			}
		}

		return null;
	}

	public Graph getGraph() {
		return graph;
	}
}
