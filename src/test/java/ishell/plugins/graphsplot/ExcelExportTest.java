package ishell.plugins.graphsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ishell.device.MessagePacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class ExcelExportTest {

	private static HSSFWorkbook read(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return new HSSFWorkbook(in);
		} finally {
			in.close();
		}
	}

	/** A device's csv (two records of a 2-dimensional packet) lands in its sheet as numbers. */
	@Test
	public void deviceExportWritesTheNumbers() throws Exception {
		Plot plot = new Plot(null, 1);
		XnmPacket xnm = new XnmPacket();
		// src 7, interval 100 ms, time 1 s 0 ms, dimension 2, count 2, records (10,-3) (20,4)
		xnm.parse(new MessagePacket(105, new byte[] { 0, 7, 0, 100, 0, 0, 0, 1, 0, 0, 2, 2,
				0, 10, -1, -3, 0, 20, 0, 4 }));
		plot.rx(xnm);
		File xls = File.createTempFile("export", ".xls");
		try {
			plot.getDevice(7).export_excel(new ExcelExport(xls), false);
			HSSFSheet sheet = read(xls).getSheet("Device 7");
			double[][] expected = { { 1000, 1000, 100, 2, 2, 10, -3 }, { 1100, 1000, 100, 2, 2, 20, 4 } };
			for (int r = 0; r < 2; r++)
				for (int c = 0; c < 7; c++)
					assertEquals(expected[r][c], sheet.getRow(r).getCell(c).getNumericCellValue(), 0);
			assertNull(sheet.getRow(1).getCell(7));
			assertNull(sheet.getRow(2));
		} finally {
			plot.shutdown();
			xls.delete();
		}
	}

	/** Save view writes the points in view, and after Clear not a single row. */
	@Test
	public void viewExportAfterClearHasNoRow() throws Exception {
		Plot plot = new Plot(null, 2);
		XnmPacket xnm = new XnmPacket();
		// src 8, interval 100 ms, time 1 s 0 ms, dimension 1, count 1, value 42
		xnm.parse(new MessagePacket(105, new byte[] { 0, 8, 0, 100, 0, 0, 0, 1, 0, 0, 1, 1, 0, 42 }));
		plot.rx(xnm);
		iSenseDevice device = plot.getDevice(8);
		File xls = File.createTempFile("view", ".xls");
		try {
			device.save_view();
			device.export_excel(new ExcelExport(xls), true);
			assertEquals(42, read(xls).getSheet("Device 8").getRow(0).getCell(1).getNumericCellValue(), 0);
			plot.clear(device);
			device.save_view();
			device.export_excel(new ExcelExport(xls), true);
			assertNull(read(xls).getSheet("Device 8").getRow(0));
		} finally {
			plot.shutdown();
			xls.delete();
		}
	}

	/** Save view writes every curve in its own column, also where the curves hold other times. */
	@Test
	public void viewExportKeepsEachCurveInItsColumn() throws Exception {
		Plot plot = new Plot(null, 3);
		XnmPacket one = new XnmPacket(), two = new XnmPacket();
		// src 9, interval 100 ms, time 1 s 0 ms, dimension 1, count 1, value 5
		one.parse(new MessagePacket(105, new byte[] { 0, 9, 0, 100, 0, 0, 0, 1, 0, 0, 1, 1, 0, 5 }));
		// time 1 s 50 ms, dimension 2, count 1, record (6, 7)
		two.parse(new MessagePacket(105, new byte[] { 0, 9, 0, 100, 0, 0, 0, 1, 0, 50, 2, 1, 0, 6, 0, 7 }));
		plot.rx(one);
		plot.rx(two);
		iSenseDevice device = plot.getDevice(9);
		File xls = File.createTempFile("view", ".xls");
		try {
			device.save_view();
			device.export_excel(new ExcelExport(xls), true);
			HSSFSheet sheet = read(xls).getSheet("Device 9");
			double[][] expected = { { 1000, 5 }, { 1050, 6, 7 } };
			for (int r = 0; r < 2; r++)
				for (int c = 0; c < expected[r].length; c++)
					assertEquals(expected[r][c], sheet.getRow(r).getCell(c).getNumericCellValue(), 0);
			assertNull(sheet.getRow(0).getCell(2));
		} finally {
			plot.shutdown();
			xls.delete();
		}
	}

	/**
	 * Comment lines take no row, text stays text, empty fields stay empty, the csv starts at the
	 * given cell, and selecting a sheet again adds to it.
	 */
	@Test
	public void csvRulesAndSheetSelection() throws Exception {
		File csv = File.createTempFile("export", ".csv");
		File xls = File.createTempFile("export", ".xls");
		try {
			PrintWriter out = new PrintWriter(csv);
			out.print("# header\na,1.5,,x y\n");
			out.close();
			ExcelExport ee = new ExcelExport(xls);
			ee.selectWorksheet("A");
			ee.addCsvFile(2, 1, csv, ',', "#");
			ee.selectWorksheet("B");
			ee.selectWorksheet("A");
			ee.addCsvFile(0, 0, csv, ',', "#");
			ee.save();
			HSSFWorkbook wb = read(xls);
			assertEquals(2, wb.getNumberOfSheets());
			HSSFRow row = wb.getSheet("A").getRow(2);
			assertEquals("a", row.getCell(1).getStringCellValue());
			assertEquals(1.5, row.getCell(2).getNumericCellValue(), 0);
			assertNull(row.getCell(3));
			assertEquals("x y", row.getCell(4).getStringCellValue());
			assertEquals("a", wb.getSheet("A").getRow(0).getCell(0).getStringCellValue());
			assertNull(wb.getSheet("A").getRow(1));
			assertNull(wb.getSheet("A").getRow(3));
		} finally {
			csv.delete();
			xls.delete();
		}
	}
}
