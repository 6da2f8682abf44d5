/*
 * Represents one entry in the tree Graph builds: its key, its unique index, an optional zip
 * FileHeader and its position as a parent index and slot. The size, encryption and date getters
 * read the header and need it set.
 */
package com.pelvaro.media.zip;

import java.text.DateFormat;

import net.lingala.zip4j.model.FileHeader;

public class Node {

    private PositionIdentifier mIdentifer;

    private int mIndex;

    private FileHeader mHeader;

    private String mNodeKey;

    protected Node(String nodeKey, int index) {
        mNodeKey = nodeKey;
        mIndex = index;
        // The pair (-1,-1) marks the root or a node not yet added; Graph.addChild replaces it with
        // the real position.
        mIdentifer = new PositionIdentifier(-1, -1);
    }

    public PositionIdentifier getIdentifier() {
        return mIdentifer;
    }

    public int getIndex() {
        return mIndex;
    }

    public FileHeader getFileHeader() {
        return mHeader;
    }

    public void setFileHeader(FileHeader header) {
        mHeader = header;
    }

    public String getFileSize() {
        return String.valueOf(mHeader.getUncompressedSize());
    }

    public boolean isEncrypted() {
        return mHeader.isEncrypted();
    }

    public String getDate() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT);
        // Converts the header's DOS-format modified time and formats it as a short date and time
        // in the default locale.
        return dateFormat.format(Util.dosToJavaTime(mHeader.getLastModifiedTime())).toString();
    }

    /**
     * A null header means the node was created as an intermediate folder, so it counts as a
     * directory.
     */
    public boolean getIsDirectory() {
        if (mHeader != null) {
            return mHeader.isDirectory();
        } else
            return true;
    }

    public String getNodeKey() {
        return mNodeKey;
    }

    public void setNodeKey(String mNodeKey) {
        this.mNodeKey = mNodeKey;
    }

    public void setIdentifier(int parentIndex, int currentIndex) {
        mIdentifer = new PositionIdentifier(parentIndex, currentIndex);
    }

    static class PositionIdentifier {

        int mParentIndex;

        int mPositionInSibling;

        PositionIdentifier(int parentIndex, int positionInSibling) {
            mParentIndex = parentIndex;
            mPositionInSibling = positionInSibling;
        }
    };

}
