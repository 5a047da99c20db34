package ishell.plugins.graphsplot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Builds an Excel workbook (one worksheet per device) from csv files and writes it to one file.
 */
public class ExcelExport {
	private File file;
	private HSSFWorkbook workbook = new HSSFWorkbook();
	private HSSFSheet sheet;

	/**
	 * Opens the destination once, so a file that can't be written fails here, before any sheet is
	 * built.
	 */
	public ExcelExport(File file) throws IOException {
		this.file = file;
		new FileOutputStream(file).close();
	}

	/**
	 * Selects the worksheet of this name, creating it if the workbook has none yet.
	 */
	public void selectWorksheet(String name) {
		sheet = workbook.getSheet(name);
		if(sheet==null)
			sheet = workbook.createSheet(name);
	}

	/**
	 * Copies a csv file into the selected worksheet, its first field at (row, column). Numbers
	 * become numeric cells, other text string cells, empty fields stay empty. Lines starting with
	 * commentPrefix are skipped and take no row.
	 */
	public void addCsvFile(int row, int column, File csv, char separator, String commentPrefix) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(csv));
		try {
			String line;
			while((line = reader.readLine())!=null) {
				if(line.startsWith(commentPrefix))
					continue;
				HSSFRow sheetRow = sheet.getRow(row);
				if(sheetRow==null)
					sheetRow = sheet.createRow(row);
				String[] fields = line.split(Pattern.quote(String.valueOf(separator)));
				for(int f=0; f<fields.length; f++) {
					String text = fields[f].trim();
					if(text.length()==0)
						continue;
					try {
						sheetRow.createCell(column+f).setCellValue(Double.parseDouble(text));
					} catch(NumberFormatException e) {
						sheetRow.createCell(column+f).setCellValue(text);
					}
				}
				row++;
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Writes the whole workbook to the file, replacing what an earlier save wrote.
	 */
	public void save() throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			workbook.write(out);
		} finally {
			out.close();
		}
	}
}
