/*
 * Downloads a brand archive from a URL and unpacks it into a branding directory. updateBrand
 * stores the target directory in the static destination field. downloadBrandingZip then saves the
 * archive under the pg.root system property, and extractFolder writes its entries below
 * destination with the top-level version folder removed. Because destination is shared static
 * state, extractFolder depends on updateBrand having set it first, and concurrent calls overwrite
 * each other's target.
 */
package com.pelreria.paylink.service.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TO Check for latest Brand versions for a merchant and update.
 * 
 *
 */
public class BrandManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(BrandManagerUtil.class);
    private static final int BUFFER_SIZE = 4096;
    /**
     * Read by extractFolder in place of its destinationPath argument; it stays null until
     * updateBrand assigns it.
     */
    private static String destination;
  

    /**
     * Extracts a zip file specified by the zipFile into the current destination
     * directory (directories are created if they do not exist)
     * 
     * @param zipFile
     * @param destinationPath
     * @throws IOException
     */
    public static void extractFolder(File zipFile, String destinationPath)
            throws ZipException, IOException {

        // Extracting Brand Version From zip file name
        String brandVersion = zipFile.getName().replace(".zip", "").trim();
        //Removing Temp\webapp if template path given for tomcat application server
        destination = destination.replaceAll("(?i)TEMP\\\\WEBAPP", "");
        // By this point destination has lost any TEMP\WEBAPP segment, matched case-insensitively;
        // the "." child canonicalises to destination itself and serves as the containment root.
        File destinationDir = new File(destination, ".");
        ZipFile zip = new ZipFile(zipFile);

        Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
            String currentEntry = entry.getName();
            // Drops the version folder from entry paths: for brand-2.zip, the entry
            // brand-2/css/site.css is written to destination/css/site.css. replace removes every
            // occurrence of that text, not only a leading one.
            currentEntry = currentEntry.replace(brandVersion + "/", "");
            File destFile = new File(destination, currentEntry);

            // Canonical paths resolve .. segments, so an entry such as ../x.txt fails this check;
            // the archive is closed before the ZipException leaves the method.
            if (!isWithinDirectory(destinationDir, destFile)) {
                zip.close();
                throw new ZipException("Entry is outside of the target directory: " + entry.getName());
            }

            // Only the parent folders are created here; a directory entry itself is not made, but
            // its folder appears once a file inside it is written.
            if (destFile.getParentFile() != null) {
                File destinationParent = destFile.getParentFile();
                // Create directory if not exists
                destinationParent.mkdirs();

                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(
                            zip.getInputStream(entry));
                    int currentByte;
                    // establishing a buffer for read and write
                    byte data[] = new byte[BUFFER_SIZE];
                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            BUFFER_SIZE);

                    // read returns up to BUFFER_SIZE bytes per call and -1 at the end, and only
                    // the count actually read is written.
                    while ((currentByte = is.read(data, 0, BUFFER_SIZE)) != -1) {
                        dest.write(data, 0, currentByte);
                    }

                    dest.flush();
                    dest.close();
                    is.close();
                }
            }

        }
        zip.close();
    }

    /**
     * Returns true when the file's canonical path equals the directory's, or starts with it plus a
     * separator; the separator stops a sibling such as /brand-old from passing as inside /brand.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(directoryPath)) {
            return true;
        }
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        return filePath.startsWith(directoryPath);
    }


    /**
     * Always returns false; an IOException from extraction is logged at debug level, while
     * download failures escape as RuntimeException.
     */
    public static boolean updateBrand(String brandingServiceUrl, String brandingLocation) {

        destination = brandingLocation;
        
        if(isExist(brandingServiceUrl))
        {
            
        }
        File brandZip = downloadBrandingZip(brandingServiceUrl);

        try {
            extractFolder(brandZip, brandingLocation);
        } catch (IOException e) {
            LOG.debug("ERROR" + e.getMessage());
        }

        return false;
    }
    
    /**
     * Returns true when no file named after the URL's last path segment exists in the user.dir
     * directory, whereas downloadBrandingZip writes under pg.root.
     */
    private static boolean isExist(String brandingServiceUrl)
    {
        String[] tokens = brandingServiceUrl.trim().split("/");
        String BrandVersion = tokens[tokens.length - 1].trim();
        File brandZip = new File(System.getProperty("user.dir") + "/" + BrandVersion);
       
        if(brandZip.exists())
            return false;
        
        return true;        
    }
 
    /**
     * Saves the response body as pg.root/<last URL segment>, so .../brands/brand-2.zip becomes
     * brand-2.zip. It throws RuntimeException when no connection is returned, when GET cannot be
     * set, or when reading or writing fails.
     */
    private static File downloadBrandingZip(String brandingServiceUrl) {
        String[] tokens = brandingServiceUrl.trim().split("/");        
        String BrandVersion = tokens[tokens.length - 1].trim();
        
        File brandZip = new File(System.getProperty("pg.root") + "/" + BrandVersion);
        
        HttpURLConnection connection = HttpConnectionUtil.getHttpURLConnection(brandingServiceUrl);

        if (connection == null) {
            throw new RuntimeException(
                    "Invalid URL (or) unable to make connection to the Brand.zip : " + brandingServiceUrl);
        }

        try {
            connection.setRequestMethod("GET");

        } catch (ProtocolException e) {
            throw new RuntimeException("Protocal Exception while setting parameters to HTTPs connection ");
        }

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(brandZip);
            FileUtils.copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException("Problem while while downloading Brand.Zip : " + brandingServiceUrl);
        } finally {
            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input be closed.
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                LOG.error("CardBinUtil.downLoadCardBinZip: Failed to close OutputStream: ", e);
            }
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                LOG.error("CardBinUtil.downLoadCardBinZip: Failed to close OutputStream: ", e);
            }
        }

        return brandZip;
    }
    
}
