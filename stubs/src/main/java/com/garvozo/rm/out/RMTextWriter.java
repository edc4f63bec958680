// Stand-in for the report engine's text outputs: CSV (one line per text row) and plain RTF.
package com.garvozo.rm.out;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;

public class RMTextWriter {

    /** One CSV line per text row of each page: a table row's cells, or a single cell for another text. */
    public static byte[] getBytesCSV(RMDocument doc) {
        StringBuilder csv = new StringBuilder();
        for (RMPage page : doc.getPages()) {
            for (List<String> row : page.getTextRows()) {
                List<String> cells = new ArrayList<>();
                for (String cell : row) {
                    boolean quote = cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r");
                    cells.add(quote ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
                }
                csv.append(String.join(",", cells)).append("\r\n");
            }
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An RTF document: one paragraph per text row with tab-separated cells, a page break between pages. */
    public static byte[] getBytesRTF(RMDocument doc) {
        StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}\\f0\\fs20\n");
        List<RMPage> pages = doc.getPages();
        for (int i = 0; i < pages.size(); i++) {
            if (i > 0) {
                rtf.append("\\page\n");
            }
            for (List<String> row : pages.get(i).getTextRows()) {
                for (int c = 0; c < row.size(); c++) {
                    rtf.append(c > 0 ? "\\tab " : "").append(escapeRTF(row.get(c)));
                }
                rtf.append("\\par\n");
            }
        }
        return rtf.append("}\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String escapeRTF(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\line ");
            } else if (c == '\r') {
                continue;
            } else if (c > 127) {
                sb.append("\\u").append((int) (short) c).append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
