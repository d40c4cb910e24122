/*
 * Builds and runs an SWT window for editing SPKI source text, parsing it into an SPKIModel and
 * showing trust-metric results. createContents lays out a Source tab, a read-only Solution tab, a
 * status log and a menu bar. It wires menu and edit events to the inner SystemState, which holds
 * the current model, file name and solver settings. Each compute action first reparses the source
 * text, then captures the model's printed output in memory and shows it in the Solution tab. Grey
 * backgrounds mark disabled or out-of-date tabs.
 */
package uk.ac.ed.inf.reproma;

import com.swtdesigner.SWTResourceManager;

import eqsolver.AbstractSolver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Scanner;
import java.util.regex.MatchResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import parsers.spki.ParseException;
import parsers.spki.SPKIModel;
import parsers.spki.SPKIParser;
import parsers.spki.TokenMgrError;

public class SPKIMain {
	public enum ModelType {
		SPKI
	}

	private MenuItem numberOfIterationsMenuChoice;
	private MenuItem absoluteToleranceMenuChoice;
	private MenuItem saveAsMenuItem;
	private MenuItem computeMenuItem;
	private Menu computeMenu;
	private Menu solutionMenu;
	private TabItem sourceTabItem;
	private TabFolder tabFolder;
	private TabItem solutionTabItem;
	private StyledText solutionStyledText;
	private StyledText sourceStyledText;
	private Text statusLog;
	protected Shell shell;
	private static final String toleranceDescription = "Tolerance of the solution"; 
	private static final String omegaDescription = "Omega parameter";
	/**
	 * The starting iteration count comes from SPKIModel. defaultDepth is the starting max cut size
	 * for the mincut heuristic.
	 */
	public static final long defaultSteps = SPKIModel.DEFAULT_NUMBER_OF_ITER;
	public static final long defaultDepth = 4;
	private static final double defaultTolerance = 0.05;
	public static final String iterationDescription = "Number of iterations to run for";
	public static final String maxCutSizeDescription = "The max size of a cut for the mincut trust metric heuristic";

	/**
	 * Created along with the window and shared by every listener registered in createContents, so
	 * all UI actions see the same model and settings.
	 */
	SystemState systemState = new SystemState();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			SPKIMain window = new SPKIMain();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// Adds 500000 bytes before dividing by 1048576, so the reported figure rounds near the
		// nearest megabyte: 268435456 bytes gives 256MB.
		statusLog.append("Spookey started with maximum available memory: " + (Runtime.getRuntime().maxMemory()+500000)/1048576L + "MB\n");
		// Dispatches events until the shell is disposed, for example by Quit, and sleeps when the
		// queue is empty.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell();
		shell.setLayout(new FormLayout());
		// The window icon is loaded from the classpath root relative to this class.
		shell.setImage(SWTResourceManager.getImage(SPKIMain.class, "/spki.gif"));
		shell.setSize(500, 450);
		shell.setText("Spookey");

		tabFolder = new TabFolder(shell, SWT.NONE);
		FormData fd_tabFolder = new FormData();
		fd_tabFolder.top = new FormAttachment(0, 5);
		fd_tabFolder.left = new FormAttachment(0, 5);
		fd_tabFolder.right = new FormAttachment(100, -5);
		tabFolder.setLayoutData(fd_tabFolder);

		sourceTabItem = new TabItem(tabFolder, SWT.NONE);
		sourceTabItem.setText("Source");

		sourceStyledText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL);
		sourceStyledText.setFont(new Font(shell.getDisplay(), Utils.defaultFont, 9, SWT.NORMAL));
		sourceStyledText.addVerifyListener(new StyledTextIndenting());
		// Every edit of the source notifies SystemState, which greys the solution once a model has
		// been parsed.
		sourceStyledText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent event) {
				systemState.modifySourcePerformed();
			}
		});
		sourceTabItem.setControl(sourceStyledText);
		// The source starts disabled and grey until New or Open calls setupNewModel.
		systemState.disableTab(sourceStyledText);

		solutionTabItem = new TabItem(tabFolder, SWT.NONE);
		solutionTabItem.setText("Solution");

		solutionStyledText = new StyledText(tabFolder, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		solutionStyledText.setFont(new Font(shell.getDisplay(), Utils.defaultFont, 9, SWT.NORMAL));
		solutionTabItem.setControl(solutionStyledText);
		systemState.disableTab(solutionStyledText);

		Group statusLogGroup = new Group(shell, SWT.NONE);
		// The tab folder's bottom is attached to the top of the status group, so the tabs take all
		// height not used by the log. The log is fixed between 122 and 5 pixels above the window
		// bottom.
		fd_tabFolder.bottom = new FormAttachment(statusLogGroup, 0, SWT.TOP);
		FormData fd_statusLogGroup = new FormData();
		fd_statusLogGroup.top = new FormAttachment(100, -122);
		fd_statusLogGroup.bottom = new FormAttachment(100, -5);
		fd_statusLogGroup.right = new FormAttachment(tabFolder, 0, SWT.RIGHT);
		fd_statusLogGroup.left = new FormAttachment(tabFolder, 0, SWT.LEFT);
		statusLogGroup.setLayoutData(fd_statusLogGroup);
		statusLogGroup.setText("Status Log");
		statusLogGroup.setLayout(new FillLayout());

		statusLog = new Text(statusLogGroup, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);

		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);

		MenuItem fileMenuItem = new MenuItem(menu, SWT.CASCADE);
		fileMenuItem.setText(" File ");

		Menu fileMenu = new Menu(fileMenuItem);
		fileMenuItem.setMenu(fileMenu);

		MenuItem newItem = new MenuItem(fileMenu, SWT.CASCADE);
		newItem.setText("New");
		newItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				systemState.newSPKIPerformed();
			}
		});

		MenuItem openItem = new MenuItem(fileMenu, SWT.CASCADE);
		openItem.setText("Open");
		openItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				systemState.openSPKIPerformed();
			}
		});

		saveAsMenuItem = new MenuItem(fileMenu, SWT.NONE);
		saveAsMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				systemState.saveAsPerformed();
			}
		});
		// Stays disabled until setupNewModel enables it for a new or opened model.
		saveAsMenuItem.setEnabled(false);
		saveAsMenuItem.setText("Save as...");

		MenuItem quitMenuItem = new MenuItem(fileMenu, SWT.NONE);
		quitMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		quitMenuItem.setText("Quit");

		computeMenuItem = new MenuItem(menu, SWT.CASCADE);
		computeMenuItem.setText(" Compute  ");
		// Compute is unavailable until a model exists.
		computeMenuItem.setEnabled(false);

		computeMenu = new Menu(computeMenuItem);
		computeMenuItem.setMenu(computeMenu);

		solutionMenu = new Menu(computeMenuItem);
		// This second setMenu replaces computeMenu, so the menu shown under Compute is
		// solutionMenu with the trust metric and option items.
		computeMenuItem.setMenu(solutionMenu);

		MenuItem probabilisticTrustMetricMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		probabilisticTrustMetricMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				systemState.probTrustMetricPerformed();
			}
		});
		probabilisticTrustMetricMenuItem.setText("Probabilistic Trust Metric");
		
		MenuItem mincutTrustMetricMenuItem = new MenuItem(solutionMenu, SWT.NONE);
		mincutTrustMetricMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				systemState.mincutTrustMetricPerformed();
			}
		});
		mincutTrustMetricMenuItem.setText("Mincut Trust Metric");
		

		MenuItem advancedOptionsMenuItem = new MenuItem(solutionMenu, SWT.CASCADE);
		advancedOptionsMenuItem.setText("Advanced Options");

		Menu advancedMenu = new Menu(advancedOptionsMenuItem);
		advancedOptionsMenuItem.setMenu(advancedMenu);

		MenuItem numberOfIterationsMenuItem = new MenuItem(advancedMenu, SWT.NONE);
		numberOfIterationsMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				systemState.alterThePickedValuePerformed();
			}
		});
		numberOfIterationsMenuItem.setSelection(true);
		numberOfIterationsMenuItem.setText("Change the number of iterations");

		MenuItem maxCutSizeMenuItem = new MenuItem(advancedMenu, SWT.NONE);
		maxCutSizeMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				systemState.alterThePickedDepthPerformed();
			}
		});
		maxCutSizeMenuItem.setSelection(true);
		maxCutSizeMenuItem.setText("Change the max size of a cut for the mincut heuristic");
	}

	/**
	 * Holds the editor's model and settings and implements every menu action. Compute actions
	 * depend on parsePerformed having just rebuilt spki from the current source text.
	 */
	private class SystemState {
		private ModelType modelType = ModelType.SPKI;
		String name = "";
		private SPKIModel spki;
		private long iterationSteps = defaultSteps;
		private long maxCutSize = defaultDepth;

		/**
		 * The criterion starts as Iterations, and alterThePickedValuePerformed acts only while it
		 * has that value.
		 */
		private AbstractSolver.ConverganceCriteria converganceCriteria = AbstractSolver.ConverganceCriteria.Iterations;
		Double pickedValue = Double.valueOf(defaultTolerance);

		public SPKIModel getModel(){
			return spki;
		}

		/**
		 * Acts only after a successful parse, since spki stays null until then. Later edits grey
		 * the solution background because it no longer matches the source.
		 */
		public void modifySourcePerformed() {
			if (spki != null) {
				solutionStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				disableAllMenuItems(computeMenu);
			}
		}

		public void alterThePickedValuePerformed() {
			if (converganceCriteria == AbstractSolver.ConverganceCriteria.Iterations) {
				if(pickIterations())
					statusLog.append("Number of iterations to run for changed to:" + iterationSteps + "\n");
			} 
		}
		
		public void alterThePickedDepthPerformed() {
				if(pickMaxCutSize())
					statusLog.append("The max size of the cuts considered changed to: " + maxCutSize + "\n");
		}

		/**
		 * Returns false when the dialog is cancelled, leaving the count unchanged. Otherwise the
		 * entered Double is truncated, so 1500.7 becomes 1500.
		 */
		private boolean pickIterations() {
			DoubleInputDialog dialog = new DoubleInputDialog(shell);
			dialog.setValue(iterationSteps);
			dialog.setTitle(iterationDescription);
			final Double value = dialog.open();
			if (value == null) return false;
			iterationSteps = value.longValue();
			return true;
		}
		
		private boolean pickMaxCutSize() {
			DoubleInputDialog dialog = new DoubleInputDialog(shell);
			dialog.setValue(maxCutSize);
			dialog.setTitle(maxCutSizeDescription);
			final Double value = dialog.open();
			if (value == null) return false;
			maxCutSize = value.longValue();
			return true;
		}

		/**
		 * Same dialog as pickIterations, but it logs the new value itself instead of returning a
		 * flag.
		 */
		public void specifiedNumberOfIterationSelectionPerformed() {
			DoubleInputDialog dialog = new DoubleInputDialog(shell);
			dialog.setValue(iterationSteps);
			dialog.setTitle(iterationDescription);
			final Double value = dialog.open();
			if (value == null) {
				return;
			}
			iterationSteps = value.longValue();

			statusLog.append("Number of iterations set to:" + iterationSteps + "\n");
		}
		
		/**
		 * Iteration count and max cut size are narrowed to int when passed to estimateMinCut.
		 */
		public void mincutTrustMetricPerformed() {
			try {
				// Parse errors are reported inside parsePerformed; nothing is computed after one.
				if (!parsePerformed()) return;

				statusLog.append("Computing the Minimum Cut Trust Metric...\n");
				statusLog.append("Number of iterations to be performed: " + iterationSteps + " \n");

				ByteArrayOutputStream solutionStream = new ByteArrayOutputStream();
				PrintStream solutionStreamWriter = new PrintStream(new BufferedOutputStream(solutionStream));

				spki.estimateMinCut(solutionStreamWriter, (int)iterationSteps, (int)maxCutSize);

				// Flushing is required because the PrintStream wraps a BufferedOutputStream.
				// Without it, buffered output would be missing from solutionStream.toString().
				solutionStreamWriter.flush();

				solutionStyledText.setText(solutionStream.toString());
				enableTab(solutionStyledText);
				tabFolder.setSelection(solutionTabItem);
			} catch (final Exception e) {
				solutionStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				statusLog.append(e.getMessage() + "\n");
			}
		}

		public void probTrustMetricPerformed() {
			try {
				if (!parsePerformed()) return;

				statusLog.append("Computing the Probabilistic Trust Metric...\n");
				statusLog.append("Number of iterations to be performed: " + iterationSteps + " \n");

				ByteArrayOutputStream solutionStream = new ByteArrayOutputStream();
				PrintStream solutionStreamWriter = new PrintStream(new BufferedOutputStream(solutionStream));

				spki.estimateProbabilities(solutionStreamWriter);

				solutionStreamWriter.flush();

				solutionStyledText.setText(solutionStream.toString());
				enableTab(solutionStyledText);
				tabFolder.setSelection(solutionTabItem);
			} catch (final Exception e) {
				solutionStyledText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				statusLog.append(e.getMessage() + "\n");
			}
		}

		/**
		 * Refuses to save a disabled tab. On a successful dialog, the base name is updated to the
		 * chosen file name without its extension, so later saves offer that name.
		 */
		public void saveTabContent(StyledText text, String fileExt, String[] filters) {
			if (!text.getEnabled()) {
				statusLog.append("This tab is disabled, can not save the content!\n");
				return;
			}
			String name = this.name;
			// The extension is appended only to a non-empty name: "net" becomes "net.spki", while
			// an empty name stays empty in the dialog.
			if(this.name.length() > 0) {
				name = name + fileExt;
			}
			String fileName = saveFile(name, filters);
			if (fileName == null) {
				statusLog.append("Saving to a file canceled.\n");
				return;
			}
			this.name = Utils.removeExtension(fileName);
			try {
				FileWriter out = new FileWriter(fileName);
				out.write(text.getText());
				out.close();
			} catch (IOException ex) {
				statusLog.append(ex.getMessage() + "\n");
			}
		}

		public void saveAsPerformed() {
			// Index 0 is the Source tab and 1 is the Solution tab, matching their creation order
			// in createContents. Any other index does nothing.
			switch (tabFolder.getSelectionIndex()) {
			case 0:
				if (modelType == ModelType.SPKI) {
					saveTabContent(sourceStyledText, ".spki", new String[]{"*.spki", "*.txt", "*.*"});
				}
				break;
			case 1:
				saveTabContent(solutionStyledText, ".sol", new String[]{"*.sol","*.txt","*.*"});
				break;
            default:
		    break;
			}
		}

		public void newSPKIPerformed() {
			name = "";
			setupNewModel(ModelType.SPKI);
		}

		public void openSPKIPerformed() {
			// Returns early on cancel, so the current model and text are untouched.
			String fn = openFile(new String[]{"*.spki", "*.txt", "*.*"});
			if (fn == null) return;
			// setupNewModel clears both tabs, so it must run before readFile. In the other order
			// the loaded text would be wiped.
			setupNewModel(ModelType.SPKI);
			readFile(fn);
		}

		/**
		 * Resets the UI for a fresh model: enables saving and the source, greys and disables the
		 * solution, clears both texts and enables Compute.
		 */
		public void setupNewModel(ModelType model) {
			modelType = model;
			saveAsMenuItem.setEnabled(true);
			disableTab(solutionStyledText);
			clearAllTabs();
			enableTab(sourceStyledText);
			disableAllMenuItems(computeMenu);
			computeMenuItem.setEnabled(true);
			tabFolder.setSelection(sourceTabItem);
		}

		/**
		 * Returns true only when the SPKI case parses fully. Every failure path logs a message,
		 * may move the cursor to the error, and falls through to false.
		 */
		public boolean parsePerformed() {
			tabFolder.setSelection(sourceTabItem);
			try {
				switch (modelType) {
				case SPKI:
					SPKIParser parserSPKI = new SPKIParser(new StringReader(sourceStyledText.getText()));
					// A fresh model is built on every parse, so results never mix certificates
					// from earlier source text.
					spki = new SPKIModel();
					// The static iteration count is set before parsing, so the model uses the
					// currently picked value.
					SPKIModel.NUMBER_OF_ITER = (int)iterationSteps;
					parserSPKI.Input(spki);
					statusLog.append("Parsing of an SPKI succesful...\n");
					statusLog.append("Read " + spki.getRulesCount() + " certificates \n");
					statusLog.append("and " + spki.getQueriesCount() + " queries \n");
					// split rewrites the rules into normal form, which is why the certificate
					// count is logged both before and after.
					spki.split();
					statusLog.append("After converting to normal form the system contains "+spki.getRulesCount()+" certificates \n");
					computeMenuItem.setEnabled(true);
					return true;
				}
			} catch (final ParseException e) {
				statusLog.append(e.getMessage() + "\n");
				if (e.currentToken != null) {
					// The error position is taken from the token after the last one consumed,
					// where parsing stopped.
					setFocusAtLine(sourceStyledText, e.currentToken.next.beginLine, e.currentToken.next.beginColumn);
				}
			} catch (final Exception e) {
				statusLog.append(e.getMessage() + "\n");
			} catch (final TokenMgrError tokErr) {
				statusLog.append(tokErr.getMessage() + "\n");
				try {
					Scanner lineFinder = new Scanner(tokErr.getMessage());
					// Pulls line and column out of the lexer message. If the message has no such
					// text, match() throws and the handler below ignores it, leaving focus
					// unchanged.
					lineFinder.findInLine("Lexical error at line (\\d+), column (\\d+)");
					MatchResult result = lineFinder.match();
					String line = result.group(1);
					String column = result.group(2);
					lineFinder.close();
					setFocusAtLine(sourceStyledText, Integer.parseInt(line), Integer.parseInt(column));
				} catch (final Exception ex) { } 
			}
			return false;
		}

		private void setFocusAtLine(StyledText text, int lineNumber, int column) {
			// Line numbers outside the text are ignored.
			if (lineNumber <= 0 || lineNumber > text.getLineCount()) return;
			int offset = text.getOffsetAtLine(lineNumber - 1);
			System.out.println(offset);
			System.out.println(column);
			if (offset + column <= text.getCharCount()) {
				text.setSelection(offset + column - 1, offset + column);				
			} else if (offset + column - 1 <= text.getCharCount()) {
				text.setSelection(offset + column - 2, offset + column - 1);				
			}
		}

		public String openFile(String[] filters) {
			FileDialog dlg = new FileDialog(shell, SWT.OPEN);
			dlg.setText("Open");
			dlg.setFilterExtensions(filters);
			String fn = dlg.open();
			if (fn == null) {
				statusLog.append("Open action canceled.\n");
				return null;
			}
			statusLog.append("Opening file " + fn + "...\n");
			return fn;
		}

		/**
		 * The requested name itself is used as the only filter pattern, so the dialog lists just
		 * files matching it.
		 */
		public String findFile(String name) {
			FileDialog dlg = new FileDialog(shell, SWT.OPEN);
			dlg.setText("Looking for file " + name + "...");
			dlg.setFilterExtensions(new String[]{name});
			String fn = dlg.open();
			if (fn == null) {
				statusLog.append("Find action canceled.\n");
				return null;
			}
			statusLog.append("Found file " + fn + "...\n");
			return fn;
		}

		public String saveFile(String name, String[] filters) {
			FileDialog dlg = new FileDialog(shell, SWT.SAVE);
			dlg.setText("Save");
			dlg.setFileName(name);
			dlg.setFilterExtensions(filters);
			String fn = dlg.open();
			if (fn == null) {
				statusLog.append("Save action canceled.\n");
				return null;
			}
			statusLog.append("Saving file " + fn + "...\n");
			return fn;
		}

		public void readFile(String fn) {
			readFileInto(fn, sourceStyledText);
			name = Utils.removeExtension(fn);
		}

		/**
		 * Rebuilds the text line by line with "\n" after each, so "\r\n" endings become "\n" and
		 * the result always ends with a newline. Read errors are printed and logged, and the
		 * widget keeps its old text.
		 */
		public void readFileInto(String fn, StyledText text) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(fn));
				String line;
				StringBuilder builder = new StringBuilder();
				while ((line = in.readLine()) != null) builder.append(line).append("\n");
				in.close();
				text.setText(builder.toString());
			} catch (Exception e) {
				e.printStackTrace();
				statusLog.append(e.getMessage() + "\n");
			}
		}


		public void clearAllTabs() {
			sourceStyledText.setText("");
			solutionStyledText.setText("");
		}

		public void disableTab(StyledText text) {
			text.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
			text.setEnabled(false);
		}

		public void enableTab(StyledText text) {
			text.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			text.setEnabled(true);
		}

		/**
		 * Disables every direct item of the given menu; submenus' own items are left as they are.
		 */
		public void disableAllMenuItems(Menu menu) {
			MenuItem[] items = menu.getItems();
			for (MenuItem item : items) item.setEnabled(false);
		}

		public void enableAllMenuItems(Menu menu) {
			MenuItem[] items = menu.getItems();
			for (MenuItem item : items) item.setEnabled(true);
		}
	}
}
