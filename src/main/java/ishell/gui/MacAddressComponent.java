package ishell.gui;

import ishell.device.MacAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * One cell holding a label and a text field with a MAC address in hex ("0x" is optional).
 */
public class MacAddressComponent extends Composite {

	private Text text;

	public MacAddressComponent(Composite parent, String label) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		setLayout(layout);
		new Label(this, SWT.NONE).setText(label + ":");
		text = new Text(this, SWT.BORDER);
		GridData data = new GridData();
		data.widthHint = 160;
		text.setLayoutData(data);
	}

	/**
	 * Throws NumberFormatException when the field holds no hex number of up to 16 digits.
	 */
	public MacAddress getMac() {
		return new MacAddress(Long.parseUnsignedLong(text.getText().trim().replaceFirst("^0[xX]", ""), 16));
	}

	public void setMac(MacAddress mac) {
		text.setText(mac.toString());
	}
}
