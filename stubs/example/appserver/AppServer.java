/*
 * Stand-in for the app's web server, www.app-server.example (not reachable here): a small working server
 * for posdata.php, badge.php and getimg.php. Badges, positions and temporary badges are kept in memory,
 * pictures are <id>.jpg or <id>.png files in the folder it is given. It serves HTTPS with the self-signed key
 * in app-server.p12 beside it. Run it alone with
 * java -cp target/classes example.appserver.AppServer [picture folder] (port 443 needs root).
 */
package example.appserver;

import com.meldaria.publicbadgeapp.MCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer
{
	/* bit of maketemp that asks for a nearby position only; the bits below it are the lifetime in seconds */
	private static final long NEARBY = 16777216;
	/* password of app-server.p12, the self-signed key and certificate for www.app-server.example that it serves HTTPS with */
	private static final char[] PASSWORD = "appserver".toCharArray();
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	static class Badge
	{
		String name;
		String ownerId = null;
		boolean nearby = false;
		long expires = Long.MAX_VALUE;
		double lat;
		double lng;
		double accur;
		long posted = 0;
	}

	private final Map<String, Badge> badges = new HashMap<String, Badge>();
	private final File pictures;
	private final HttpsServer server;
	private int lastId = 1000;

	public AppServer(File pictures, int port) throws IOException, GeneralSecurityException
	{
		this.pictures = pictures;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(AppServer.class.getResourceAsStream("app-server.p12"), PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException
	{
		new AppServer(new File(args.length > 0 ? args[0] : "pictures"), 443);
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String page = exchange.getRequestURI().getPath();
		Map<String, String> query = new TreeMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}

		int status = 200;
		byte[] body;
		if (page.equals("/posdata.php"))
		{
			body = posdata(exchange.getRequestBody().readAllBytes()).getBytes("UTF-8");
		}
		else if (page.equals("/badge.php"))
		{
			body = badge(query).getBytes("UTF-8");
		}
		else
		{
			File picture = page.equals("/getimg.php") ? picture(query.get("user")) : null;
			body = picture == null ? new byte[0] : Files.readAllBytes(picture.toPath());
			status = picture == null ? 404 : 200;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String posdata(byte[] encrypted)
	{
		Map<String, String> request = new HashMap<String, String>();
		try
		{
			Cipher cipher = Cipher.getInstance(MCrypt.TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MCrypt.KEY, "AES"), new IvParameterSpec(MCrypt.IV));
			Matcher m = FIELD.matcher(new String(cipher.doFinal(encrypted), "UTF-8"));
			while (m.find())
			{
				request.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
			}
		}
		catch (Exception e)
		{
			return reply(false, "Unreadable request", null);
		}

		String id = request.get("id");
		Badge badge = id == null ? null : badges.get(id);
		if (badge != null && badge.ownerId != null)
		{
			badge = null;
		}
		if (request.containsKey("maketemp"))
		{
			if (badge == null)
			{
				return reply(false, "Unknown badge " + id, null);
			}
			long maketemp = Long.parseLong(request.get("maketemp"));
			Badge temp = new Badge();
			temp.ownerId = id;
			temp.nearby = (maketemp & NEARBY) != 0;
			long lifetime = maketemp & 0xFFFFFF;
			if (lifetime > 0)
			{
				temp.expires = System.currentTimeMillis() + lifetime * 1000;
			}
			return reply(true, "Temporary badge made", add(temp));
		}
		if (request.containsKey("lat"))
		{
			if (badge == null)
			{
				return reply(false, "Unknown badge " + id, null);
			}
			badge.lat = Double.parseDouble(request.get("lat"));
			badge.lng = Double.parseDouble(request.get("lng"));
			badge.accur = Double.parseDouble(request.get("accur"));
			badge.posted = System.currentTimeMillis();
			return reply(true, "Position saved", id);
		}
		String name = request.get("name");
		if (name == null || name.trim().length() == 0)
		{
			return reply(false, "Please give a nickname", null);
		}
		if (badge == null)
		{
			badge = new Badge();
			id = add(badge);
		}
		badge.name = name.trim();
		return reply(true, "Welcome " + badge.name, id);
	}

	private String add(Badge badge)
	{
		String id = String.valueOf(++lastId);
		badges.put(id, badge);
		return id;
	}

	/* a badge's own position, or for a live temporary badge its owner's, rounded to about 1 km when asked */
	private double[] position(String id)
	{
		Badge badge = id == null ? null : badges.get(id);
		if (badge == null || badge.expires < System.currentTimeMillis())
		{
			return null;
		}
		Badge source = badge.ownerId != null ? badges.get(badge.ownerId) : badge;
		if (source.posted == 0)
		{
			return null;
		}
		double lat = badge.nearby ? Math.round(source.lat * 100) / 100.0 : source.lat;
		double lng = badge.nearby ? Math.round(source.lng * 100) / 100.0 : source.lng;
		return new double[] { lat, lng, source.accur, (System.currentTimeMillis() - source.posted) / 60000 };
	}

	private String badge(Map<String, String> query)
	{
		TreeMap<Integer, String> users = new TreeMap<Integer, String>();
		for (Map.Entry<String, String> e : query.entrySet())
		{
			if (e.getKey().matches("user\\d+"))
			{
				users.put(Integer.valueOf(e.getKey().substring(4)), e.getValue());
			}
		}
		StringBuilder json = new StringBuilder("{\"ok\":true,\"msg\":\"ok\"");
		int n = 0;
		for (String id : users.values())
		{
			double[] p = position(id);
			if (p != null)
			{
				String owner = badges.get(id).ownerId;
				json.append(field("id" + n, id)).append(field("name" + n, badges.get(owner != null ? owner : id).name)).append(field("lat" + n, String.valueOf(p[0])))
						.append(field("lng" + n, String.valueOf(p[1]))).append(field("accur" + n, String.valueOf(p[2])))
						.append(field("seconds" + n, String.valueOf((long) p[3])));
				n++;
			}
		}
		double[] own = position(users.isEmpty() ? null : users.firstEntry().getValue());
		if (own == null)
		{
			own = new double[4];
		}
		json.append(field("orglat", String.valueOf(own[0]))).append(field("orglng", String.valueOf(own[1])))
				.append(field("orgdist", String.valueOf(Math.round(own[2]))));
		return json.append("}").toString();
	}

	private File picture(String id)
	{
		Badge badge = id == null ? null : badges.get(id);
		if (badge != null && badge.ownerId != null)
		{
			id = badge.ownerId;
		}
		for (String ending : new String[] { ".jpg", ".png" })
		{
			File file = new File(pictures, id + ending);
			if (id != null && id.matches("\\d+") && file.isFile())
			{
				return file;
			}
		}
		return null;
	}

	private static String field(String key, String value)
	{
		return ",\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String reply(boolean ok, String msg, String id)
	{
		return "{\"ok\":" + ok + field("msg", msg) + (id == null ? "" : field("id", id)) + "}";
	}
}
