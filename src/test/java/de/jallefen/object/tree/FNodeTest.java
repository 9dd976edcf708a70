/*
 * Checks that FNode trees survive a save to an XML file in a JUnit temporary directory and a load
 * back. It covers the order of child nodes and properties, nesting, characters that need escaping,
 * merging a file into a tree that already has nodes, and a deep clone.
 */
package de.jallefen.object.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FNodeTest {
    @TempDir
    Path mDir;

    /**
     * Joins the names of pNode's direct children in order. Grandchildren are not listed: zeta's
     * child inner is missing from zeta,alpha,mid.
     */
    private static String names(FNode pNode) {
        return pNode.getAllNodes().stream().map(FNode::getName).collect(Collectors.joining(","));
    }

    /**
     * Saves, then loads into a fresh empty FNode with true; both steps must report success.
     */
    private FNode saveAndLoad(FNode pTree) {
        String tFile = mDir.resolve("tree.xml").toString();
        assertTrue(pTree.save(tFile));
        FNode tLoaded = new FNode();
        assertTrue(tLoaded.load(tFile, true));
        return tLoaded;
    }

    @Test
    void savedTreeLoadsWithOrderAndNesting() {
        FNode tTree = new FNode("settings");
        // node with several names walks or creates the whole path. Calling node("alpha") twice
        // reaches the same node, so b and a end up together.
        tTree.node("zeta", "inner").putProperty("number", 2);
        tTree.node("alpha").putProperty("b", "1");
        tTree.node("alpha").putProperty("a", true);
        tTree.node("mid");

        FNode tLoaded = saveAndLoad(tTree);

        // Children keep insertion order, not alphabetical order.
        assertEquals("zeta,alpha,mid", names(tLoaded));
        // The number 2 and the boolean true both come back as strings.
        assertEquals("2", tLoaded.property("zeta", "inner", "number"));
        assertEquals("[b, a]", tLoaded.getNode("alpha").getAllPropertyEntries().keySet().toString());
        assertEquals("true", tLoaded.property("alpha", "a"));
    }

    @Test
    void oddNamesAndValuesSurvive() {
        // Mixes space, slash, pipe and XML special characters, used as node name and property key
        // alike.
        String tOdd = "1 a/b |x <&\"'>";
        FNode tTree = new FNode();
        tTree.node(tOdd, "2nd").putProperty(tOdd, " two\nlines & <tags> ");

        FNode tLoaded = saveAndLoad(tTree);

        assertEquals(" two\nlines & <tags> ", tLoaded.property(tOdd, "2nd", tOdd));
    }

    @Test
    void loadMergesIntoExistingTree() {
        FNode tFileTree = new FNode();
        tFileTree.node("menubar", "file");
        tFileTree.node("actions", "quit").putProperty("caption", "Quit");
        String tFile = mDir.resolve("action.xml").toString();
        assertTrue(tFileTree.save(tFile));

        FNode tTree = new FNode();
        tTree.node("actions", "plugin_show").putProperty("caption", "Plugin");
        tTree.node("actions", "quit").putProperty("caption", "Mine");
        // With false, the file merges in without overwriting: existing nodes keep their order and
        // values and new nodes are appended, so quit keeps Mine. Loading again with true lets the
        // file's Quit win.
        assertTrue(tTree.load(tFile, false));

        assertEquals("actions,menubar", names(tTree));
        assertEquals("plugin_show,quit", names(tTree.getNode("actions")));
        assertEquals("Mine", tTree.property("actions", "quit", "caption"));
        assertTrue(tTree.load(tFile, true));
        assertEquals("Quit", tTree.property("actions", "quit", "caption"));
    }

    @Test
    void cloneIsDeep() {
        FNode tTree = new FNode("root");
        tTree.node("a", "b").putProperty("x", "1");

        // Clones subtree a. The copy has no parent, and neither its changed property nor its added
        // child reaches the original.
        FNode tCopy = tTree.node("a").clone();
        tCopy.node("b").putProperty("x", "2");
        tCopy.node("c");

        assertEquals("1", tTree.property("a", "b", "x"));
        assertEquals("b", names(tTree.getNode("a")));
        assertNull(tCopy.getParent());
    }
}
