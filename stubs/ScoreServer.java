// Stand-in for the game's score server (www.scores.example/stscore.php), which is not ours.
// It keeps the scores it receives in memory and answers each upload with the player's place.
// Run: java stubs/ScoreServer.java PORT, then point the game at it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
  static final List<Integer> scores = new ArrayList<>();

  public static void main(String[] args) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/stscore.php", ScoreServer::upload);
    server.start();
    System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
  }

  static void upload(HttpExchange exchange) throws java.io.IOException
  {
    // name, value, language and note, escaped in windows-1250
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : (raw == null ? "" : raw).split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "windows-1250"));
    }
    String name = query.getOrDefault("name", "");
    int value;
    try
    {
      value = Integer.parseInt(query.getOrDefault("value", ""));
    }
    catch (NumberFormatException e)
    {
      value = 0;
    }
    int place = 1, count;
    synchronized (scores)
    {
      for (int other : scores)
        if (other > value)
          place++;
      scores.add(value);
      count = scores.size();
    }
    System.out.println("upload: name=" + name + " value=" + value + " language=" + query.get("language")
                       + " note=" + query.get("note"));
    System.out.flush();
    // the game shows each byte as a character, so answer in ISO-8859-1
    byte[] reply = (name + ": " + value + " = " + place + ". z " + count).getBytes("ISO-8859-1");
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
    exchange.sendResponseHeaders(200, reply.length);
    OutputStream out = exchange.getResponseBody();
    out.write(reply);
    out.close();
  }
}
