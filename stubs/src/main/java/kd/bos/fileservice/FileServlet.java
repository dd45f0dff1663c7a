/* Stand-in for the hosting platform: its file servlets, upload to and download from the temp-file cache and the attachment file service. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * POST /tempfile/upload.do?name= and /attachment/upload.do?name= store the body and answer {url} / {path, id}: an
 * attachment also gets its bd_attachment record (number, name, status "B"), whose id a record's attachment field takes;
 * GET /tempfile/download.do?id= and /attachment/download.do?path= answer the file's bytes, 404 when there is none.
 */
public class FileServlet extends HttpServlet {
    private static final int KEEP_SECONDS = 3600;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = param(req, "name");
        Map<String, Object> answer;
        if (name == null || name.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "name is required");
            return;
        } else if ("/tempfile/upload.do".equals(req.getRequestURI())) {
            answer = Map.of("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, req.getInputStream(), KEEP_SECONDS));
        } else if ("/attachment/upload.do".equals(req.getRequestURI())) {
            String number = UUID.randomUUID().toString();
            String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/upload/" + number + "/" + name, req.getInputStream()));
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            file.set("number", number);
            file.set("name", name);
            file.set("status", "B");
            SaveServiceHelper.save(new DynamicObject[]{file});
            answer = Map.of("path", path, "id", file.getPkValue());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(JSON.toJSONString(answer));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = param(req, "name");
        InputStream in = null;
        if ("/tempfile/download.do".equals(req.getRequestURI())) {
            in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(req.getRequestURL() + "?" + req.getQueryString());
        } else if ("/attachment/download.do".equals(req.getRequestURI()) && (name = param(req, "path")) != null) {
            try {
                in = FileServiceFactory.getAttachmentFileService().getInputStream(name);
            } catch (UncheckedIOException | IllegalArgumentException e) {
                // no such file: 404
            }
        }
        if (in == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (InputStream file = in) {
            resp.setContentType(name == null ? null : getServletContext().getMimeType(name));
            file.transferTo(resp.getOutputStream());
        }
    }

    /** A parameter of the query string only: the body is the file, never a form. */
    private static String param(HttpServletRequest req, String key) {
        for (String pair : String.valueOf(req.getQueryString()).split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
