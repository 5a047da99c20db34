/*
 * Owns one HSSF workbook. createNewFile builds the workbook, its three cell styles, the Overview
 * sheet and a DescriptionSheet; data sheets then come from createNewDataSheet and are filled
 * through fillRow. After that, doOverview summarises them and writeFile saves the workbook under
 * the current file name. createNewFile must run before the other methods because they all use wb,
 * and doOverview reads the data sheets in a single pass, so it belongs after the last data row.
 */
package ishell.plugins.seraerial.rangeCheck;

import ishell.util.Logging;

import java.io.FileOutputStream;

import org.apache.log4j.Category;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class XLSHandler {

    private static Category log = Logging.get(XLSHandler.class);

    private HSSFWorkbook wb;
    private OverviewSheet overview;
    private DescriptionSheet description;
    private String filename;

    /**
     * Created and passed to OverviewSheet, which does not keep it.
     */
    private HSSFCellStyle nodeStyle;
    private HSSFCellStyle dataStyle;
    private HSSFCellStyle legendStyle;

    public void setFilename(String filename) {
        this.filename = filename;
    }
    public String getFilename() {
        return this.filename;
    }

    public DescriptionSheet getDescriptionSheet() {
        return this.description;
    }


    /**
     * The styles must exist before the overview is built, because its constructor keeps the style
     * references. The file name set here is a fixed literal; Write File sets its own name first.
     */
    public void createNewFile() {
        wb = new HSSFWorkbook();
        setNodeStyle();
        setDataStyle();
        setLegendTopStyle();
        // The Overview sheet is created first, so it sits at index 0, which fillOverviewSheet
        // skips.
        overview = createNewOverviewSheet();
        description = createNewDescriptionSheet();
        setFilename("versuch_date" + ".xls");
    }

    private OverviewSheet createNewOverviewSheet() {
        HSSFSheet sheet = wb.createSheet("Overview");
        OverviewSheet temp = new OverviewSheet(nodeStyle, dataStyle, legendStyle);
        temp.setSheet(sheet);
        return temp;
    }

    private DescriptionSheet createNewDescriptionSheet() {
        return new DescriptionSheet(wb);
    }

    public DataSheet createNewDataSheet(String name) {
        return new DataSheet(wb, name);
    }

    public void fillRow(int srcID, double distance, int antennaType, int srcAddr, int lqi, int tPower, int seqNr, DataSheet sheet, int channel) {

        // Forwards every value unchanged to the given DataSheet; the sheet must not be null.
        sheet.fillRow(srcID, distance, antennaType, srcAddr, lqi, tPower, seqNr, channel);
        }

    /**
     * Any exception while opening or writing is caught and logged, and false is returned.
     */
    public boolean writeFile() {
        try{
            // The name is resolved against the working directory, and an existing file of that
            // name is replaced.
            FileOutputStream out = new FileOutputStream(getFilename());
            wb.write(out);
            out.close();
            return true;
        } catch(Exception e) {
            log.warn("Unable to write " + getFilename() + ": " + e, e);
            return false;
        }
    }

    /**
     * Legend first, so that rowcounter points at row 3 before data rows are written; since
     * rowcounter is never reset, a second call appends a new legend and summary below the first.
     */
    public void doOverview() {
        overview.createLegend();
        log.debug("Filling Overview-Sheet");
        overview.fillOverviewSheet(wb);

    }

    private void setNodeStyle() {
        // Node Style
        HSSFFont nodeFont = wb.createFont();
        nodeFont.setFontHeightInPoints((short)12);
        nodeFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        nodeStyle = wb.createCellStyle();
        nodeStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        nodeStyle.setFont(nodeFont);
    }

    private void setDataStyle() {
        // Datematrix Style
        HSSFFont dataFont = wb.createFont();
        dataFont.setFontHeightInPoints((short)10);
        dataFont.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
        dataStyle = wb.createCellStyle();
        dataStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        dataStyle.setFont(dataFont);
    }

    private void setLegendTopStyle() {
        // Legende Style
        HSSFFont legendFont = wb.createFont();
        legendFont.setFontHeightInPoints((short)10);
        legendFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        legendStyle = wb.createCellStyle();
        legendStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        legendStyle.setFont(legendFont);
        legendStyle.setFillPattern(HSSFCellStyle.FINE_DOTS);
        // With the FINE_DOTS fill pattern, this sets the colour shown behind the dots.
        legendStyle.setFillBackgroundColor(new HSSFColor.AQUA().getIndex());

    }


}
