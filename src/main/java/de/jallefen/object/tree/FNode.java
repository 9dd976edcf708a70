package de.jallefen.object.tree;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An ordered tree of named nodes, each holding named properties. Settings, profiles, plugin
 * descriptors, menus and runtime data are kept in such trees.
 * <p>
 * Child nodes and properties keep the order in which they were first put. Where a method takes a
 * path, the elements are the names of the nodes below this one; for the property methods the last
 * element is the name of the property. All methods are thread-safe.
 * <p>
 * Files are XML; names are attributes, so any name is allowed:
 * 
 * <pre>
 * &lt;node name="settings"&gt;
 *   &lt;property name="version"&gt;2&lt;/property&gt;
 *   &lt;node name="startup"&gt;...&lt;/node&gt;
 * &lt;/node&gt;
 * </pre>
 * 
 * Property values are saved as text and read back as strings. Values that are not plain data
 * (plugin instances, classes, actions and other runtime objects) are not saved.
 */
public class FNode {
    private static final FLogger sLogger = FLoggerFactory.getLogger(FNode.class);
    private static final String NODE = "node";
    private static final String PROPERTY = "property";
    private static final String NAME = "name";

    private final String mName;
    private volatile FNode mParent;
    private final Map<String, FNode> mNodes = new LinkedHashMap<String, FNode>();
    private final Map<String, Object> mProperties = new LinkedHashMap<String, Object>();

    /**
     * Creates an unnamed node, usually the root of a tree.
     */
    public FNode() {
        this("");
    }

    /**
     * Creates a node with the given name.
     * 
     * @param pName name of the node
     */
    public FNode(String pName) {
        mName = pName;
    }

    /**
     * @return the name of this node
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the node this node is a child of, <code>null</code> for a root
     */
    public FNode getParent() {
        return mParent;
    }

    /**
     * Gives the names from the root down to this node, separated by '/'. Trees kept in a file of
     * their own (profile, settings) override this to give the folder of that file.
     * 
     * @return the path of this node in its tree
     */
    public String getPath() {
        return treePath();
    }

    private String treePath() {
        FNode tParent = mParent;
        return tParent == null ? mName : tParent.treePath() + "/" + mName;
    }

    /**
     * Returns the node at the given path, creating missing nodes on the way.
     * 
     * @param pPath names of the nodes below this one; none gives this node
     * @return the node at the path
     */
    public FNode node(String... pPath) {
        FNode tNode = this;
        for (String tName : pPath) {
            tNode = tNode.child(tName, true);
        }
        return tNode;
    }

    /**
     * Returns the node at the given path, without creating anything.
     * 
     * @param pPath names of the nodes below this one; none gives this node
     * @return the node at the path or <code>null</code> if there is none
     */
    public FNode getNode(String... pPath) {
        FNode tNode = this;
        for (int i = 0; i < pPath.length && tNode != null; i++) {
            tNode = tNode.child(pPath[i], false);
        }
        return tNode;
    }

    private synchronized FNode child(String pName, boolean pCreate) {
        FNode tChild = mNodes.get(pName);
        if (tChild == null && pCreate) {
            tChild = new FNode(pName);
            putNode(tChild);
        }
        return tChild;
    }

    /**
     * Adds a node as a child of this one, replacing a child of the same name.
     * 
     * @param pNode node to add
     */
    public synchronized void putNode(FNode pNode) {
        FNode tOld = mNodes.put(pNode.getName(), pNode);
        if (tOld != null && tOld != pNode) {
            tOld.mParent = null;
        }
        pNode.mParent = this;
    }

    /**
     * Removes the child node of the given name.
     * 
     * @param pName name of the child
     */
    public synchronized void removeNode(String pName) {
        FNode tOld = mNodes.remove(pName);
        if (tOld != null) {
            tOld.mParent = null;
        }
    }

    /**
     * Removes all child nodes.
     */
    public synchronized void clearNodes() {
        for (FNode tChild : mNodes.values()) {
            tChild.mParent = null;
        }
        mNodes.clear();
    }

    /**
     * @return the number of child nodes
     */
    public synchronized int countNodes() {
        return mNodes.size();
    }

    /**
     * @return a copy of the list of child nodes, in their order
     */
    public synchronized List<FNode> getAllNodes() {
        return new ArrayList<FNode>(mNodes.values());
    }

    /**
     * Sets a property of this node; a <code>null</code> value removes it.
     * 
     * @param pName name of the property
     * @param pValue value, usually a string, number or boolean
     */
    public synchronized void putProperty(String pName, Object pValue) {
        if (pValue == null) {
            mProperties.remove(pName);
        } else {
            mProperties.put(pName, pValue);
        }
    }

    /**
     * Returns a property as text.
     * 
     * @param pPath names of the nodes below this one, then the name of the property
     * @return the value as string, "" if there is no such property
     */
    public String property(String... pPath) {
        Object tValue = getProperty(pPath);
        return tValue == null ? "" : tValue.toString();
    }

    /**
     * Returns a property as it was put.
     * 
     * @param pPath names of the nodes below this one, then the name of the property
     * @return the value or <code>null</code> if there is no such property
     */
    public Object getProperty(String... pPath) {
        if (pPath.length == 0) {
            return null;
        }
        FNode tNode = getNode(Arrays.copyOf(pPath, pPath.length - 1));
        if (tNode == null) {
            return null;
        }
        synchronized (tNode) {
            return tNode.mProperties.get(pPath[pPath.length - 1]);
        }
    }

    /**
     * Tells whether a property exists.
     * 
     * @param pPath names of the nodes below this one, then the name of the property
     * @return <code>true</code> if the property exists
     */
    public boolean containsPropertyName(String... pPath) {
        return getProperty(pPath) != null;
    }

    /**
     * Removes a property of this node.
     * 
     * @param pName name of the property
     */
    public synchronized void removeProperty(String pName) {
        mProperties.remove(pName);
    }

    /**
     * Removes all properties of this node.
     */
    public synchronized void clearProperties() {
        mProperties.clear();
    }

    /**
     * @return a copy of the properties of this node, in their order
     */
    public synchronized Map<String, Object> getAllPropertyEntries() {
        return new LinkedHashMap<String, Object>(mProperties);
    }

    /**
     * Merges the properties and child nodes of the given node into this node. Child nodes are
     * merged by name; nodes missing here are copied.
     * 
     * @param pNode node whose content is merged; it is not changed
     * @param pOverwrite <code>true</code> to replace properties that exist here, <code>false</code>
     *          to keep them
     */
    public void importNode(FNode pNode, boolean pOverwrite) {
        if (pNode == null || pNode == this) {
            return;
        }
        Map<String, Object> tProperties = pNode.getAllPropertyEntries();
        synchronized (this) {
            for (Map.Entry<String, Object> tEntry : tProperties.entrySet()) {
                if (pOverwrite || !mProperties.containsKey(tEntry.getKey())) {
                    mProperties.put(tEntry.getKey(), tEntry.getValue());
                }
            }
        }
        for (FNode tChild : pNode.getAllNodes()) {
            node(tChild.getName()).importNode(tChild, pOverwrite);
        }
    }

    /**
     * Makes a deep copy: new nodes, the same property values. The copy has no parent.
     * 
     * @return the copy
     */
    @Override
    public FNode clone() {
        FNode tCopy = new FNode(mName);
        tCopy.importNode(this, true);
        return tCopy;
    }

    /**
     * Reads a tree from a file and merges it into this node (see
     * {@link #importNode(FNode, boolean)}). The name of the file's root is not taken.
     * 
     * @param pFile file to read
     * @param pOverwrite <code>true</code> to replace properties that exist here
     * @return <code>true</code> if the file was read
     */
    public boolean load(String pFile, boolean pOverwrite) {
        try {
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
            tBuilder.setErrorHandler(new DefaultHandler());
            Element tRoot = tBuilder.parse(new File(pFile)).getDocumentElement();
            if (!NODE.equals(tRoot.getTagName())) {
                sLogger.warn("{} is no node file: root element is <{}>", pFile, tRoot.getTagName());
                return false;
            }
            FNode tLoaded = new FNode();
            fromXml(tRoot, tLoaded);
            importNode(tLoaded, pOverwrite);
            return true;
        } catch (Exception e) {
            sLogger.warn("loading {} failed: {}", pFile, e.toString());
            return false;
        }
    }

    /**
     * Writes this node and everything below it to a file, creating missing folders.
     * 
     * @param pFile file to write
     * @return <code>true</code> if the file was written
     */
    public boolean save(String pFile) {
        try {
            File tFile = new File(pFile);
            if (tFile.getAbsoluteFile().getParentFile() != null) {
                tFile.getAbsoluteFile().getParentFile().mkdirs();
            }
            Document tDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            tDocument.appendChild(toXml(tDocument));
            Transformer tTransformer = TransformerFactory.newInstance().newTransformer();
            tTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
            tTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            tTransformer.transform(new DOMSource(tDocument), new StreamResult(tFile));
            return true;
        } catch (Exception e) {
            sLogger.warn("saving {} failed: {}", pFile, e.toString());
            return false;
        }
    }

    private Element toXml(Document pDocument) {
        Element tElement = pDocument.createElement(NODE);
        tElement.setAttribute(NAME, mName);
        for (Map.Entry<String, Object> tEntry : getAllPropertyEntries().entrySet()) {
            Object tValue = tEntry.getValue();
            if (tValue instanceof CharSequence || tValue instanceof Number || tValue instanceof Boolean
                    || tValue instanceof Character || tValue instanceof Enum || tValue instanceof File) {
                Element tProperty = pDocument.createElement(PROPERTY);
                tProperty.setAttribute(NAME, tEntry.getKey());
                tProperty.setTextContent(tValue.toString());
                tElement.appendChild(tProperty);
            }
        }
        for (FNode tChild : getAllNodes()) {
            tElement.appendChild(tChild.toXml(pDocument));
        }
        return tElement;
    }

    private static void fromXml(Element pElement, FNode pNode) {
        for (Node tChild = pElement.getFirstChild(); tChild != null; tChild = tChild.getNextSibling()) {
            if (tChild instanceof Element) {
                Element tElement = (Element) tChild;
                if (NODE.equals(tElement.getTagName())) {
                    fromXml(tElement, pNode.node(tElement.getAttribute(NAME)));
                } else if (PROPERTY.equals(tElement.getTagName())) {
                    pNode.putProperty(tElement.getAttribute(NAME), tElement.getTextContent());
                }
            }
        }
    }
}
