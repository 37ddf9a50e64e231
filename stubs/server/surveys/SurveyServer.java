// Stand-in for the survey server (rest.surveys.example): the survey list (JSON), each survey's content (XML) and the submitted answers, which it keeps.
package stubs.server.surveys;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Serves GET /MA_4SURVEY/Default.aspx?Request=[key=value;...] on 127.0.0.1:
 * surveylist=true → {"surveys":[{"id","name","access_url"}]};
 * survey=true;IDSurvey=N → the survey's XML;
 * surveyanswer=true;IDSurvey=N;...;Answers=[answerID:valueID:int:0|1:text,...] → kept, "OK".
 * While down, every request gets 503. It starts with the surveys of stubs/server/surveys/*.xml (each
 * file a survey, its id and name on the root element); tests may add more.
 */
public class SurveyServer {

    public static final String PATH = "/MA_4SURVEY/Default.aspx";
    private static final File DIR = new File("stubs/server/surveys");

    /** One submitted survey: its request's fields, and its answers as {answerID, valueID, int, 0|1, text}. */
    public static class Submission {
        public final Map<String, String> fields;
        public final List<String[]> answers;

        Submission(Map<String, String> fields, List<String[]> answers) {
            this.fields = fields;
            this.answers = answers;
        }

        /** The answer's entry for the given value, or null. */
        public String[] answer(int answerId, int valueId) {
            for (String[] answer : answers) {
                if (answer[0].equals("" + answerId) && answer[1].equals("" + valueId)) return answer;
            }
            return null;
        }
    }

    private final HttpServer http;
    private final Map<Integer, String[]> surveys = new LinkedHashMap<>();
    private final List<Submission> submissions = new CopyOnWriteArrayList<>();
    private volatile boolean down;

    public SurveyServer(int port) throws Exception {
        File[] files = DIR.listFiles((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(files);
        for (File file : files) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            addSurvey(Integer.parseInt(root.getAttribute("id")), root.getAttribute("name"),
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // the address that the JVM's hosts file gives the app's survey host (a loopback address)
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("rest.surveys.example"), port), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void addSurvey(int id, String name, String xml) {
        surveys.put(id, new String[]{name, xml});
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public List<Submission> getSubmissions() {
        return new ArrayList<>(submissions);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> request = query != null && query.startsWith("Request=[") && query.endsWith("]")
                ? split(query.substring(9, query.length() - 1)) : new LinkedHashMap<>();
        int status = 200;
        String type = "text/plain";
        String body = "";
        String[] survey = surveys.get(toInt(request.get("IDSurvey")));
        if (down) {
            status = 503;
        } else if ("true".equals(request.get("surveylist"))) {
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, String[]> entry : surveys.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", entry.getKey());
                item.addProperty("name", entry.getValue()[0]);
                item.addProperty("access_url", "?Request=[survey=true;IDSurvey=" + entry.getKey()
                        + ";IDAsset=[@ida];Date=[@dat];Language=[@lan];APPVersion=[@apv]]");
                list.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("surveys", list);
            type = "application/json";
            body = reply.toString();
        } else if ("true".equals(request.get("survey")) && survey != null) {
            type = "text/xml";
            body = survey[1];
        } else if ("true".equals(request.get("surveyanswer")) && survey != null && request.containsKey("Answers")) {
            List<String[]> answers = new ArrayList<>();
            String list = request.get("Answers");
            for (String entry : list.substring(1, list.length() - 1).split(",")) {
                String[] parts = entry.split(":", -1);
                if (parts.length != 5) continue;
                parts[4] = decode(parts[4]);
                answers.add(parts);
            }
            submissions.add(new Submission(request, answers));
            body = "OK";
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** key=value;key=[...];... split at the top level; values other than lists are URL-decoded. */
    private static Map<String, String> split(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ';';
            if (c == '[') depth++;
            if (c == ']') depth--;
            if (c == ';' && depth == 0) {
                String field = text.substring(start, i);
                int eq = field.indexOf('=');
                if (eq > 0) {
                    String value = field.substring(eq + 1);
                    fields.put(field.substring(0, eq), value.startsWith("[") ? value : decode(value));
                }
                start = i + 1;
            }
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return -1;
        }
    }
}
