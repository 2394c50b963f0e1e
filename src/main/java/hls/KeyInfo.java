package hls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The key of an HLS playlist as its #EXT-X-KEY lines set it: the key's URI, resolved against the
 * playlist's folder, and the IV. METHOD=NONE clears the key.
 */
public class KeyInfo {
	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
	private final String baseUrl;
	private String key;
	private String iv;

	public KeyInfo(String baseUrl, String iv) {
		this.baseUrl = baseUrl;
		this.iv = iv;
	}

	public void parseKeyLine(String line) {
		Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
		while (m.find()) {
			String value = m.group(2).replace("\"", "");
			if (m.group(1).equals("METHOD") && value.equals("NONE"))
				key = null;
			else if (m.group(1).equals("URI"))
				key = value.startsWith("http") ? value : baseUrl + value;
			else if (m.group(1).equals("IV"))
				iv = value;
		}
	}

	public String getKey() {
		return key;
	}

	public String getIv() {
		return iv;
	}
}
