/*
 * Contract to import settings from an uploaded file or a raw stream, and to export them as a
 * string for a servlet request.
 */
package com.pelreria.paylink.service;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartFile;

public interface ImportExportSettingsService {

    public void importSettings(MultipartFile file);

    public void importSettings(InputStream stream);

    public String exportSettings(HttpServletRequest httpRequest);
}
