/*
 * Writes a "Description" sheet for an experiment: its ID, the free-text description, a column
 * header and then one row per sensor node, found by following the chain from the NodeSequence's
 * first node through getNextNode. The counter is incremented before each row is created, so row 0
 * stays empty. The ID goes in row 1, the description in row 2, the header in row 3 and the nodes
 * from row 4 on. A second fillSheet call continues the counter and writes below the earlier rows.
 */
package ishell.plugins.seraerial.rangeCheck;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DescriptionSheet {
	private HSSFSheet sheet;
	private int rowcounter;

	public DescriptionSheet(HSSFWorkbook workbook)
	{
		sheet = workbook.createSheet("Description");
		rowcounter = 0;
	}

	public void fillSheet(String description, String strExpID, NodeSequence nodeSequence)
	{
		incRowCounter();
		HSSFRow row = sheet.createRow(getRowCounter());
		row.createCell((short) 1).setCellValue("ID of experiment:");
		row.createCell((short) 2).setCellValue(strExpID);

		incRowCounter();
		row = sheet.createRow(getRowCounter());
		row.createCell((short) 1).setCellValue("Description:");
		row.createCell((short) 2).setCellValue(description);

		incRowCounter();
		row = sheet.createRow(getRowCounter());
		row.createCell((short) 1).setCellValue("NodeID/TYPE");
		row.createCell((short) 2).setCellValue("Antenne");
		row.createCell((short) 3).setCellValue("Startchannel");
		row.createCell((short) 4).setCellValue("NextNode");
		row.createCell((short) 5).setCellValue("Channelmode");
		row.createCell((short) 6).setCellValue("Packets");
		row.createCell((short) 7).setCellValue("Power Min");
		row.createCell((short) 8).setCellValue("Power Max");
		row.createCell((short) 9).setCellValue("X");
		row.createCell((short) 10).setCellValue("Y");
		row.createCell((short) 11).setCellValue("Z");

		// nextNode is kept one step ahead of actualNode so each node's row can show its
		// successor's address. With an empty sequence both stay null and only the three leading
		// rows are written.
		SensorNode actualNode = nodeSequence.getFirstNode();
		SensorNode nextNode = nodeSequence.getFirstNode();
		if(actualNode != null)
			nextNode = actualNode.getNextNode();

		while(actualNode != null)
		{
			incRowCounter();
			row = sheet.createRow(getRowCounter());
			// Node values are turned into text by string concatenation, so numbers land in this
			// sheet as strings, unlike in DataSheet. Column 0 stays empty in every row.
			row.createCell((short) 1).setCellValue("Knoten "+ actualNode.getNodeID() + " (" + actualNode.getNodeType() +  "):" );
			row.createCell((short) 2).setCellValue(""+actualNode.getAntennaType());
			row.createCell((short) 3).setCellValue(""+actualNode.getChannel());
			if(nextNode != null)
				row.createCell((short) 4).setCellValue(""+nextNode.getNodeAddr());
			else
				row.createCell((short) 4).setCellValue("-1");
			row.createCell((short) 5).setCellValue(""+actualNode.getChannelHoppingMode());
			row.createCell((short) 6).setCellValue(""+actualNode.getPacketNumber());
			row.createCell((short) 7).setCellValue(""+actualNode.getMinTransmittingPower());
			row.createCell((short) 8).setCellValue(""+actualNode.getMaxTransmittingPower());
			row.createCell((short) 9).setCellValue(""+actualNode.getXCoord());
			row.createCell((short) 10).setCellValue(""+actualNode.getYCoord());
			row.createCell((short) 11).setCellValue(""+actualNode.getZCoord());
			
			actualNode = actualNode.getNextNode();
			if(nextNode != null)
				nextNode = actualNode.getNextNode();

		}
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
