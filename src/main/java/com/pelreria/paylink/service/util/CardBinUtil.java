/*
 * Builds an issuer to range type to BIN range map from a CardBins.xml file inside a downloaded
 * archive. downloadCardBinZip fetches the archive into pg.root. getCardBinDOM parses the first
 * matching XML entry. getCardBinEntityList walks each Issuer, asks the repository for the known
 * range types and collects the RangeMin/RangeMax pairs for each. The parsed document is kept in
 * the cardBinDOM field, which getCardBinRangeType reads, so that helper only works after
 * getCardBinEntityList has assigned it.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.persist.entity.CardbinRangeTypeEntity;
import com.pelreria.paylink.persist.repo.CardBinRangeTypeRepo;
import com.pelreria.paylink.service.dto.CardBinRangeDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Utility to load card bin ranges from the downloaded card bin archive.
 * 
 * 
 */
public class CardBinUtil
{

    private static final Logger LOG = LoggerFactory.getLogger(CardBinUtil.class);
    /**
     * Assigned on each getCardBinEntityList call and read by the range lookups that follow it.
     */
    private Document cardBinDOM;
    private CardBinRangeTypeRepo rangeTypeRepo;
    private static final String CARDBIN_ZIP_FILE_URL = "https://downloads.example/download/Cardbins.zip";
    private static final String CARDBIN_XML = "CardBins.xml";
    /**
     * Joined around an issuer name, so Visa gives //Issuer[text()='Visa']/parent::CardDataIssuer;
     * a name that contains an apostrophe yields an expression that fails to compile.
     */
    private static final String ISSUER_XPATH = "//Issuer[text()='";
    private static final String ISSUER_PARENT_XPATH = "/parent::CardDataIssuer";

    private static final String RANGE_MAX_NODE_NAME = "RangeMax";
    private static final String RANGE_MIN_NODE_NAME = "RangeMin";

    /**
     * Constructor
     * 
     * @param rangeTypeRepo
     */
    public CardBinUtil(CardBinRangeTypeRepo rangeTypeRepo)
    {
        this.rangeTypeRepo = rangeTypeRepo;
    }

    /**
     * Get CardbinEntity List
     * 
     * @return
     */
    public Map<String, Map<String, List<CardBinRangeDTO>>> getCardBinEntityList()
    {
        // The TreeMap keeps issuers, and the range types of each issuer, in natural string order;
        // an issuer listed twice is rebuilt and its earlier map is replaced.
        Map<String, Map<String, List<CardBinRangeDTO>>> cardBinRanges = new TreeMap<String, Map<String, List<CardBinRangeDTO>>>();

        cardBinDOM = getCardBinDOM();

        List<String> issuers = new ArrayList<String>();
        if (cardBinDOM != null)
        {
            // Collects the text of every Issuer element anywhere in the document, in document
            // order.
            NodeList issuerList = cardBinDOM.getElementsByTagName("Issuer");

            for (int i = 0; i < issuerList.getLength(); i++)
            {
                Node cardDataIssuer = issuerList.item(i);
                issuers.add(cardDataIssuer.getTextContent());

            }
        }

        if (cardBinDOM != null)
        {

            for (String issuer : issuers)
            {
                String issuerXPath = ISSUER_XPATH + issuer + "']";
                Node issuerNode = CardBinDOMtUtil.getNode(cardBinDOM, issuerXPath);

                // An issuer whose lookup fails, such as a name with an apostrophe, gets no entry
                // at all.
                if (issuerNode != null)
                {
                    Map<String, List<CardBinRangeDTO>> cardbinRangeType = new TreeMap<String, List<CardBinRangeDTO>>();
                    cardBinRanges.put(issuer, cardbinRangeType);
                    getCardBinRangeType(issuer.toString(), cardbinRangeType);
                }
            }
        }
        return cardBinRanges;
    }

    /**
     * Fetching CardBin Range Type under the CardDataIssuer
     * 
     * @param issuer
     * @param cardbinRangeType
     */
    private void getCardBinRangeType(String issuer, Map<String, List<CardBinRangeDTO>> cardbinRangeType)
    {
        String issuerXPath = ISSUER_XPATH + issuer + "']" + ISSUER_PARENT_XPATH;
        // The repository is queried again for each issuer, and every range type it returns is
        // tried against the document.
        List<CardbinRangeTypeEntity> issuerTypeList = rangeTypeRepo.findAll();

        for (CardbinRangeTypeEntity rangeTypeEntity : issuerTypeList)
        {
            String rangeType = rangeTypeEntity.getRangeType();
            // Spaces are removed to form the element name, so the range type Credit Card looks up
            // .../CardDataIssuer/CreditCard/CardDataRange.
            NodeList issuerRangeNodeList = CardBinDOMtUtil.getNodeList(cardBinDOM, issuerXPath + "/"
                    + rangeType.replace(" ", "") + "/CardDataRange");

            // A range type with no matching CardDataRange is left out of the issuer's map rather
            // than mapped to an empty list.
            if (issuerRangeNodeList.getLength() > 0)
            {
                List<CardBinRangeDTO> ranges = new ArrayList<CardBinRangeDTO>();
                cardbinRangeType.put(rangeType, ranges);
                getCardBinRanges(issuerRangeNodeList, ranges);
            }
        }
    }

    /**
     * Fetching Card Bin RangeMin and RangeMax
     * 
     * @param cardRangeNodeList
     * @param cardBinRanges
     */
    private void getCardBinRanges(NodeList cardRangeNodeList, List<CardBinRangeDTO> cardBinRanges)
    {
        CardBinRangeDTO cardBinRangeDTO = null;
        for (int i = 0; i < cardRangeNodeList.getLength(); i++)
        {
            cardBinRangeDTO = new CardBinRangeDTO();
            Node cardRange = cardRangeNodeList.item(i);
            // Child nodes include whitespace text nodes; only elements named exactly RangeMin or
            // RangeMax are read, and a later duplicate overwrites an earlier one.
            NodeList minMaxList = cardRange.getChildNodes();

            for (int j = 0; j < minMaxList.getLength(); j++)
            {
                Node node = minMaxList.item(j);

                if (node.getNodeName().equals(RANGE_MAX_NODE_NAME))
                {
                    // parseInt throws NumberFormatException for non-numeric text, surrounding
                    // whitespace or values above 2147483647, and that ends the whole build.
                    cardBinRangeDTO.setMax(Integer.parseInt(node.getTextContent()));
                }
                else if (node.getNodeName().equals(RANGE_MIN_NODE_NAME))
                {
                    cardBinRangeDTO.setMin(Integer.parseInt(node.getTextContent()));
                }
            }
            cardBinRanges.add(cardBinRangeDTO);
        }
    }

    /**
     * This method downloads Cardbins, extracts it and loads it in to DOM.
     */
    public Document getCardBinDOM()
    {
        Document cardBinDOM = null;

        // Called outside the try, so a RuntimeException from the download reaches the caller
        // instead of being logged here.
        File cardbinZip = downloadCardBinZip();
        ZipFile zipFile = null;

        try
        {
            zipFile = new ZipFile(cardbinZip);
            Enumeration<? extends ZipEntry> entry = zipFile.entries();
            ZipEntry zipEntry;
            while (entry.hasMoreElements())
            {
                zipEntry = entry.nextElement();
                // Matches the first entry whose name ends with CardBins.xml, in any folder; if
                // there is none, or any exception occurs while reading, null is returned.
                if (zipEntry.getName().endsWith(CARDBIN_XML))
                {
                    cardBinDOM = CardBinDOMtUtil.getDocument(zipFile.getInputStream(zipEntry));
                    break;
                }
            }
        }

        catch (Exception e)
        {
            LOG.error("Problem occured when extracting CardBin.zip", e);
        }
        finally
        {
            if (zipFile != null)
                try
                {
                    zipFile.close();
                }
                catch (IOException e)
                {
                    LOG.error("Problem occured when extracting CardBin.zip", e);
                }
        }
        return cardBinDOM;
    }

    /**
     * Downloads Card Bin.
     */
    public static File downloadCardBinZip()
    {
        // A fixed path under the pg.root system property, shared by every caller.
        File cardbinZip = new File(System.getProperty("pg.root") + File.separator + "CardBins.zip");

        // A cached file is reused as is and never refreshed.
        if (cardbinZip.exists())
        {
            return cardbinZip;
        }

        HttpsURLConnection connection = HttpConnectionUtil
                .getHttpsURLConnection(CARDBIN_ZIP_FILE_URL);

        if (connection == null)
        {
            throw new RuntimeException("Invalid card bin URL. Unable to update from repository: "
                    + CARDBIN_ZIP_FILE_URL);
        }
        try
        {
            // Base64 auth is set and setRequestProperty is set for the https URL connection.
            connection.setRequestMethod("GET");
            String userpass = "anonymous:support@vendor.example";
            // Builds a Basic authorization header from the fixed user:password text,
            // Base64-encoded from its bytes in the platform default charset.
            String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
            connection.setRequestProperty("Authorization", basicAuth);
        }
        catch (ProtocolException e)
        {
            throw new RuntimeException("Card bin url cannot be accessed using GET method.");
        }

        InputStream in = null;
        FileOutputStream out = null;
        // The body is written to a .part file first, so an interrupted download never leaves a
        // file at the cached path, which the exists check would otherwise reuse.
        File partFile = new File(cardbinZip.getPath() + ".part");
        try
        {
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            FileUtils.copy(in, out);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Problem while while downloading CardBins.Zip : " + CARDBIN_ZIP_FILE_URL, e);
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
                LOG.error("CardBinUtil.downLoadCardBinZip: Failed to close OutputStream: ", e);
            }
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException e)
            {
                LOG.error("CardBinUtil.downLoadCardBinZip: Failed to close OutputStream: ", e);
            }
        }

        // renameTo reports failure by returning false rather than throwing; the .part file then
        // stays on disk.
        if (!partFile.renameTo(cardbinZip))
        {
            throw new RuntimeException("Problem while while downloading CardBins.Zip : " + CARDBIN_ZIP_FILE_URL);
        }

        return cardbinZip;
    }

}
