/*
 * Keeps one TCP connection to a chat server and passes each received line to a chatEvent listener
 * on its own thread. The constructor stores host, port and listener and calls open. open connects,
 * wraps the socket streams in a Shift_JIS reader and writer, and starts the thread. putMessage
 * writes on the caller's thread. close sets bQuit so that run's failure path stays quiet, and it
 * reports the disconnect to the listener.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

class chat extends Thread {

	public boolean bQuit = false;
	private chatEvent listener = null;
	public void run()
	{
		String message = null;

		try {
			// readLine strips the line end, so it is added back before the listener sees the text.
			while( (message = reader.readLine()) != null )
				listener.onGetMessage(message + "\n");
		} catch( Exception e )
		{
			if( !bQuit )
				System.err.println(e);
		}
		// The server hung up or the read failed: close the socket and log it, as Disconnect does.
		if( !bQuit )
			close();
	}

	private BufferedReader reader  = null;
	private BufferedWriter  writer  = null;
	private Socket  sock    = null;
	private String  host    = "localhost";
	private int     port    = 0;

	chat(String host,int port,chatEvent _listener) throws IOException {
		this.host = host;
		this.port = port;
		listener = _listener;
		open();
	}

	public void putMessage(String s) throws IOException
	{
		writer.write(s,0,s.length());
		writer.flush();
	}

	public void open() throws IOException
	{
		// Returns early while a socket is held, so a repeated call neither reconnects nor starts
		// the thread again.
		if( sock != null )
			return;

		sock = new Socket(host, port);
		try {
			reader = new BufferedReader(new InputStreamReader(sock.getInputStream(),"SJIS"));
			writer  = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(),"SJIS"));
		} catch( Exception e ){ System.err.println("Reader or Writer create failed.\n"); }

		start();
	}

	public void close()
	{
		if( sock == null )
			return;

		if( isAlive() )
		{
			bQuit = true;
			interrupt();
		}

		listener.onGetMessage("*** Disconnect ***\n");

		try {
			writer.close();writer = null;
			reader.close();reader = null;
			sock.close();sock = null;
		} catch( Exception e ){ System.err.println(e); }
	}

	protected void finalize()
	{
		close();
	}
}
