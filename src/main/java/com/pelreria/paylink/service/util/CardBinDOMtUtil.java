/*
 * Parses XML from a stream into a DOM and runs XPath queries against it. getDocument builds the
 * Document with external entity and DTD loading switched off. getNode and getNodeList evaluate an
 * expression relative to a given node. All three log failures and return null instead of throwing
 * checked exceptions.
 */
package com.pelreria.paylink.service.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Card Bin Document Util
 * 
 */
public class CardBinDOMtUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(CardBinDOMtUtil.class);

    /**
     * Utility method to get the document from input stream.
     * 
     * @param in
     * @return
     */
    public static Document getDocument(InputStream in)
    {
        Document doc = null;
        try
        {
            // A fresh factory is built on each call; if the parser rejects one of these features,
            // the ParserConfigurationException is caught below and null is returned.
            DocumentBuilderFactory contentFactory = DocumentBuilderFactory.newInstance();
            contentFactory.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            contentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            contentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            contentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            contentFactory.setExpandEntityReferences(false);
            DocumentBuilder contentBuilder = contentFactory.newDocumentBuilder();
            doc = contentBuilder.parse(in);
        }
        catch (SAXException | IOException | ParserConfigurationException e)
        {
            LOG.error("Problem occured when creating Document from input stream", e);
        }
        finally
        {
            try
            {
                // The stream is closed in every case, so the caller cannot read from it
                // afterwards.
                in.close();
            }
            catch (IOException e)
            {
                LOG.error("CardBinDocumentUtil.getDocument: Failed to close InputStream: ", e);
            }
        }

        return doc;
    }

    /**
     * returning Node for provide xpath
     * 
     * @param node
     * @param xp
     * @return
     */
    public static Node getNode(Node node, String xp)
    {
        try
        {
            // Nothing is cached: the factory, the XPath object and the compiled expression are
            // rebuilt on every call.
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile(xp);
            // Yields the first match in document order, or null when nothing matches; a malformed
            // expression is logged and also gives null.
            return (Node) expr.evaluate(node, XPathConstants.NODE);
        }
        catch (XPathExpressionException e)
        {
            LOG.error("Problem occured when fetching node for given document xpath", e);
        }

        return null;
    }

    /**
     * Returns node list for provided xpath
     * 
     * @param node
     * @param xp
     * @return
     */
    public static NodeList getNodeList(Node node, String xp)
    {
        try
        {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile(xp);
            // A malformed expression is logged and gives null, whereas a valid expression with no
            // matches gives an empty list.
            return (NodeList) expr.evaluate(node, XPathConstants.NODESET);

        }
        catch (XPathExpressionException e)
        {
            LOG.error("Problem occured when fetching nodelist for given xpath", e);
        }

        return null;
    }
}
