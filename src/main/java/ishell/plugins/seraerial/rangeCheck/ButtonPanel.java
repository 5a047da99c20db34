package ishell.plugins.seraerial.rangeCheck;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Fixed-size set of buttons, created empty and then defined by index.
 */
public class ButtonPanel
{
	private JButton[] buttons;

	private int numberOfButtons;
	
	/*
	* constructor for creating buttons array
	* @param int	number of buttons
	*/
	public ButtonPanel(int num)
	{
		this.numberOfButtons = num;
		buttons = new JButton[this.numberOfButtons];
		
		for(int i = 0;i<this.numberOfButtons;i++)
		{
			buttons[i] = new JButton();
		}
	}
	
	/*
	* method for defining a button with text & layout & listener
	* @param int				index in array
	* @param String			name of the button
	* @param int				width of the button
	* @param int				height of the button
	* @param ButtonsListener	the listener of the button
	*/
	public void defineButtonAt(int index,String text,int w,int h, ButtonListener buttons_listener)
	{
			// index must be below the count given to the constructor. Each call adds the listener
			// again.
			buttons[index].setText(text);
			buttons[index].addActionListener(buttons_listener);
			buttons[index].setPreferredSize(new Dimension(w,h));
	}
	
	/*
	* method for getting a JPanel with the defined buttons
	* @param int	number for the layout of this panel 0 = FlowLayout; 1 = GridLayout...
	* @return JPanel the panel with the buttons
	*/	
	public JPanel getButtonPanel(int layoutN)
	{
		JPanel newButtonPanel = new JPanel();
		for(int i = 0;i<getNumberOfButtons();i++)
		{
			newButtonPanel.add(buttons[i]);

		}
		
		switch(layoutN){
			case 0:	newButtonPanel.setLayout(new FlowLayout());break;
			// Rows are count/2 with 2 columns, so 8 buttons give 4 rows of 2. Other values keep
			// JPanel's default FlowLayout.
			case 1: newButtonPanel.setLayout(new GridLayout(getNumberOfButtons()/2, 2));break;
			default:break;
		}
		return newButtonPanel;
	}
	
	private int getNumberOfButtons(){return numberOfButtons;}

}
