// Stand-in for the report engine's spreadsheet output: one sheet per page, one row per text row, by Apache POI (XLSX or XLS).
package com.garvozo.rm.out;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.garvozo.rm.shape.RMDocument;

public class RMExcelWriter {

    /** The report as an XLSX workbook, or as an XLS (Excel 97) workbook when xlsx is false. */
    public static byte[] getBytes(RMDocument doc, boolean xlsx) {
        try (Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook()) {
            for (int i = 0; i < doc.getPageCount(); i++) {
                Sheet sheet = workbook.createSheet("Page " + (i + 1));
                List<List<String>> rows = doc.getPage(i).getTextRows();
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(r);
                    List<String> cells = rows.get(r);
                    for (int c = 0; c < cells.size(); c++) {
                        Cell cell = row.createCell(c);
                        String text = cells.get(c);
                        if (text.matches("-?(0|[1-9]\\d{0,14})(\\.\\d+)?")) {
                            cell.setCellValue(Double.parseDouble(text));
                        } else {
                            cell.setCellValue(text);
                        }
                    }
                }
            }
            if (doc.getPageCount() == 0) {
                workbook.createSheet("Page 1");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write workbook", e);
        }
    }
}
