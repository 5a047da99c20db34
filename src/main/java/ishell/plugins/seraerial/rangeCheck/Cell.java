package ishell.plugins.seraerial.rangeCheck;

import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * POI cell plus a position and values. The setters change only these fields, never the cell.
 */
public class Cell
{
	private HSSFCell cell;
	private int row;
	private int column;
	private double dData;
	private String sData;
	
	//*** setter/getter for the celldata ***	
	public void setCell(HSSFCell c){this.cell = c;}
	public HSSFCell getCell(){return this.cell;}
	
	//*** setter/getter for the double-data ***
	public void setDoubleData(double d){dData = d;}
	/**
	 * Used as a counter, for example 3.0 becomes 4.0.
	 */
	public void incDoubleData(){dData++;}
	public double getDoubleData(){return dData;}
	
	//*** setter/getter for the String data ***
	public void setStringData(String s){this.sData = s;}
	public String getStringData(){return this.sData;}
	
	//*** setter/getter for the row number ***
	public void setRow(int r){this.row = r;}
	/**
	 * Advances the row cursor by one.
	 */
	public void incRow(){this.row++;}
	public int getRow(){return this.row;}
	
	//*** setter/getter for the column number ***
	public void setColumn(int c){this.column = c;}
	public void incColumn(){this.column++;}
	public int getColumn(){return this.column;}
	
}
