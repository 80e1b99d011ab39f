/*
 * Runs as a background worker that takes Message objects from a shared request vector, posts each
 * one to an HTTP server and appends the decoded ServerReply to a shared result vector. Producers
 * add to pendingRequests and notify it; this thread waits, sends everything queued, then clears
 * the vector. Consumers wait on results, which gets notifyAll after each reply. When a request
 * cannot get a reply in time, the loop ends and a connection failure message is shown through
 * SessionManager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** ServerRequestThread class resposible for handling
  * all communication with the server */
public class ServerRequestThread extends Thread
{
	private String serverUrl;
	private Vector pendingRequests;
	private Vector results;

	public ServerRequestThread(Vector r, Vector s)
	{
		setHost(null);
		pendingRequests = r;
		results = s;
	}

	public void run()
	{
		boolean ended = false;
		mainLoop:
		while(!ended)
		{
			// The lock on pendingRequests is held while every queued message is sent, so a
			// producer adding a request blocks until the whole batch is done.
			synchronized(pendingRequests)
			{
				while(pendingRequests.size() == 0)
				{
					try
					{
						pendingRequests.wait();
					}
					catch(InterruptedException e)
					{
						ended = true;
					}
				}

				// send pending messages to server
				for (Enumeration e = pendingRequests.elements(); e.hasMoreElements();)
				{
					Message message = (Message)e.nextElement();

					// try sending the message until it is accepted
					// or a timeout expires
					String path = getCommandPath(message);
					ServerReply response = null;

					// Retries run every 5 seconds until 35 seconds have passed since the first
					// attempt. A failure found after that deadline ends the whole thread, not just
					// this message.
					long timeout = System.currentTimeMillis() + 35000L;
					while(response == null)
					{
						response = sendRequest(serverUrl, path, message);
						if (response==null)
						{
							if (timeout < System.currentTimeMillis())
							{
								// Communication error!
								break mainLoop;
							}
							
							try
							{
								Thread.sleep(5000L);
							}
							catch(InterruptedException ex) {};
						}
					}

					// submit the collected response
					synchronized(results)
					{
						results.addElement(response);
						results.notifyAll();
					}
				}

				// Cleared only after every message in the batch got a reply; a communication
				// failure leaves the block early and the vector untouched.
				pendingRequests.removeAllElements();
			}
		}
		// inform that the server is not reachable
		SessionManager.getInstance().showMessage("Internet connection failure.");
	}

	private synchronized ServerReply sendRequest(String url, String path, Message request)
	{
		ServerReply reply = null;
		HttpConnection connection = null;
		DataInputStream inputStream = null;
		OutputStream outputStream = null;
		try
		{
			String u = url+path;
			// Open an HTTP connection
			connection = (HttpConnection)Connector.open(u, Connector.READ_WRITE);

			// Set the request method and headers
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-type", "application/octet-stream");

			// Sending data
			outputStream = connection.openOutputStream();
			request.write(outputStream);
			outputStream.flush();
			outputStream.close();
			outputStream = null;

			// Getting the response
			inputStream = connection.openDataInputStream();
			// Any exception while connecting, writing or reading makes the method return null,
			// which run treats as a failed attempt and retries.
			reply = readReply(inputStream);
			inputStream.close();
			inputStream = null;
			connection.close();
			connection = null;
		}
		catch(Exception e)
		{
			// Connection error
			reply = null;
		}
		finally
		{
			// Streams and the connection are set to null after a normal close, so this block
			// closes only what an exception left open.
			try
			{
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
				if (connection != null)
					connection.close();
			}
			catch(Exception e) {}
			System.gc();
		}
		return reply;
	}


	private ServerReply readReply(DataInputStream stream) throws IOException
	{
		// The first byte of every reply is its type, which decides how ServerReply.readFrom parses
		// the rest.
		byte type = stream.readByte();
		ServerReply reply = new ServerReply(type);
		reply.readFrom(stream);

		return reply;
	}

	private String getCommandPath(Message request)
	{
		// it is resposible for getting the right URI
		// based on the given message type
		String path = null;
		// Message types 1, 2 and 3 map to the player, game and move endpoints, matching the type
		// numbers ServerReply parses.
		switch (request.type)
		{
			case 1:
				path = "games.Player.do";
				break;

			case 2:
				path = "games.Game.do";
				break;
				
			case 3:
				path = "games.Move.do";
				break;

			default:
				path = "unknown.do";
		}
		return path;
	}

	public void setHost(String host)
	{
		// A null host falls back to the built-in default, which is what the constructor relies on.
		if(host == null)
		{
			host = "gameserver.example";
		}
		serverUrl = "http://"+host+"/";
	}
}
