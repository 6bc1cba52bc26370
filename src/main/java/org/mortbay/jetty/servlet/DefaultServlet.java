/*
 * Serves a web application's static files from its context's resource base. The request path is
 * joined and canonicalized, then refused outside the root or under WEB-INF or META-INF in any
 * letter case. A folder is redirected until its path ends in '/', then replaced by its first
 * welcome name that exists as a plain file. The file's bytes are streamed with a MIME type taken
 * from the final path.
 */
package org.mortbay.jetty.servlet;

import com.sun.javacard.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.util.URIUtil;

/**
 * Serves the files of a web application from its folder. A folder is answered with its first
 * welcome file; WEB-INF and META-INF are never served.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class DefaultServlet extends HttpServlet
{
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Resolving "." and ".." before the checks below means "/a/../WEB-INF/x" is tested as
        // "/WEB-INF/x".
        String path = URIUtil.canonicalPath(URIUtil.addPaths(request.getServletPath(), request.getPathInfo()));
        if (path == null || path.length() == 0)
            path = "/";
        String upper = path.toUpperCase();
        if (!path.startsWith("/") || upper.startsWith("/WEB-INF") || upper.startsWith("/META-INF"))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ContextHandler context = ((ContextHandler.Context) getServletContext()).getContextHandler();
        String base = context.getResourceBase();
        // Dropping the leading '/' makes the path relative to the resource base.
        FileConnection file = new FileConnection(base, path.substring(1));
        if (file.isDirectory())
        {
            // Welcome names are appended straight onto the path, so the folder path must end in
            // '/' first.
            if (!path.endsWith("/"))
            {
                ContextHandler.redirectToFolder(request, response);
                return;
            }
            FileConnection welcome = null;
            for (String name : context.getWelcomeFiles())
            {
                FileConnection candidate = new FileConnection(base, path.substring(1) + name);
                if (candidate.exists() && !candidate.isDirectory())
                {
                    welcome = candidate;
                    // The path gains the welcome name, so "/docs/" with "index.html" takes its
                    // MIME type from "/docs/index.html".
                    path = path + name;
                    break;
                }
            }
            if (welcome == null)
            {
                // A folder with no usable welcome file is refused rather than listed.
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            file = welcome;
        }
        if (!file.exists())
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext().getMimeType(path);
        if (type != null)
            response.setContentType(type);
        response.setContentLength((int) file.getLength());
        InputStream in = file.openInputStream();
        try
        {
            OutputStream out = response.getOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // The copy stops as soon as read returns 0 or -1.
            while ((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
        }
        finally
        {
            // Both the stream and the connection are closed even when the copy throws.
            in.close();
            file.close();
        }
    }
}
