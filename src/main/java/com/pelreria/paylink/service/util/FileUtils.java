/*
 * Static helpers read whole files into a String or a line-joined StringBuilder, stream bytes from
 * one source to another, and build download locations and base URLs from a servlet request. The
 * two copy methods chain: the File overload opens both streams, hands them to the stream overload,
 * then closes them itself. Both download-path methods create a "downloads" folder under a root
 * directory on demand and resolve a file name inside it. Read and copy failures are logged or
 * dropped rather than thrown, except for a missing file in fileToString.
 */
package com.pelreria.paylink.service.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This file is responsible to provide utility to read,write and copy file.
 */
public abstract class FileUtils {
    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Chunk size in bytes for the stream copy; a 3000-byte input takes reads of 1024, 1024 and 952
     * bytes, then a final read returning -1.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Sizes the buffer from available() and reads once; on an IOException the empty string is
     * returned, so callers cannot tell a failed read from an empty file.
     */
    public static String getFileContent(File infile) {
        String content = "";
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(infile);
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);

            // Bytes are decoded with the platform default charset.
            content = new String(buffer);
        } catch (IOException e) {
            LOG.error("Error occure while reading from file : " + infile.getAbsolutePath(), e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Neither stream is closed here, so the caller owns both; the loop ends when read returns -1,
     * and flush pushes any buffered bytes out.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int n = input.read(buf);
        while (n >= 0) {
            output.write(buf, 0, n);
            n = input.read(buf);
        }
        output.flush();
    }

    public static void copy(File source, File target) {
        if (!source.exists()) {
            LOG.error("File {} doesn't exist", source.getAbsolutePath());
        }
        FileInputStream fins = null;
        FileOutputStream fouts = null;
        try {
            fins = new FileInputStream(source);
            fouts = new FileOutputStream(target);
            copy(fins, fouts);
        } catch (IOException e) {
        } finally {
            if (fins != null) {
                try {
                    fins.close();
                } catch (IOException e) {
                }
            }
            if (fouts != null) {
                try {
                    fouts.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Every line, including the last, gets "<br />" appended and loses its terminator, so a file
     * holding "a\nb" yields "a<br />b<br />".
     */
    public static StringBuilder fileToString(File textFile)
        throws FileNotFoundException {
        if (!textFile.exists()) {
            throw new FileNotFoundException("File does not exist: " + textFile);
        }

        StringBuilder contents = new StringBuilder();
        try {
            BufferedReader input = new BufferedReader(new FileReader(textFile));
            try {
                String line = null;
                while ((line = input.readLine()) != null) {
                    contents.append(line);
                    contents.append("<br />");
                }
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return contents;
    }

    public static File getDownloadFilePath(HttpServletRequest request, String fileName) {
        // getRealPath("") maps the web application root to a filesystem directory, under which the
        // downloads folder is placed.
        String downloadFilePath = request.getSession().getServletContext().getRealPath("") + File.separator + "downloads";
        File dir = new File(downloadFilePath);
        if (!dir.exists()) {
            // mkdir creates only the last path level, so the root must already exist; its result
            // is not checked.
            dir.mkdir();
        }

        return new File(dir.getAbsolutePath(), fileName);
    }

    public static File getDownloadFilePath(String path, String fileName) {
        String downloadFilePath = path + File.separator + "downloads";
        File dir = new File(downloadFilePath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        return new File(dir.getAbsolutePath(), fileName);
    }

    public static String getBaseURL(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

}
