package com.pelvaro.browser.policies;

/**
 * One node of the preloaded-bookmark graph: a folder (folder name set) or a bookmark leaf (empty
 * folder name, label and url set). The index is the node's key in the Graph.
 */
public class Node {
	private int mIndex;
	private String mFolderName;
	private String mLabel;
	private String mUrl;

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public String getFolderName() {
		return mFolderName;
	}

	public void setFolderName(String folderName) {
		mFolderName = folderName;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
