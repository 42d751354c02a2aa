/*
 * Tests the Swing client window that tdc.main opens against a ServerSocket on a free loopback
 * port. Each test gets a new server and window from start, and stop closes both. The helpers work
 * the window as a user would: connect clicks File > Connect on the event thread, and answer fills
 * the host and port dialogs. The server side then accepts the client and exchanges Shift_JIS text
 * with it. Checks read the log area, the input field, the Disconnect item and the log scroll bar,
 * polling with waitFor where the client acts later.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Drives the window that tdc.main opens, with a ServerSocket on 127.0.0.1 as its server. */
public class tdcTest {

	/**
	 * Any test running over 30 seconds fails, so a blocked accept or read cannot hang the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	ServerSocket server;
	tdc t;

	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system pick a free port, with a backlog of 5, bound to loopback only.
		server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		// accept throws SocketTimeoutException after 10 seconds if the client never connects.
		server.setSoTimeout(10000);
		t = open();
	}

	/** Starts the program as its users do and returns the window that tdc.main opened. */
	static tdc open()
	{
		tdc.main(null);
		Frame[] frames = Frame.getFrames();
		// The cast throws ClassCastException if the last frame listed is not a tdc.
		return (tdc)frames[frames.length - 1];
	}

	@After
	public void stop() throws Exception
	{
		server.close();
		SwingUtilities.invokeAndWait(t::dispose);
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		// The condition is checked before each 20 ms sleep, so one that is already true returns at
		// once; after 10 seconds the assertion fails.
		for( long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20) )
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static <T> T find(Container c, Class<T> type, String text)
	{
		for( Component k : c.getComponents() )
		{
			// Depth-first search that returns the first match. The cast to AbstractButton runs
			// only when text is given, so callers pass a button type with a label.
			if( type.isInstance(k) && (text == null || text.equals(((AbstractButton)k).getText())) )
				return type.cast(k);
			T inner = k instanceof Container ? find((Container)k, type, text) : null;
			if( inner != null )
				return inner;
		}
		return null;
	}

	/** Types the text into the showing input dialog and presses OK, or Cancel when text is null. */
	static void answer(String text) throws Exception
	{
		// The one-element array lets the lambda hand back the dialog; when several dialogs show,
		// the last one listed is used.
		JDialog[] d = new JDialog[1];
		waitFor(() -> {
			for( Window w : Window.getWindows() )
				if( w instanceof JDialog && w.isShowing() )
					d[0] = (JDialog)w;
			return d[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			if( text != null )
				find(d[0], JTextField.class, null).setText(text);
			find(d[0], AbstractButton.class, text == null ? "Cancel" : "OK").doClick();
		});
	}

	/** Lets the layout of appended text, and the resize event that it posts, run. */
	static void settle() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	void connect(String host, String port) throws Exception
	{
		// invokeLater is used because the click opens a modal dialog that blocks until answered,
		// and answer fills that dialog from this thread.
		SwingUtilities.invokeLater(t.mnuFileConnect::doClick);
		answer(host);
		// Cancelling the host dialog means no port dialog follows.
		if( host != null )
			answer(port);
		// This waits for the click handler to finish after its last dialog closes.
		SwingUtilities.invokeAndWait(() -> {});
	}

	Socket connect() throws Exception
	{
		connect("127.0.0.1", "" + server.getLocalPort());
		Socket s = server.accept();
		// Reads on this socket fail after 10 seconds instead of blocking.
		s.setSoTimeout(10000);
		return s;
	}

	boolean disconnectEnabled() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Selecting and then deselecting the File menu lets anything the window does on menu
			// selection run before the Disconnect state is read.
			t.mnuFile.setSelected(true);
			t.mnuFile.setSelected(false);
		});
		return t.mnuFileDisconnect.isEnabled();
	}

	@Test
	public void startAndConnect() throws Exception
	{
		assertEquals("Tiny Dice System - Client", t.getTitle());
		assertEquals(new Dimension(450, 300), t.getSize());
		assertNotNull(connect());
		assertTrue(disconnectEnabled());
	}

	@Test
	public void receive() throws Exception
	{
		Writer out = new OutputStreamWriter(connect().getOutputStream(), "SJIS");
		out.write("2d6: 7\n日本語のダイス\n");
		out.flush();
		// The Japanese line must arrive decoded from Shift_JIS, and each newline must be kept.
		waitFor(() -> t.logArea.getText().equals("2d6: 7\n日本語のダイス\n"));
	}

	@Test
	public void send() throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(connect().getInputStream(), "SJIS"));
		SwingUtilities.invokeAndWait(() -> {
			t.inputField.setText("1d100 こんにちは");
			// postActionEvent acts like pressing Enter in the field.
			t.inputField.postActionEvent();
		});
		assertEquals("1d100 こんにちは", in.readLine());
		assertEquals("", t.inputField.getText());
	}

	@Test
	public void disconnect() throws Exception
	{
		Socket s = connect();
		SwingUtilities.invokeAndWait(t.mnuFileDisconnect::doClick);
		assertTrue(t.logArea.getText().endsWith("*** Disconnect ***\n"));
		// A read of -1 shows that the client closed its socket.
		assertEquals(-1, s.getInputStream().read());
		assertFalse(disconnectEnabled());
		// The server hangs up: the client closes its end, logs it and can connect again.
		s = connect();
		// Sending end-of-stream is the hang-up. The client must react to it on its own, so the
		// result is polled.
		s.shutdownOutput();
		assertEquals(-1, s.getInputStream().read());
		waitFor(() -> !disconnectEnabled() && t.logArea.getText().equals("*** Disconnect ***\n*** Disconnect ***\n"));
		assertNotNull(connect());
	}

	/** Run in a child JVM: opens the window and chooses File > Quit; exits 3 if Quit returns. */
	public static void main(String[] args) throws Exception
	{
		// If Quit ends the JVM, this call never returns. Exit code 3 marks that it did return, and
		// the quit test expects code 0.
		SwingUtilities.invokeAndWait(open().mnuFileQuit::doClick);
		System.exit(3);
	}

	@Test
	public void quit() throws Exception
	{
		// Runs tdcTest.main in the same Java runtime with the same classpath, with the child's
		// output shown here.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "tdcTest").inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void connectRules() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			t.inputField.setText("1d6");
			// With no connection, Enter sends nothing and leaves the text in the field.
			t.inputField.postActionEvent();
		});
		assertEquals("1d6", t.inputField.getText());
		connect(null, null);
		connect("127.0.0.1", "abc");
		assertEquals("", t.logArea.getText());
		assertFalse(disconnectEnabled());
		// Binding and then closing a socket leaves a port with no listener, so the connection
		// attempt fails and the failure is logged.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		connect("127.0.0.1", "" + closed.getLocalPort());
		assertEquals("*** Connect failed ***\n", t.logArea.getText());
		assertFalse(disconnectEnabled());
		assertNotNull(connect());
		assertTrue(disconnectEnabled());
	}

	@Test
	public void logFollowsEndOnly() throws Exception
	{
		Writer out = new OutputStreamWriter(connect().getOutputStream(), "SJIS");
		JScrollBar bar = t.scrollLog.getVerticalScrollBar();
		// Forty lines overflow the view, so the vertical bar gets a range to scroll.
		for( int i = 0; i < 40; i++ )
			out.write("line " + i + "\n");
		out.flush();
		waitFor(() -> t.logArea.getText().endsWith("line 39\n"));
		settle();
		SwingUtilities.invokeAndWait(() -> bar.setValue(bar.getMaximum()));
		int max = bar.getMaximum();
		out.write("at the end\n");
		out.flush();
		// While the view is at the bottom, new text must keep it there: value plus visible amount
		// equals the new maximum.
		waitFor(() -> bar.getMaximum() > max && bar.getValue() + bar.getVisibleAmount() == bar.getMaximum());
		// Once scrolled to the top, new text grows the maximum but must leave the value at 0.
		SwingUtilities.invokeAndWait(() -> bar.setValue(0));
		int max2 = bar.getMaximum();
		out.write("at the top\n");
		out.flush();
		waitFor(() -> bar.getMaximum() > max2);
		settle();
		assertEquals(0, bar.getValue());
		// Back to the end and up again: the line that came while it was up pulls nothing.
		SwingUtilities.invokeAndWait(() -> bar.setValue(bar.getMaximum()));
		// Setting 10 straight after reaching the end checks that no pending follow-the-end scroll
		// moves the bar again.
		SwingUtilities.invokeAndWait(() -> bar.setValue(10));
		assertEquals(10, bar.getValue());
	}
}
