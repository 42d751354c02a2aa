/*
 * Swing client window for the chat connection, with a read-only log above one input field and a
 * File menu to connect, disconnect and quit. Pressing Enter sends the field's text plus a newline
 * through the live chat object. Incoming lines return through onGetMessage and are appended to the
 * log. onGetMessage and stateChanged share wasLogEnd and logAppend, so the log follows new text
 * only when the view was already at its end.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.DefaultCaret;

public class tdc extends JFrame implements ActionListener, chatEvent,
MenuListener, ChangeListener {

	tdc()
	{
		super("Tiny Dice System - Client");
		initApp();
	}

	JTextArea logArea = null;
	JTextField inputField = null;
	JScrollPane scrollLog = null;
	JMenuBar menubar = null;
	JMenu mnuFile = null;
	JMenuItem mnuFileQuit = null;
	JMenuItem mnuFileConnect = null;
	JMenuItem mnuFileDisconnect = null;

	/**
	 * Null before any connect, after Disconnect and after a failed connect. After the server hangs
	 * up it can still hold a chat whose thread has ended, so callers also test isAlive.
	 */
	private chat connection = null;

	private void initApp()
	{
		logArea = new JTextArea();
		inputField = new JTextField();
		scrollLog = new JScrollPane(logArea);
		menubar = new JMenuBar();
		mnuFile = new JMenu("File");
		mnuFileQuit = new JMenuItem("Quit");
		mnuFileConnect = new JMenuItem("Connect ...");
		mnuFileDisconnect = new JMenuItem("Disconnect");

		logArea.setEditable(false);
		// Appends leave the caret alone, so the view moves only by stateChanged's rule.
		((DefaultCaret)logArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		inputField.addActionListener(this);
		scrollLog.getViewport().addChangeListener(this);
		mnuFileQuit.addActionListener(this);
		mnuFileConnect.addActionListener(this);
		mnuFileDisconnect.addActionListener(this);
		mnuFile.addMenuListener(this);

		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);	/* フレームを隠すだけ */

		Container contentPane = getContentPane(); /* コンテントペインを取得 */
		contentPane.add(scrollLog, BorderLayout.CENTER);	/* テキスト領域追加 */
		contentPane.add(inputField, BorderLayout.SOUTH);	/* テキストフィールド追加 */
		mnuFile.add(mnuFileConnect);
		mnuFile.add(mnuFileDisconnect);
		mnuFile.addSeparator();
		mnuFile.add(mnuFileQuit);
		menubar.add(mnuFile);
		setJMenuBar(menubar);
		/* ウィンドウが閉じられた時の処理を追加  */
		addWindowListener (new WindowAdapter()
		{
			// quit ends the process here, so hiding the frame never takes effect.
			public void windowClosing(WindowEvent e){ tdc.quit(); }
		});
	}

	public void actionPerformed(ActionEvent e)
	{
		Object obj = e.getSource();

		// Text typed while disconnected stays in the field, because the field is cleared only
		// after a send attempt.
		if( obj.equals(inputField) )
		{
			if( connection != null && connection.isAlive() )
			{
				try {
					connection.putMessage(inputField.getText() + "\n");
				} catch( IOException ex ) { System.err.println("Message send error."); }
				inputField.setText("");
				inputField.requestFocus();
			}
		} else if( obj.equals(mnuFileConnect) )
			connect();
		else if( obj.equals(mnuFileDisconnect) )
		{
			if( connection != null )
			{
				connection.close();
				connection = null;
			}
		} else if( obj.equals(mnuFileQuit) )
			tdc.quit();
	}

	public void menuCanceled(MenuEvent e){}
	public void menuDeselected(MenuEvent e){}
	/**
	 * Each time the menu opens, Disconnect is enabled only while the connection thread is alive.
	 */
	public void menuSelected(MenuEvent e)
	{
		if( e.getSource().equals(mnuFile) )
		{
			if( connection != null && connection.isAlive() )
				mnuFileDisconnect.setEnabled(true);
			else
				mnuFileDisconnect.setEnabled(false);
		}
	}

	/**
	 * Whether the view showed the last line before the latest change. It starts true, so the first
	 * output is followed.
	 */
	boolean wasLogEnd = true;
	/**
	 * Set by each append and cleared here, which tells growth from new text apart from the user's
	 * own scrolling.
	 */
	boolean logAppend = false;

	/**
	 * The view is at the end when value plus visible amount equals maximum, for example 200 + 100
	 * = 300. After an append raises the maximum to 320, the sum no longer matches, so the bar is
	 * set to 320, which the model clamps to 220.
	 */
	public void stateChanged(ChangeEvent e)
	{
		JScrollBar scrollbar = scrollLog.getVerticalScrollBar();

		if( scrollbar != null )
		{
			if( logAppend && wasLogEnd )
			{
				if( ((scrollbar.getValue() + scrollbar.getVisibleAmount()) != scrollbar.getMaximum()) )
				{
					scrollbar.setValue(scrollbar.getMaximum());
					// Stays set until a jump happens, so a later change event can still scroll
					// once the range has grown; dropped below when the view is off the end.
					logAppend = false;
				}
			} else
				logAppend = false;

			wasLogEnd = (scrollbar.getValue() + scrollbar.getVisibleAmount()) == scrollbar.getMaximum();
		}
	}

	public boolean onGetMessage(String str)
	{
		// Lines from the reader thread are appended on the event thread, which owns the log and the flags.
		if( !SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater(() -> onGetMessage(str));
			return true;
		}
		JScrollBar scrollbar = scrollLog.getVerticalScrollBar();

		// Records where the view stood before the text grows, so stateChanged knows whether to
		// follow it.
		if( scrollbar != null )
			wasLogEnd = (scrollbar.getValue() + scrollbar.getVisibleAmount()) == scrollbar.getMaximum();
		logAppend = true;
		logArea.append(str);

		return true;
	}

	public static void quit()
	{
		System.exit(0);
	}

	private void connect()
	{
		// Only a live connection blocks a new one. A dead chat object left from a hang-up is
		// replaced.
		if( connection != null && connection.isAlive() )
			return;

		String host = JOptionPane.showInputDialog(this, "Hostname");
		// Cancelling either dialog aborts the connect. A null or non-numeric port makes parseInt
		// throw NumberFormatException.
		if( host == null )
			return;
		int port;
		try {
			port = Integer.parseInt(JOptionPane.showInputDialog(this, "Port number"));
		} catch( NumberFormatException e ) { return; }
		try {
			connection = new chat(host,port,this);
		} catch( IOException e )
		{
			System.err.println("Connect to " + host + ":" + port + " failed.\n");
			// Shows the failure in the log as well as on standard error.
			onGetMessage("*** Connect failed ***\n");
			connection = null;
		}
		inputField.requestFocus();
	}

	public static void main(String args[])
	{
		tdc ltdc = new tdc();
		ltdc.setSize(450, 300);
		ltdc.show();
	}
}
