/*
 * Drives the SPKIMain window without a user: it fires selection events on menu items, cancels the
 * file dialogs they open with synthetic Escape keys, and checks auto-indent, both compute actions
 * on the shared example and the report of a parse error. Widgets are found by their position in
 * the shell, so the test depends on the window's layout order.
 */
package uk.ac.ed.inf.reproma;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import parsers.spki.SPKIModelTest;

public class SPKIMainTest {
	private static void click(Menu menu, int item) {
		menu.getItem(item).notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks an item that opens a modal file dialog, pressing Escape until the dialog is gone. */
	private static void clickAndCancel(Menu menu, int item) {
		Display display = Display.getCurrent();
		boolean[] closed = {false};
		// The modal dialog runs its own event loop, so this timer keeps firing every 500 ms inside
		// it and posts an Escape press and release until the dialog is gone.
		display.timerExec(500, new Runnable() {
			public void run() {
				if (closed[0]) return;
				Event escape = new Event();
				escape.type = SWT.KeyDown;
				escape.character = SWT.ESC;
				escape.keyCode = SWT.ESC;
				display.post(escape);
				escape.type = SWT.KeyUp;
				display.post(escape);
				display.timerExec(500, this);
			}
		});
		click(menu, item);
		// click returns only once the dialog has closed; the flag stops the timer from
		// rescheduling itself.
		closed[0] = true;
	}

	@Test
	public void computesBothMetricsFromTheWindow() {
		SPKIMain window = new SPKIMain();
		window.createContents();
		try {
			TabFolder tabs = (TabFolder) window.shell.getChildren()[0];
			StyledText source = (StyledText) tabs.getItem(0).getControl();
			StyledText solution = (StyledText) tabs.getItem(1).getControl();
			Text statusLog = (Text) ((Group) window.shell.getChildren()[1]).getChildren()[0];
			Menu file = window.shell.getMenuBar().getItem(0).getMenu();
			Menu compute = window.shell.getMenuBar().getItem(1).getMenu();

			click(file, 0);
			assertTrue(source.getEnabled());
			clickAndCancel(file, 1);
			clickAndCancel(file, 2);
			assertTrue(statusLog.getText().endsWith("Open action canceled.\nSave action canceled.\nSaving to a file canceled.\n"));
			source.setText("  a");
			source.setCaretOffset(3);
			// With the caret after "  a", the new line is expected to receive the same two leading
			// spaces.
			source.insert("\n");
			assertEquals("  a\n  ", source.getText());

			source.setText(SPKIModelTest.EXAMPLE);
			click(compute, 0);
			assertTrue(statusLog.getText().contains("Read 5 certificates"));
			// Estimates vary between runs, so the pattern accepts 0.4 or 0.5 for Erin and 0.3 or
			// 0.4 for Dave.
			assertTrue(solution.getText(), solution.getText().matches(
					"Alice EBox -> \\[Erin\\] \\[0\\.[45]\\d*\\]\nAlice EBox -> \\[Dave\\] \\[0\\.[34]\\d*\\]\n"));
			click(compute, 1);
			// The min cut is exact, unlike the estimate above.
			assertEquals("Alice EBox -> [Erin] [0.7]\nAlice EBox -> [Dave] [0.5]\n", solution.getText());

			source.setText("Alice EBox -> Bob EBox [0.9]\nBob EBox -> Carol.");
			click(compute, 0);
			assertTrue(statusLog.getText().contains("Encountered \" <SYMBOL> \"Bob \"\" at line 2, column 1."));
			// After a parse error, the source tab must remain selected.
			assertEquals(0, tabs.getSelectionIndex());
		} finally {
			window.shell.dispose();
		}
	}
}
