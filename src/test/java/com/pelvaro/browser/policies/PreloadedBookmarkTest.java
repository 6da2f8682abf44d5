/*
 * Checks how PreloadedBookmark parses a comma-separated policy of folder, label and URL triples
 * into entries and builds a folder graph from them, and that malformed strings are refused either
 * at parsing or at insertion.
 */
package com.pelvaro.browser.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreloadedBookmarkTest {

    @Test
    public void foldersAreSharedAndLeavesHangUnderTheDeepestFolder() {
        // Three triples; the last has an empty folder, so its leaf hangs directly under the root
        // node 0.
        PreloadedBookmark preloaded = new PreloadedBookmark(
                "yahoo/sports,Scores,https://sports.example.com,yahoo/news,News,https://news.example.com,,Home,https://example.com");
        List<PreloadedBookmark.BookmarkDetails> list = preloaded.parseBookmarks();
        assertEquals(3, list.size());
        assertTrue(preloaded.insertPreloadedBookmark(list));

        Graph graph = preloaded.getGraph();
        // Node 0 is the root; it holds the shared yahoo folder and the Home leaf that has no
        // folder.
        LinkedList<Node> root = graph.getNeighbours(0);
        assertEquals(2, root.size());
        Node yahoo = root.get(0);
        assertEquals("yahoo", yahoo.getFolderName());
        assertEquals("https://example.com", root.get(1).getUrl());
        // sports and news share the one yahoo node instead of each creating a yahoo folder.
        LinkedList<Node> yahooChildren = graph.getNeighbours(yahoo.getIndex());
        assertEquals("sports", yahooChildren.get(0).getFolderName());
        assertEquals("news", yahooChildren.get(1).getFolderName());
        Node news = graph.getNeighbours(yahooChildren.get(1).getIndex()).get(0);
        assertEquals("News", news.getLabel());
        assertEquals("https://news.example.com", news.getUrl());
    }

    @Test
    public void invalidPoliciesAreRejected() {
        // A missing URL, an empty URL or an empty policy each yield null instead of a list.
        assertNull(new PreloadedBookmark("work,Label").parseBookmarks());
        assertNull(new PreloadedBookmark("work,Label,").parseBookmarks());
        assertNull(new PreloadedBookmark("").parseBookmarks());
        // This string parses, but the empty path segment between the two slashes makes insertion
        // fail.
        PreloadedBookmark emptyFolder = new PreloadedBookmark("work//intranet,Label,https://intranet.example.com");
        assertFalse(emptyFolder.insertPreloadedBookmark(emptyFolder.parseBookmarks()));
    }
}
