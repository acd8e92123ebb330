// Replacement for xUtils 2's RequestParams (not served by any registry): query-string and body parameters, encoded as UTF-8.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<String[]> queryStringParams = new ArrayList<String[]>();
    // {name, String value} or {name, File, mime type}, in the order they were added
    private final List<Object[]> bodyParams = new ArrayList<Object[]>();
    private boolean hasFile;

    public void addQueryStringParameter(String name, String value) {
        queryStringParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file, String mimeType) {
        // Files go into the same ordered list as the text parameters, so two files under one name
        // are both sent, while xUtils keeps files in a map keyed by name, where the later file
        // replaces the earlier one.
        bodyParams.add(new Object[]{name, file, mimeType});
        hasFile = true;
    }

    public boolean hasFile() {
        return hasFile;
    }

    /** The query-string parameters as name=value&amp;... ("" when none). */
    public String getQueryString() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] param : queryStringParams) {
            append(sb, param[0], param[1]);
        }
        return sb.toString();
    }

    /** The text body parameters as name=value&amp;... ("" when none). */
    public String getBodyString() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Object[] param : bodyParams) {
            if (!(param[1] instanceof File)) {
                append(sb, (String) param[0], (String) param[1]);
            }
        }
        return sb.toString();
    }

    /** Writes every body parameter as multipart/form-data with the given boundary. */
    public void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Object[] param : bodyParams) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(param[0]).append("\"");
            if (param[1] instanceof File) {
                File file = (File) param[1];
                head.append("; filename=\"").append(file.getName()).append("\"\r\n");
                head.append("Content-Type: ").append(param[2]).append("\r\n\r\n");
                out.write(head.toString().getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                head.append("\r\n\r\n");
                if (param[1] != null) {
                    head.append(param[1]);
                }
                out.write(head.toString().getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    private static void append(StringBuilder sb, String name, String value) throws IOException {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(name, "UTF-8")).append('=');
        if (value != null) {
            sb.append(URLEncoder.encode(value, "UTF-8"));
        }
    }
}
