/*
 * Holds a fixed number of label/text-field pairs, addressed by index from 0 to size−1, and lays
 * them out as a two-column form. Any index outside that range throws
 * ArrayIndexOutOfBoundsException.
 */
package ishell.plugins.seraerial.rangeCheck;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FormularPanel {

	private JLabel[] labels;
	private JTextField[] textFields;
	private int size;
	public FormularPanel(int size)
	{
		this.size = size;
		labels = new JLabel[this.size];
		textFields = new JTextField[this.size];
		for(int i = 0; i < this.size; i++)
		{
			labels[i] = new JLabel();
			textFields[i] = new JTextField();
		}
	}
	
	public String getTextOfField(int fieldnumber)
	{
		return textFields[fieldnumber].getText();
	}
	
	public void setTextInField(int fieldnumber, String text)
	{
		textFields[fieldnumber].setText(text);
	}
	
	public void defineTextFieldAt(int fieldNumber, String fieldText, int labelWidth, int labelHeight, int fieldWidth, int fieldHeight)
	{
		labels[fieldNumber].setText(fieldText);
		labels[fieldNumber].setPreferredSize(new Dimension(labelWidth, labelHeight));
		textFields[fieldNumber].setPreferredSize(new Dimension(fieldWidth, fieldHeight));
	}
	
	/**
	 * Each call builds a new panel around the same label and field objects. A Swing component has
	 * only one parent, so a second call moves them into the new panel. GridLayout(size, 2) places
	 * each label to the left of its field.
	 */
	public JPanel getFormular(int preferredWidth, int preferredHeight)
	{
		JPanel panel = new JPanel();
		for(int i = 0; i < size; i++)
		{

			panel.add(labels[i]);
			panel.add(textFields[i]);
		}
		panel.setLayout(new GridLayout(size,2));
		panel.setPreferredSize(new java.awt.Dimension(preferredWidth, preferredHeight));
		
		return panel;
	}

}
