/*
 * Builds the summary sheet of the workbook: createLegend sizes the columns and writes a two-row
 * header, then fillOverviewSheet reads the data sheets from index 2 onward and writes one packet
 * count and rounded average LQI for each run of rows that share a node and a power. All methods
 * share the rowcounter cursor, which createLegend leaves at row 3. So setSheet must come first,
 * then createLegend, then fillOverviewSheet. Each output row holds the node label, sheet name and
 * distance in columns 1 to 3, packet counts in columns 4 to 9 and LQI averages in columns 10 to
 * 15, one column per power level.
 */
package ishell.plugins.seraerial.rangeCheck;

import ishell.util.Logging;

import org.apache.log4j.Category;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

public class OverviewSheet {
		private static Category log = Logging.get(OverviewSheet.class);
	
	    /**
	     * Must be set through setSheet before createLegend or fillOverviewSheet, since both write
	     * to it.
	     */
	    public HSSFSheet sheet;
	    /**
	     * Row cursor shared by every writing method; createLegend moves it from 0 to 3 and
	     * fillOverviewSheet advances it once per new output row. It is never reset, so a second
	     * createLegend call writes below earlier content.
	     */
	    private int rowcounter = 0;
	    private HSSFCellStyle dataStyle;
	    private HSSFCellStyle legendStyle;

	    /**
	     * nodeStyle is accepted but not kept; only the data and legend styles are used.
	     */
	    public OverviewSheet(HSSFCellStyle nodeStyle, HSSFCellStyle dataStyle, HSSFCellStyle legendStyle) {
	        this.dataStyle = dataStyle;
	        this.legendStyle = legendStyle;
	    }

	    private void incRowCounter() {
	        rowcounter++;
	    }

	    private int getRowCounter() {
	        return rowcounter;
	    }

	    public void setSheet(HSSFSheet sheet) {
	        this.sheet = sheet;
	    }

	    public void createLegend() {
	        // POI column widths are in 1/256 of a character, so the columns get 4, 8, 8, 9 and 5
	        // characters.
	        int width_unit = 256;

	        sheet.setColumnWidth((short)(0), (short)(width_unit * 4));
	        sheet.setColumnWidth((short)(1), (short)(width_unit * 8));
	        sheet.setColumnWidth((short)(2), (short)(width_unit * 8));
	        sheet.setColumnWidth((short)(3), (short)(width_unit * 9));

	        for (int i = 4; i < 16; i++) {
	            sheet.setColumnWidth((short)(i), (short)(width_unit * 5));

	        }
	        // Erste Legende
	        incRowCounter();
	        // Row 0 stays empty; the group titles go in row 1.
	        HSSFRow row = sheet.createRow(getRowCounter());

	        row.createCell((short) (4)).setCellValue("Packets");
	        row.getCell((short)(4)).setCellStyle(this.getLegendStyle());
	        row.createCell((short) (10)).setCellValue("LQI");
	        row.getCell((short)(10)).setCellStyle(this.getLegendStyle());

	        // Packets spans columns 4 to 9 and LQI spans columns 10 to 15, the same columns
	        // writePacketLqi fills for the six power levels.
	        sheet.addMergedRegion(new Region(getRowCounter(), (short)(4), getRowCounter(), (short)(9)));
	        sheet.addMergedRegion(new Region(getRowCounter(), (short)(10), getRowCounter(), (short)(15)));

	        incRowCounter();

	        HSSFRow headerRow = sheet.createRow(getRowCounter());
	        headerRow.createCell((short) (1)).setCellValue("From");
	        headerRow.createCell((short) (2)).setCellValue("To");
	        headerRow.createCell((short) (3)).setCellValue("Distance");
	        // These labels match the cases in writePacketLqi: -30 maps to columns 4 and 10, and so
	        // on down to 0, which maps to 9 and 15.
	        headerRow.createCell((short) (4)).setCellValue("-30");
	        headerRow.createCell((short) (5)).setCellValue("-24");
	        headerRow.createCell((short) (6)).setCellValue("-18");
	        headerRow.createCell((short) (7)).setCellValue("-12");
	        headerRow.createCell((short) (8)).setCellValue("-6");
	        headerRow.createCell((short) (9)).setCellValue("-0");
	        headerRow.createCell((short) (10)).setCellValue("-30");
	        headerRow.createCell((short) (11)).setCellValue(" -24");
	        headerRow.createCell((short) (12)).setCellValue("-18");
	        headerRow.createCell((short) (13)).setCellValue("-12");
	        headerRow.createCell((short) (14)).setCellValue("-6");
	        headerRow.createCell((short) (15)).setCellValue("-0");

	        // Column 0 has no header cell, so the loop starts at 1; every cell from 1 to 15 was
	        // created above, so getCell finds each one.
	        for (int i = 1; i < 16; i++) {
	            headerRow.getCell((short)(i)).setCellStyle(this.getLegendStyle());
	        }
	        // Leaves rowcounter at 3, the first row fillOverviewSheet writes to.
	        incRowCounter();
	    }

	    /**
	     * Consecutive rows with equal node (cell 2) and power (cell 5) form one group, whose
	     * packet count and LQI sum (cell 7) grow until either value changes; the finished group is
	     * then written at rowcounter. A node change starts a new output row, while a power change
	     * only moves to other columns of the same row. Example: node 5 at -30 with LQI 100, 110
	     * and 120, followed by node 5 at -24, writes 3 in column 4 and 110.0 in column 10, and the
	     * next group fills columns 5 and 11.
	     */
	    public void fillOverviewSheet(HSSFWorkbook wb) {
	        double node;
	        double nodePrev = 0;
	        // Because nodePrev starts at 0, the first row falls into the last branch whatever
	        // powerPrev holds, and it opens the first group with one packet.
	        double powerPrev = 1;
	        double power;
	        double lqiCounter = 0;
	        double distance = 0;
	        int packetCounter = 0;
	        String sheetName = "";
	        // sheet name and distance of the open group, which it is written with when it closes
	        String groupSheetName = "";
	        double groupDistance = 0;
	        // Set to 1 at the start of each sheet after the first and cleared after any row, so it
	        // marks only the first row of a later sheet.
	        int firstToFill = 0;

	        //Jedes Sheet durchsuchen (erstes Sheet ist die Overview)
	        for (int i = 2; i < wb.getNumberOfSheets(); i++) {
	        	log.debug("sheet:"+i);
	            // Index 0 is the Overview sheet that XLSHandler creates first; because the loop
	            // starts at 2, index 1 is skipped too.
	            HSSFSheet sheet = wb.getSheetAt(i);
	            // von erster Zeile bis zur letzten durchsuchen
	            sheetName = wb.getSheetName(i);
	            if(i>2){
	            	firstToFill =1;
	            }
	            // Row 0 of each data sheet is skipped, and reading stops at the first missing row,
	            // so rows after a gap are not read.
	            for (int j = 1; j < sheet.getPhysicalNumberOfRows(); j++) {
	                HSSFRow actualRow = sheet.getRow(j);
	                
	                if (actualRow == null) {
	                    break;
	                }
	                // Cells 2, 5 and 6 of each data row must exist and hold numbers.
	                node        = actualRow.getCell((short)(2)).getNumericCellValue();
	                power       = actualRow.getCell((short)(5)).getNumericCellValue();
	                distance    = actualRow.getCell((short)(6)).getNumericCellValue();
	                // On a node change together with a power change, the old group is written, a
	                // new group starts with this row, and output moves to a new row.
	                if (node != nodePrev && power != powerPrev && nodePrev != 0) {
	                	// neuer Knoten   && neue Leistung
	                    	log.debug("writePacket Current Power:" + powerPrev);
	                    	log.debug( "packetCounter" + packetCounter );
	                	    log.debug( "LQI Counter" + lqiCounter );
	                	    //Daten fuer eine bestimmte Leistung sind complett
	                    writeFromTo(nodePrev, groupSheetName, groupDistance);
	                    // writeFromTo must run first because it creates the row, which
	                    // writePacketLqi only fetches.
	                    writePacketLqi(powerPrev, packetCounter, lqiCounter);
	                    //jetzt mit neuer Leistung von vorn beginnen zu zaehlen
	                    packetCounter = 1;
	                    //Erste LQI
	                    lqiCounter = actualRow.getCell((short)(7)).getNumericCellValue();
	                    //neue Zeile
	                    rowcounter++;
	                    firstToFill =0;
	                    
	                    nodePrev    = node;
	                    powerPrev   = power;
	                    
	                } else if (node != nodePrev && power == powerPrev && nodePrev != 0) {
	                	// neuer Knoten    && gleiche Leistung
	                    
	                    writeFromTo(nodePrev, groupSheetName, groupDistance);
	                    writePacketLqi(powerPrev, packetCounter, lqiCounter);
	                    packetCounter = 1;
	                    
	                    //Erste LQI
	                    lqiCounter = actualRow.getCell((short)(7)).getNumericCellValue();
	              	    //neue Zeile
	                    rowcounter++;
	                    firstToFill =0;
	                    
	                    nodePrev    = node;
	                    powerPrev   = power;
	                } else if (node == nodePrev && power != powerPrev && nodePrev != 0) {
	                	// gleicher Knoten und neue Leistung
	                	
	                    writeFromTo(nodePrev, groupSheetName, groupDistance);
	                    writePacketLqi(powerPrev, packetCounter, lqiCounter);
	                    packetCounter = 1;
	                    
	                    //Erste LQI
	                    lqiCounter = actualRow.getCell((short)(7)).getNumericCellValue();
	                    // Same node with a new power normally stays on the current row; only on
	                    // the first row of a later sheet does it move to a new row, so that
	                    // sheet's name and distance get their own row.
	                    if(firstToFill==1){
	                    	rowcounter++;
	                    }
	                    firstToFill =0;
	                    
	                    nodePrev    = node;
	                    powerPrev   = power;
	                } else {
	                	// gleicher Knoten und gleiche Leistung
	                    packetCounter++;
	                    // Same node and power: the packet is counted and its LQI added to the
	                    // running sum.
	                    lqiCounter += actualRow.getCell((short)(7)).getNumericCellValue();
	                    
	                    firstToFill =0;

	                    nodePrev    = node;
	                    powerPrev   = power;
	                }
	                // Updated after every row, so when a group closes these hold the sheet name
	                // and distance of its last row.
	                groupSheetName = sheetName;
	                groupDistance = distance;
	            }// For-Schleife fuer ein Sheet

	        }// For-Schleife fuer alle Sheets

	        // Flushes the last open group after all sheets, with its own sheet name and distance.
	        // This also runs when no data row was read.
	        writeFromTo(nodePrev, groupSheetName, groupDistance);
	        writePacketLqi(powerPrev, packetCounter, lqiCounter);
	    }
	    /**
	     * Creates the row at rowcounter unless it is there already, keeping the groups written to
	     * it, and stores the distance as a positive value.
	     */
	    private void writeFromTo(double node, String sheetName, double distance){
	        HSSFRow row = sheet.getRow(rowcounter) != null ? sheet.getRow(rowcounter) : sheet.createRow(rowcounter);
	        // Cells 1 to 3 are recreated on each call, so on a row shared by several power groups
	        // the last group's sheet name and distance remain.
	        row.createCell((short) (1)).setCellValue("Node " + (int)node);
	        row.createCell((short) (2)).setCellValue(sheetName);
	        if(distance < 0){
	        	distance = distance *-1;
	        }
	        row.createCell((short) (3)).setCellValue(distance);

	        // Styles setzen
	        row.getCell((short)(1)).setCellStyle(this.getDataStyle());
	        row.getCell((short)(2)).setCellStyle(this.getDataStyle());
	        row.getCell((short)(3)).setCellStyle(this.getDataStyle());
	    }
	    private void writePacketLqi(double power, double packetCounter, double lqiCounter){
	        int columnPackets = 0;
	        int columnLqi     = 0;

	        // Power is truncated to int, and each of the six levels picks its Packets and LQI
	        // columns to match the header; any other value leaves both columns at 0.
	        switch ((int)power) {
	            case -30: columnPackets = 4; columnLqi = 10; break;
	            case -24: columnPackets = 5; columnLqi = 11; break;
	            case -18: columnPackets = 6; columnLqi = 12; break;
	            case -12: columnPackets = 7; columnLqi = 13; break;
	            case -6:  columnPackets = 8; columnLqi = 14; break;
	            case  0:  columnPackets = 9; columnLqi = 15; break;
	        }

	        // Fetches without creating, so writeFromTo must already have created this row.
	        HSSFRow row = sheet.getRow(rowcounter);
	        // Rundung auf eine Nachkommerstelle
	        double lqiAvg = Math.round(lqiCounter / packetCounter*10)/10.0;
	        log.debug("Packets:" + packetCounter);
	        log.debug( "packetColumn:" + columnPackets );
	        row.createCell((short) (columnPackets)).setCellValue(packetCounter);
	        row.createCell((short) (columnLqi)).setCellValue(lqiAvg);
	        row.getCell((short)(columnPackets)).setCellStyle(this.getDataStyle());
	        row.getCell((short)(columnLqi)).setCellStyle(this.getDataStyle());
	    }

	    private HSSFCellStyle getDataStyle() {
	        return dataStyle;
	    }

	    private HSSFCellStyle getLegendStyle() {
	        return legendStyle;
	    }

}
