/*
 * Builds one sheet of measurement records in an HSSF (Excel 97–2003) workbook. The constructor
 * adds the sheet, sets nine column widths and writes a header row at index 0. Each fillRow call
 * then appends one record in the row below the last one. The row counter is the only state and
 * both use it, so records follow the header in call order.
 */
package ishell.plugins.seraerial.rangeCheck;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DataSheet {
	private HSSFSheet sheet;
	private int rowcounter;

	public DataSheet(HSSFWorkbook workbook, String sheetname)
	{
		// POI column widths are counted in 1/256 of a character width, so 3*unit makes column 0
		// about three characters wide and 9*unit makes the Distance column about nine.
		int unit = 256;
		sheet = workbook.createSheet(sheetname);
		rowcounter = 0;

		HSSFRow row = sheet.createRow(rowcounter);

		sheet.setColumnWidth((short)0, (short)(3*unit));
		sheet.setColumnWidth((short)1, (short)(6*unit));
		sheet.setColumnWidth((short)2, (short)(6*unit));
		sheet.setColumnWidth((short)3, (short)(7*unit));
		sheet.setColumnWidth((short)4, (short)(7*unit));
		sheet.setColumnWidth((short)5, (short)(7*unit));
		sheet.setColumnWidth((short)6, (short)(9*unit));
		sheet.setColumnWidth((short)7, (short)(5*unit));
		sheet.setColumnWidth((short)8, (short)(8*unit));
		
		row.createCell((short) 0).setCellValue("#");
		row.createCell((short) 1).setCellValue("SeqNo");
		row.createCell((short) 2).setCellValue("SrcID");
		row.createCell((short) 3).setCellValue("SrcAddr");
		row.createCell((short) 4).setCellValue("Aerial");
		row.createCell((short) 5).setCellValue("Power");
		row.createCell((short) 6).setCellValue("Distance");
		row.createCell((short) 7).setCellValue("LQI");
		row.createCell((short) 8).setCellValue("Channel");
		
	}

	public void fillRow(int srcID, double distance, int aerial, int srcAddr, int LQI, int txPower, int seqNr, int rxChannel)
	{
		// The counter is incremented before createRow so that row 0 keeps the header; the first
		// record lands in row 1, the second in row 2.
		incRowCounter();
		HSSFRow row = sheet.createRow(getRowCounter());		
		// Column 0 only holds a placeholder under the "#" header. The values follow the header's
		// column order, not the parameter order.
		row.createCell((short) 0).setCellValue("-");
		row.createCell((short) 1).setCellValue(seqNr);
		row.createCell((short) 2).setCellValue(srcID);
		row.createCell((short) 3).setCellValue(srcAddr);
		row.createCell((short) 4).setCellValue(aerial);
		row.createCell((short) 5).setCellValue(txPower);
		row.createCell((short) 6).setCellValue(distance);
		row.createCell((short) 7).setCellValue(LQI);
		row.createCell((short) 8).setCellValue(rxChannel);
		
		
	}
	
	
	private int getRowCounter()
	{
		return rowcounter;
	}
	
	private void incRowCounter()
	{
		rowcounter++;
	}
	
	
	
	
}
