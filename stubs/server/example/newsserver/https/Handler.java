// Part of the news server stand-in (see NewsServer): the https handler that the JVM setting
// -Djava.protocol.handler.pkgs=example.newsserver installs. It sends the client's requests for
// https://news.publisher.example/... to the stand-in on 127.0.0.1 (system property
// news.server.port, set when the stand-in starts). No other https host is reachable here.
package example.newsserver.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
	public static final String HOST = "news.publisher.example";

	@Override
	protected URLConnection openConnection( URL url ) throws IOException
	{
		String port = System.getProperty( "news.server.port" );
		if( !HOST.equals( url.getHost() ) || port == null )
			throw new IOException( "no route to " + url.getHost() + " from here" );
		return new URL( "http", "127.0.0.1", Integer.parseInt( port ), url.getFile() ).openConnection();
	}
}
