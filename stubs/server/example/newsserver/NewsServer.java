// Stand-in for the publisher's news server (https://news.publisher.example), which can't be had
// here: a small HTTP server on 127.0.0.1 serving the data file news-data.json (the publisher's
// games, campaigns and support responses) and the media beside it. It does the server's work:
//   GET  game/           the game's settings and the publisher's games
//   POST session/        gives a new user an id and a support id (keeps a known one) and returns
//                        the campaigns and the support responses that user hasn't acknowledged;
//                        404 for a platform the game isn't published on
//   POST ack_content/    marks support responses acknowledged for that user
//   POST campaign_view/  takes a view of a known user's (the request log keeps it)
//   GET  media/NAME      a creative's image or video
// It prints each request. The client reaches it through example.newsserver.https.Handler.
package example.newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsServer
{
	private static NewsServer instance;

	/** each request received, in order, as "METHOD /path/ body" */
	public final List<String> requests = Collections.synchronizedList( new ArrayList<String>() );
	private final JSONObject data;
	private final Map<String, String> supportIds = new HashMap<String, String>();
	private final Map<String, Set<Integer>> acknowledged = new HashMap<String, Set<Integer>>();
	private int usersCreated = 0;

	/**
	 * Starts the server once for this JVM and points the https handler at it.
	 */
	public static synchronized NewsServer start() throws IOException, JSONException
	{
		if( instance == null )
		{
			instance = new NewsServer();
			HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
			http.createContext( "/", exchange -> instance.handle( exchange ) );
			http.start();
			System.setProperty( "news.server.port", String.valueOf( http.getAddress().getPort() ) );
		}
		return instance;
	}

	private NewsServer() throws IOException, JSONException
	{
		data = new JSONObject( new String( read( "news-data.json" ), StandardCharsets.UTF_8 ) );
	}

	private static byte[] read( String resource ) throws IOException
	{
		try( InputStream in = NewsServer.class.getClassLoader().getResourceAsStream( resource ) )
		{
			return in == null ? null : in.readAllBytes();
		}
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery( exchange.getRequestURI().getRawQuery() );
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo( body );
		String bodyText = body.toString( StandardCharsets.UTF_8 );
		requests.add( exchange.getRequestMethod() + " " + path + " " + bodyText );
		System.out.println( "news server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + bodyText );

		int status = 200;
		byte[] response;
		String type = "application/json";
		try
		{
			JSONObject json;
			if( path.startsWith( "/media/" ) )
			{
				response = read( "media/" + path.substring( "/media/".length() ) );
				type = path.endsWith( ".png" ) ? "image/png" : "video/mp4";
				if( response == null )
					throw new NotFound( "no such media" );
			}
			else
			{
				if( path.equals( "/game/" ) )
					json = game();
				else if( path.equals( "/session/" ) )
					json = session( query.get( "platform" ), new JSONObject( bodyText ) );
				else if( path.equals( "/ack_content/" ) )
					json = acknowledge( new JSONObject( bodyText ) );
				else if( path.equals( "/campaign_view/" ) )
					json = view( new JSONObject( bodyText ) );
				else
					throw new NotFound( "no such route" );
				response = json.toString().getBytes( StandardCharsets.UTF_8 );
			}
		}
		catch( NotFound e )
		{
			status = 404;
			response = error( e.getMessage() );
		}
		catch( JSONException e )
		{
			status = 400;
			response = error( e.getMessage() );
		}

		exchange.getResponseHeaders().set( "Content-Type", type );
		exchange.sendResponseHeaders( status, response.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( response );
		}
	}

	private JSONObject game() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put( "seconds_between_views", data.getInt( "seconds_between_views" ) );
		json.put( "child_directed", data.getBoolean( "child_directed" ) );
		json.put( "games", data.getJSONObject( "games" ) );
		return json;
	}

	private synchronized JSONObject session( String platform, JSONObject request ) throws JSONException, NotFound
	{
		JSONArray platforms = data.getJSONArray( "platforms" );
		boolean published = false;
		for( int i = 0; i < platforms.length(); i++ )
			published |= platforms.getString( i ).equals( platform );
		if( !published )
			throw new NotFound( "the game is not published on " + platform );

		String id = request.getString( "id" );
		request.getString( "language" );
		if( !supportIds.containsKey( id ) )
		{
			usersCreated++;
			id = "user-" + usersCreated;
			supportIds.put( id, "NN-" + ( 1000 + usersCreated ) );
			acknowledged.put( id, new HashSet<Integer>() );
		}

		JSONArray responses = new JSONArray();
		JSONArray all = data.getJSONArray( "support_responses" );
		for( int i = 0; i < all.length(); i++ )
		{
			if( !acknowledged.get( id ).contains( all.getJSONObject( i ).getInt( "id" ) ) )
				responses.put( all.getJSONObject( i ) );
		}

		JSONObject json = new JSONObject();
		json.put( "id", id );
		json.put( "support_id", supportIds.get( id ) );
		json.put( "campaigns", data.getJSONArray( "campaigns" ) );
		json.put( "support_responses", responses );
		return json;
	}

	private synchronized JSONObject acknowledge( JSONObject request ) throws JSONException, NotFound
	{
		Set<Integer> acked = acknowledged.get( request.getString( "id" ) );
		if( acked == null )
			throw new NotFound( "unknown user" );
		JSONArray ids = request.getJSONArray( "support_ids" );
		for( int i = 0; i < ids.length(); i++ )
			acked.add( ids.getInt( i ) );
		return new JSONObject();
	}

	private synchronized JSONObject view( JSONObject request ) throws JSONException, NotFound
	{
		if( !acknowledged.containsKey( request.getString( "id" ) ) )
			throw new NotFound( "unknown user" );
		request.getInt( "campaign_id" );
		request.getInt( "creative_id" );
		request.getString( "action" );
		return new JSONObject();
	}

	private static byte[] error( String message )
	{
		return ( "{\"error\":" + JSONObject.quote( message ) + "}" ).getBytes( StandardCharsets.UTF_8 );
	}

	private static Map<String, String> parseQuery( String query )
	{
		Map<String, String> params = new HashMap<String, String>();
		if( query != null )
		{
			for( String pair : query.split( "&" ) )
			{
				int eq = pair.indexOf( '=' );
				if( eq > 0 )
					params.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
			}
		}
		return params;
	}

	private static class NotFound extends Exception
	{
		NotFound( String message )
		{
			super( message );
		}
	}
}
