/*
 * Hosts an interactive Jython interpreter in an SWT window, with a read-only output pane above a
 * one-line input field. Pressing Enter in the field records the line in the history, echoes it
 * after a >>> prompt and pushes it to an InteractiveConsole. The console's stdout and stderr both
 * write into one byte buffer, which updateOutput moves into the pane and then empties. Up and Down
 * arrows walk the history through historyIndex and keep any half-typed line in partialInput.
 * Closing the window only hides it, so getSharedConsole can keep returning the same instance; init
 * runs at the end of the constructor and creates the history, interpreter and buffer that the
 * handlers use.
 */
package com.selsavio.ui;

import com.google.common.base.Charsets;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.jyinterface.Jyb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;
import org.python.util.InteractiveConsole;

public class DeveloperConsole extends Shell {

	private final StyledText outputText;
	private final Text inputText;
	/**
	 * Every submitted line in order, with duplicates and empty lines included; inputAction fills
	 * it and the arrow-key handlers read it.
	 */
	ArrayList<String> commandHistory;
	/**
	 * Index of the entry being shown while browsing; a value equal to commandHistory.size() means
	 * not browsing, and -1 before any submission makes Up do nothing.
	 */
	int historyIndex = -1;
	/**
	 * Text the user had typed before the first Up, put back when Down passes the newest entry;
	 * cleared to null on each submission.
	 */
	@Nullable String partialInput;
	
	InteractiveConsole interpreter;
	/**
	 * Single sink for interpreter stdout, stderr and echoed input; each write is followed by
	 * updateOutput, which drains it.
	 */
	private ByteArrayOutputStream outStream;

	private static DeveloperConsole instance;
	
	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		SwtThread.launchInDebugEnvironment(new Runnable() {
			public void run() {
				try {
					Display display = Display.getDefault();
					DeveloperConsole shell = new DeveloperConsole(display);
					shell.open();
					shell.layout();
					while (!shell.isDisposed()) {
						if (!display.readAndDispatch())
							display.sleep();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Lazily creates one console on the application display; synchronized so two callers cannot
	 * each create one.
	 */
	public static synchronized DeveloperConsole getSharedConsole(){
		if(instance == null){
			instance = new DeveloperConsole(SwtThread.getDisplay());
		}
		return instance;
	}
	
	public DeveloperConsole(Display display){
		super(display, SWT.SHELL_TRIM);
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		outputText = new StyledText(this, SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		outputText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		outputText.setBottomMargin(5);
		outputText.setTopMargin(5);
		outputText.setRightMargin(5);
		outputText.setLeftMargin(5);
		outputText.setWrapIndent(10);
		
		inputText = new Text(this, SWT.BORDER);
		inputText.addListener(SWT.DefaultSelection, new Listener(){
				public void handleEvent(Event e){
					inputAction();
				}
			});
			
		inputText.addListener(SWT.KeyUp, new Listener(){
			public void handleEvent(Event e){
				inputKeyUp(e);
			}
		});
		inputText.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		
		// The input field comes first in the tab order, so keyboard focus starts on the command
		// line.
		setTabList(new Control[]{inputText, outputText});
		
		createContents();
		
		// closing only hides the shared console
		addListener(SWT.Close, new Listener(){
			public void handleEvent(Event event) {
				// Cancelling the close keeps the shell undisposed, so the instance held by
				// getSharedConsole can be shown again.
				event.doit = false;
				setVisible(false);
			}
		});
		
		init();
	}
	
	/**
	 * Handles the input action
	 */
	protected void inputAction(){
		String cmdInput = inputText.getText();
		
		commandHistory.add(cmdInput);
		// Setting the index one past the newest entry ends browsing: with three commands it
		// becomes 3, and the next Up shows entry 2.
		historyIndex = commandHistory.size();
		partialInput = null;
		
		inputText.setText("");
		
		writeOutput(">>> " + cmdInput + "\n");
		execute(cmdInput);
	}
	
	private void execute(String cmdInput){
		try{
			// push hands one line to the interpreter, which holds an incomplete statement until
			// later lines complete it; whatever it printed is then copied into the pane.
			interpreter.push(cmdInput);
			updateOutput();
		}
		catch(Exception e){
			// Exceptions escaping the interpreter appear only as their message text.
			writeOutput(e.getMessage());
		}
	}
	
	/**
	 * Writes the output.
	 * @param output message
	 */
	protected void writeOutput(String output){
		try{
			outStream.write(output.getBytes(Charsets.UTF_8));
		}
		catch(IOException e){
			throw new RuntimeException("Unable to write to console.", e);
		}
		
		updateOutput();
	}
	
	/**
	 * Handles the key up listeners.
	 * @param keyUpEvent
	 */
	protected void inputKeyUp(Event keyUpEvent){
		if(keyUpEvent.keyCode == SWT.ARROW_UP){
			handleHistoryUp();
		}
		else if(keyUpEvent.keyCode == SWT.ARROW_DOWN){
			handleHistoryDown();
		}
	}
	
	private void handleHistoryUp(){
		// Trace with two commands: at index 2 the typed text is saved and entry 1 shown, the next
		// Up shows entry 0, and a further Up stops at 0.
		if(historyIndex <= 0){
			return;
		}
		
		if(historyIndex == commandHistory.size()){
			partialInput = inputText.getText();
		}
			
		historyIndex--;
		inputText.setText(commandHistory.get(historyIndex));
	
		// Puts the caret at the end of the recalled text.
		inputText.setSelection(inputText.getText().length());
	}

	private void handleHistoryDown(){
		// From entry 1 of two, Down moves to index 2 and restores the partial text, or an empty
		// line if there was none.
		if(historyIndex == commandHistory.size()){
			return;
		}
		
		historyIndex++;
		
		if(historyIndex < commandHistory.size()){
			inputText.setText(commandHistory.get(historyIndex));
		}
		else{
			inputText.setText((partialInput != null ? partialInput : ""));
		}
	
		inputText.setSelection(inputText.getText().length());
	}
	
	/**
	 * Initializes the console.
	 */
	protected void init(){
		commandHistory = new ArrayList<>();
		Jyb.getInterpreter();
		
		interpreter = new InteractiveConsole();
		
		outStream = new ByteArrayOutputStream();
		interpreter.setOut(outStream);
		interpreter.setErr(outStream);

		// sys is useful.
		execute("import sys; print '''ReadyShipper " + Application.getVersionString() + " (" + Application.getSharedApplication().getNumericVersion() + ") Jython %s''' % sys.version");
	}
	
	/**
	 * Updates the output.
	 */
	protected void updateOutput(){
		try{
			outStream.flush();
		}
		catch(IOException e){}
		
		// Decodes with the same UTF-8 charset used for writing; reset then empties the buffer so
		// no text is appended twice.
		outputText.append(new String(outStream.toByteArray(), Charsets.UTF_8));
		outStream.reset();
		
		// Scrolls so the newest line is visible.
		outputText.setTopIndex(outputText.getLineCount() - 1);
	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		setText("Developer Console");
		setSize(450, 300);

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void show(){
		setVisible(true);
		// Makes the console visible and the active window, whether it was hidden by closing or
		// never opened.
		setActive();
	}
}
