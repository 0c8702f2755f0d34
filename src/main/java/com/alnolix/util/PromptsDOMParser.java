package com.alnolix.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *	This class encapsulates all methods necessary to parse prompts xml file.
 *
 *	Basically this class does the following tasks:
 *	<ol>
 *	<li> Retrieve xml documents via a parser.
 *	</ol>
 *
 */
public class PromptsDOMParser
{
    /**
     * Names compared case-insensitively through contain(), so whitespace text and comment nodes
     * are dropped wherever this list is checked.
     */
    public final String[] NODE_NAME_TO_SKIP = {"#text", "#comment"};
    /**
     * Regex matched against the whole element name, so "Lang", "Lang1" and "Lang12" qualify but
     * "Language" or "lang1" do not, because matching is case-sensitive.
     */
    public static final String PROMPTDEF_LANGUAGE_NAME = "Lang\\d*";


    /*
     * 	To parse xml documents
     */
    private DOMParser 	m_parser = null;

    /*
     * 	To hold xml object model
     */
    private Document	m_xmlDoc = null;


    /*
     * 	For logging purpose
     */
    private static Logger logger = null;

    //
    // Constructor(s)
    //


    public PromptsDOMParser()
    {
        // The logger is static but set lazily by the first instance; later instances reuse it.
        if (logger == null) {
            // For logging the calling class name
            logger = Logger.getLogger(PromptsDOMParser.this.getClass());
        }

        m_parser = new DOMParser();

        // Keep external entities and DTDs from being resolved
        try {
            // These three features turn off external entity and external DTD loading; if one is
            // rejected the constructor only logs it and the parser stays usable.
            m_parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            m_parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            m_parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException se) {
            logger.error("Xerces Error:", se);
        }
    }


    /*
     * 	To return the xerces parser
     */
    public DOMParser getParser() {
        return m_parser;
    }


    /*
     * 	To return xml document created during parsing
     */
    public Document getXmlDoc() {
        return m_xmlDoc;
    }


    /*
     * To check if a String contains in a list of Strings
     */
    public static boolean contain(String aKey, String [] aList) {
        // Condition check
        if (aKey == null || aList == null) {
            return false;
        }

        for (int i = 0; i < aList.length; i++) {
            if (aKey.equalsIgnoreCase(aList[i])) {
                return true;
            }
        }

        return false;
    }


    /*
     * 	Constructs a LinkedHashMap by a prompts xml file.
     *
     * 		The map would contain the following entries:
     *
     *		"lang1" 	- LangWrapper
     *		"lang2" 	- LangWrapper
     *		"lang..." 	- LangWrapper
     */
    public void parseXml(InputSource aSrc, LinkedHashMap<String, LangWrapper> outLangWrapperMap)
            throws SAXException, IOException {
        // On a parse or IO failure the parser is discarded and the exception is rethrown, so this
        // instance cannot parse again; a new PromptsDOMParser is needed.
        try {
            m_parser.parse(aSrc);

            m_xmlDoc = m_parser.getDocument();

            this.parseXml(m_xmlDoc, outLangWrapperMap);

        } catch (SAXException se) {
            m_parser = null;
            logger.error("Xerces Error:", se);

            throw se;
        } catch (IOException ioe) {
            m_parser = null;
            logger.error("File Error:", ioe);

            throw ioe;
        }
    }


    /*
     *	To parse prompts xml document
     */
    protected void parseXml(Document aXmlDoc, LinkedHashMap<String, LangWrapper> outLangWrapperMap) 	throws SAXException, IOException {
        // Condition check
        if (aXmlDoc == null || outLangWrapperMap == null) {
            return;
        }

        Element oE = null;

        oE = aXmlDoc.getDocumentElement();

        // Only direct children of the root are visited; deeper Lang elements are ignored.
        for (Node node = oE.getFirstChild(); node != null; node = node.getNextSibling()) {
            String langName = null;

            // Only <Lang...> nodes are parsed
            if (node.getNodeName().matches(PROMPTDEF_LANGUAGE_NAME)) {
                LangWrapper langWrapper = null;

                // Keys are lower-cased, so <Lang1> and a second <Lang1> later in the file share
                // one LangWrapper and their contents merge.
                langName = node.getNodeName().toLowerCase();

                // Reusing an existing entry keeps the map's first-insertion order and lets a
                // caller-supplied map accumulate across several files.
                if (outLangWrapperMap.containsKey(langName)) {
                    langWrapper = outLangWrapperMap.get(langName);
                } else {
                    langWrapper = new LangWrapper();
                    outLangWrapperMap.put(langName, langWrapper);
                }

                langWrapper.parse(node);
            }
        } // for outter
    }


    /**
     * 	To hold info of xml item
     */
    public class LangItemModuleWrapper {

        private String m_name;
        private Node   m_node;


        /*
         * 	Constructor(s)
         */

        public LangItemModuleWrapper(String aName) {
            setName(aName);
        }


        /*
         * 	Getter(s) & Setter(s)
         */

        public void setName(String aName) {
            m_name = aName;
        }


        public String getName() {
            return m_name;
        }


        public Node getNode() {
            return m_node;
        }


        public void setNode(Node aNode) {
            m_node = aNode;
        }

        /*
         * To get an attribute value by name
         */
        public String getAttributeValue(String aAttrName) {
            String  rc = null;

            // Condition check
            if (this.getNode() == null) {
                return rc;
            }

            NamedNodeMap attrs = this.getNode().getAttributes();

            if (attrs != null) {
                int attrlen = attrs.getLength();
                Node attr = null;
                for (int i = 0; i < attrlen; ++i) {
                    attr = attrs.item(i);
                    String key = attr.getNodeName();
                    if (key.equalsIgnoreCase(aAttrName)) {
                        rc = attr.getNodeValue();
                        break;
                    }
                }
            }

            return rc;
        }
    } // LangItemModuleWrapper


    /**
     * 	To hold info of xml item
     */
    public class LangItemWrapper {

        private String 		m_name;
        private Vector<Node>	m_nodeVector;
        // LinkedHashMap<String [ItemName_AttrID], LangItemModuleWrapper>
        private LinkedHashMap<String, LangItemModuleWrapper>   m_LangItemModuleWrapperMap;


        /*
         * 	Constructor(s)
         */

        public LangItemWrapper(String aName) {
            m_nodeVector = new Vector<Node>();

            setName(aName);

            m_LangItemModuleWrapperMap = new LinkedHashMap<String, LangItemModuleWrapper> ();
        }


        /*
         * 	Getter(s) & Setter(s)
         */

        public void setName(String aName) {
            m_name = aName;
        }


        public String getName() {
            return m_name;
        }


        public Vector<Node> getNodeVector() {
            return m_nodeVector;
        }


        public LinkedHashMap<String, LangItemModuleWrapper> getLangItemModuleWrapperMap() {
            return m_LangItemModuleWrapperMap;
        }

        /*
         * 	To return all map entries into vecotr
         */
        public Vector<String> getMapKeyEntries() {
            return new Vector<String>(this.getLangItemModuleWrapperMap().keySet());
        }


        /*
         * 	To parse log, prompts or translation xml file.
         */
        public void parse(Node aParentNode) {
            // Condition check
            if (aParentNode == null) {
                return;
            }

            // to check if prompts exist
            this.getNodeVector().add(aParentNode);

            // By default it contains #text & #comment nodes
            for (Node node = aParentNode.getFirstChild(); node != null; node = node.getNextSibling()) {
                LangItemModuleWrapper itemWrapper = null;

                String 	child_name = node.getNodeName();
                // <child name>_<id attribute value>, both lower case
                String  key        = null;
                // seqNum is local to one iteration and is never read, so it has no effect on the
                // result.
                Integer seqNum = 0;

                // To ignore operation
                if (contain(node.getNodeName(), NODE_NAME_TO_SKIP)) {
                    continue;
                }

                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    int attrlen = attrs.getLength();
                    Node attr = null;

                    for (int i = 0; i < attrlen; ++i) {
                        attr = attrs.item(i);

                        // Only the first attribute named id (any case) is used; children without
                        // one are not recorded in the map.
                        if (attr.getNodeName().equalsIgnoreCase("id")) {
                            // duplicated id removal rule
                            key = child_name.toLowerCase() + "_" + attr.getNodeValue().trim().toLowerCase();

                            if (this.getLangItemModuleWrapperMap().containsKey(key)) {
                                itemWrapper = this.getLangItemModuleWrapperMap().get(key);
                            } else {
                                itemWrapper = new LangItemModuleWrapper(key);
                                this.getLangItemModuleWrapperMap().put(key, itemWrapper);
                            }

                            // The node is replaced even when the key already exists, so the map's
                            // order comes from the first occurrence and its node from the last.
                            itemWrapper.setNode(node);
                            break;
                        }
                    } // for

                } // if

                // Increase seq#
                seqNum++;

            } // for

        } // parse

    } // LangItemWrapper


    /**
     * 	To hold all info inside each display
     */
    public class LangWrapper {

        // To hold main displays
        private Vector<Node>       	m_nodeVector;

        // Map displayName -- Display Object
        private LinkedHashMap<String, LangItemWrapper> m_LangItemWrapperMap;


        /*
         * 	Constructor(s)
         */
        public LangWrapper() {
            m_nodeVector          = new Vector<Node>();

            m_LangItemWrapperMap = new LinkedHashMap<String, LangItemWrapper> ();
        }


        /*
         * 	Getter(s) & Setter(s)
         */

        public LinkedHashMap<String, LangItemWrapper> getLangItemWrapperMap() {
            return m_LangItemWrapperMap;
        }

        public Vector<Node> getNodeVector() {
            return m_nodeVector;
        }


        /*
         * 	To return all map entries into vecotr
         */
        public Vector<String> getMapKeyEntries() {
            return new Vector<String>(this.getLangItemWrapperMap().keySet());
        }


        /*
         * 	To parse log or prompts xml file
         */
        public void parse(Node aParentNode) {
            LangItemWrapper	langItemWrapper = null;
            Node 		node	 = null;
            String 		key 	 = "";

            if (aParentNode == null) {
                return;
            }

            // to check if prompts exist
            this.getNodeVector().add(aParentNode);

            // By default it contains #text & #comment nodes
            for (node = aParentNode.getFirstChild(); node != null; node = node.getNextSibling()) {

                // To ignore operation
                if (contain(node.getNodeName(), NODE_NAME_TO_SKIP)) {
                    continue;
                }

                // Children are grouped by lower-cased element name; every element with that name
                // across all parsed Lang nodes feeds one LangItemWrapper.
                key = node.getNodeName().toLowerCase();

                // To cache or get LangItemWrapper
                if (this.getLangItemWrapperMap().containsKey(key)) {
                    langItemWrapper = this.getLangItemWrapperMap().get(key);
                } else {
                    langItemWrapper = new LangItemWrapper(key);
                    this.getLangItemWrapperMap().put(key, langItemWrapper);
                }

                langItemWrapper.parse(node);

            } // for main all displays finished

        } //parse

    } ////////////////////////////////////////// End of class LangWrapper


} //PromptsDOMParser
