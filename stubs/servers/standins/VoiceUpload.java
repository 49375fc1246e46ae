/*
 * Stand-in for the platform's voice upload, tykdFtpServer/ftpsvr/uploadFtpFile.action (served by FileServer): takes
 * the form the app posts, stores the Base64-decoded fileContent under its fileID in DIR and answers
 * {"result":"0","fileID","fileURL"}, or {"result":"1"} for a form without a file, {"result":"2"} for a login
 * session that MobileService does not take as live for the account.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class VoiceUpload implements HttpHandler {
	public static final File DIR = new File(System.getProperty("java.io.tmpdir"), "bfyy-voice");

	public void handle(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String kv : body.toString("UTF-8").split("&"))
			if (kv.indexOf('=') > 0)
				form.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"),
						URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		Map<String, String> answer = new LinkedHashMap<String, String>();
		String fileID = form.get("fileID");
		String content = form.get("fileContent");
		if (fileID == null || content == null || !"POST".equals(ex.getRequestMethod())) {
			answer.put("result", "1");
		} else if (MobileService.checkSession(form.get("account"), form.get("loginSession")) != 0) {
			answer.put("result", "2");
		} else {
			String name = new File(fileID).getName();
			DIR.mkdirs();
			Files.write(new File(DIR, name).toPath(), Base64.getMimeDecoder().decode(content));
			answer.put("result", "0");
			answer.put("fileID", name);
			answer.put("fileURL", "http://" + ex.getRequestHeaders().getFirst("Host") + "/tykdFtpServer/voice/" + name);
		}
		byte[] out = new Gson().toJson(answer).getBytes("UTF-8");
		StandIns.reply(ex, 200, "application/json;charset=UTF-8", out);
	}
}
