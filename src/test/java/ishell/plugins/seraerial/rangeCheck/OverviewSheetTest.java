package ishell.plugins.seraerial.rangeCheck;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * The overview that "write File" puts before the data sheets of a measurement.
 */
public class OverviewSheetTest {

	/** Writes the file as "write File" does and gives each data row of its overview. */
	private static String overview(XLSHandler xls) throws Exception {
		File file = File.createTempFile("overview", ".xls");
		try {
			xls.setFilename(file.getPath());
			xls.doOverview();
			xls.writeFile();
			HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(file)).getSheet("Overview");
			StringBuilder rows = new StringBuilder();
			for (int r = 3; sheet.getRow(r) != null; r++) {
				HSSFRow row = sheet.getRow(r);
				for (int c = 1; c < 16; c++) {
					HSSFCell cell = row.getCell(c);
					if (cell != null)
						rows.append(c).append('=').append(c < 3 ? cell.getStringCellValue()
								: String.valueOf(cell.getNumericCellValue())).append(' ');
				}
				rows.append('\n');
			}
			return rows.toString();
		} finally {
			file.delete();
		}
	}

	@Test
	public void keepsEveryPowerGroupOfARow() throws Exception {
		XLSHandler xls = new XLSHandler();
		xls.createNewFile();
		DataSheet node1 = xls.createNewDataSheet("Node 1");
		// node 2, 10 m away, heard at -30 dBm twice (LQI 100, 120) and at 0 dBm once (LQI 200)
		xls.fillRow(2, 10, 0, 2, 100, -30, 1, node1, 11);
		xls.fillRow(2, 10, 0, 2, 120, -30, 2, node1, 11);
		xls.fillRow(2, 10, 0, 2, 200, 0, 3, node1, 11);
		assertEquals("1=Node 2 2=Node 1 3=10.0 4=2.0 9=1.0 10=110.0 15=200.0 \n", overview(xls));
	}

	@Test
	public void writesEachSheetsGroupWithItsOwnNameAndDistance() throws Exception {
		XLSHandler xls = new XLSHandler();
		xls.createNewFile();
		DataSheet node1 = xls.createNewDataSheet("Node 1");
		DataSheet node2 = xls.createNewDataSheet("Node 2");
		// one power per sheet, two nodes on the first; node 3's sheet stays empty
		xls.createNewDataSheet("Node 3");
		xls.fillRow(2, 10, 0, 2, 100, -30, 1, node1, 11);
		xls.fillRow(3, 20, 0, 3, 100, -30, 2, node1, 11);
		xls.fillRow(1, -7, 0, 1, 200, 0, 1, node2, 11);
		assertEquals("1=Node 2 2=Node 1 3=10.0 4=1.0 10=100.0 \n" + "1=Node 3 2=Node 1 3=20.0 4=1.0 10=100.0 \n"
				+ "1=Node 1 2=Node 2 3=7.0 9=1.0 15=200.0 \n", overview(xls));
	}

	@Test
	public void exportsMoreRowsThanAShortHolds() throws Exception {
		XLSHandler xls = new XLSHandler();
		xls.createNewFile();
		DataSheet node1 = xls.createNewDataSheet("Node 1");
		for (int i = 0; i < 32768; i++)
			xls.fillRow(2, 10, 0, 2, 100, -30, i, node1, 11);
		assertEquals("1=Node 2 2=Node 1 3=10.0 4=32768.0 10=100.0 \n", overview(xls));
	}
}
