/*
 * Shows a modal SWT dialog with a text field prefilled from setValue and OK and Cancel buttons.
 * open builds the shell, then runs its own event loop until the shell is disposed, and returns
 * whatever the OK handler stored in result, which stays null when the dialog is closed without a
 * valid OK.
 */
package uk.ac.ed.inf.reproma;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog asking for a number; open returns it on OK and null on Cancel or close.
 */
public class DoubleInputDialog extends Dialog {
	private double value;
	private Double result;

	public DoubleInputDialog(Shell parent) {
		super(parent);
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setTitle(String title) {
		setText(title);
	}

	public Double open() {
		final Shell dialog = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(getText());
		dialog.setLayout(new GridLayout(2, true));

		final Text field = new Text(dialog, SWT.BORDER);
		// Whole numbers are shown without a decimal part, so 3.0 appears as "3" while 0.5 appears
		// as "0.5".
		field.setText(value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value));
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// result is assigned only after a successful parse, so the shell is disposed
					// only on valid input; surrounding blanks are ignored.
					result = Double.valueOf(field.getText().trim());
					dialog.dispose();
				} catch (NumberFormatException ex) {
					// Not a number: the dialog stays open.
					field.selectAll();
					field.setFocus();
				}
			}
		});

		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});

		// Pressing Enter in the field acts as a click on OK.
		dialog.setDefaultButton(ok);
		dialog.pack();
		dialog.open();
		Display display = getParent().getDisplay();
		// Blocks the caller until OK, Cancel or the close box disposes the shell.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return result;
	}
}
