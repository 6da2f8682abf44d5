/*
 * Adapts a Graph of archive entries to a ListView, showing the children of one current node at a
 * time. getItem and getCount read the children of mNode straight from the graph, so the list given
 * to the superclass constructor is not what is displayed. The fragment calls update to move mNode
 * to another node and then refreshes the list. Each row shows the name and a folder or type icon;
 * files also show size, date and a lock mark when encrypted.
 */
package com.pelvaro.media.zip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.media.R;

import java.util.ArrayList;

public class FileExplorerAdapter extends ArrayAdapter<Node> {

  private Context mContext;

  private int mLayoutFileId;

  /**
   * The node whose children are shown; it starts as the graph node with identifier (-1, -1) and
   * changes only through update.
   */
  private Node mNode;

  private Graph mGraph;

  public FileExplorerAdapter(Context context, int layoutFileId, Graph graph) {
    super(context, layoutFileId, graph.getChildren(0));
    mContext = context;
    mLayoutFileId = layoutFileId;
    mNode = graph.getNode(new Node.PositionIdentifier(-1, -1));
    mGraph = graph;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View row;
    // Rows are recycled, so every view whose state depends on the node is set again below.
    if (null == convertView) {
      LayoutInflater inflater = (LayoutInflater) citrix.android.content.Context.getSystemService(mContext, Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(mLayoutFileId, parent, false);
    }
    else
      row = convertView;

    Node node = getItem(position);
    if (null != node) {

      TextView filename = (TextView) citrix.android.view.View.findViewById(row, R.id.filename);
      TextView filesize = (TextView) citrix.android.view.View.findViewById(row, R.id.filesize);
      TextView filelastIndex = (TextView) citrix.android.view.View.findViewById(row, R.id.filedate);
      ImageView fileIcon = (ImageView) citrix.android.view.View.findViewById(row, R.id.icon);

      if (null != filename) {
        filename.setText(node.getNodeKey());
      }

      if (!node.getIsDirectory()) {
        if (null != filesize) {
          filesize.setVisibility(View.VISIBLE);
          // The size is kept as a string on the node and is parsed to a long before Util formats
          // it for display.
          filesize.setText(Util.getStringSizeLengthFile(Long.parseLong(node.getFileSize()), mContext));
        }
        if (null != filelastIndex) {
          filelastIndex.setVisibility(View.VISIBLE);
          // The leading ", " makes the date read as a continuation of the size text.
          filelastIndex.setText(", " + node.getDate());
        }
        if (node.isEncrypted()) {
          // Both branches set the lock view because a recycled row may still show the lock of its
          // previous node.
          citrix.android.view.View.findViewById(row, R.id.file_lock).setVisibility(View.VISIBLE);
        }
        else
          citrix.android.view.View.findViewById(row, R.id.file_lock).setVisibility(View.INVISIBLE);
      } else {
        // Directory rows hide size and date with GONE, so the name uses the freed space.
        filesize.setVisibility(View.GONE);
        filelastIndex.setVisibility(View.GONE);
      }

      if (null != fileIcon) {
        if (node.getIsDirectory()) {
          fileIcon.setImageResource(R.drawable.ico_wm_folder_svg);
        } else {
          String mimeType = Util.getMimeType(node.getNodeKey());
          fileIcon.setImageResource(Util.getFileImage(mimeType));
        }
      }

    }

    return row;
  }

  @Override
  public Node getItem(int position) {
    // Returns null when position is past the current child count, and getView then leaves the row
    // unfilled.
    Node node = null;
    ArrayList<Node> graphNode = mGraph.getChildren(mNode.getIndex());
    if (null != graphNode && graphNode.size() > position) {
      node = graphNode.get(position);
    }
    return node;
  }

  @Override
  public int getCount() {
    Node node = mNode;
    if (null != node) {
      ArrayList<Node> graphNode = mGraph.getChildren(node.getIndex());
      if (null != graphNode) {
        return graphNode.size();
      }
    }
    return 0;
  }

  public boolean update(Node node) {
    if (null != node) {
      // Resolves the node again through the graph by its identifier; a failed lookup leaves mNode
      // null, which getCount reports as zero rows.
      mNode = mGraph.getNode(node.getIdentifier());
      if (null != mNode)
        return true;
    }
    return false;
  }

  public int getParentIndex()
  {
    return mNode.getIdentifier().mParentIndex;
  }

  public Node getNode() { return mNode; }
}
