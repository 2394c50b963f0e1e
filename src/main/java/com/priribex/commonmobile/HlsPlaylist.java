/*
 * Reads an HLS playlist from its URL and queues the absolute URLs of segments not seen before, for
 * callers to drain with next and hasNext. load starts from the constructor URL. When the text
 * carries BANDWIDTH attributes, resolve follows the highest-bandwidth variant recursively before
 * collecting segments. Key tags are parsed into a KeyInfo whose key and IV are logged. pending and
 * history persist across loads, and clear empties both.
 */
package com.priribex.commonmobile;

import hls.KeyInfo;
import support.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HlsPlaylist {
	/**
	 * FIFO queue of segment URLs: resolve appends to it and next removes from the front.
	 */
	private ArrayList pending = new ArrayList();
	/**
	 * Remembers queued URLs across reloads so that they are not queued twice. It keeps the 30
	 * newest, or more while the last playlist loaded has more lines.
	 */
	private ArrayList history = new ArrayList();
	private final String url;
	private static String KEY_TAG = "#EXT-X-KEY";

	HlsPlaylist(String url) {
		this.url = url;
	}

	public static boolean isM3u8Url(String url) {
		return url.contains("m3u8");
	}

	/**
	 * Resolve the original stream url and queue its new segments.
	 *
	 * @return the number of newly queued segments
	 */
	private int resolve(String baseUrl, String iv) {
		// Reads every line first, noting the line after the highest BANDWIDTH tag, then either
		// recurses into that variant or collects segment lines.
		ArrayList<String> lines = new ArrayList<>();
        URL url = null;
        int resolvedUrlIndex = 0;
        boolean hasSubUrls = false;
        long maxBandwidth = 0;

        BufferedReader br = null;
        try {
			url = new URL(baseUrl);
            br = new BufferedReader(new InputStreamReader(url.openStream()));

			int i = 0;
			String line;
			while (null != (line = br.readLine())) {
                lines.add(line);

                if ( line.contains("BANDWIDTH") ) {
                    hasSubUrls = true;
                }

                if ( hasSubUrls && line.contains("BANDWIDTH") ) {
                    try {
                        // For "BANDWIDTH=128000,RESOLUTION=…" the value runs from after '=' to the
                        // comma, giving 128000; with no comma after it, the value runs to the line
                        // end.
                        int bandwidthPos = line.lastIndexOf("BANDWIDTH=") + "BANDWIDTH=".length();
                        int commaPos = line.indexOf(",", bandwidthPos);

                        if ( commaPos < 0 || commaPos < bandwidthPos ) {
                            commaPos = line.length();
                        }

                        long bandwidth = Long.parseLong(line.substring(bandwidthPos, commaPos));
                        maxBandwidth = Math.max(bandwidth, maxBandwidth);

                        // Because the test is ==, a later variant with equal bandwidth wins. The
                        // URI is taken from the line that follows the tag.
                        if ( bandwidth == maxBandwidth ) {
                            resolvedUrlIndex = i + 1;
                        }
                    } catch (NumberFormatException e) {
                        AppUtils.log.error(e);
                    }
                }
				i++;
			}
		} catch (Exception e) {
			AppUtils.log.error(e);
		} finally {
            Utils.closeQuietly(br);
        }
		// url stays null only when the URL could not be built. A read failure keeps url set, and
		// the lines read so far are still processed.
		if (url == null)
			return 0;


		/* Resolve the url of the best bandwidth stream */
		if ( hasSubUrls ) {
            String resolvedUrl = lines.get(resolvedUrlIndex);
            if ( !resolvedUrl.startsWith("http") ) {
                resolvedUrl = baseUrl(url) + resolvedUrl;
            }

            try {
                new URL(resolvedUrl);
                // The variant's count becomes this call's result. If the URL is malformed, the
                // master lines are scanned as segments instead.
                return resolve(resolvedUrl, iv);
            } catch (Exception e) {
                AppUtils.log.error(e);
            }
        }

		KeyInfo keyInfo = new KeyInfo(baseUrl(url), iv);
		int valid = 0;
		for ( int i = 0; i < lines.size(); i++ ) {
			String line = lines.get(i).trim();

			if (line.startsWith(KEY_TAG)) {
				keyInfo.parseKeyLine(line);

				final Timer timer = new Timer();
				timer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// the timer ends after its first run, so its thread ends too
								timer.cancel();
							}
						},
						0, 10);

				Utils.logFormat("\rCurrent Key: %s", keyInfo.getKey());
				Utils.logFormat("Current IV: %s", keyInfo.getIv());

			} else if ((line.length() > 0) && !line.startsWith("#")) {
				if ( !line.startsWith("http") ) {
					line = baseUrl(url) + line;
				}

				if ( !history.contains(line) ) {
					pending.add(line);
					history.add(line);

					valid++;
				}
			}
		}

		// Example: after loading a 10-line playlist with a history of 45, the 15 oldest entries
		// are dropped, leaving 30.
		while (history.size() > Math.max(30, lines.size())) {
			history.remove(0);
		}

		return valid;
	}

	private String baseUrl(URL url) {
		String str = url.toString();
		return str.substring(0, str.lastIndexOf('/') + 1);
	}

	void clear() {
		pending.clear();
		history.clear();
	}

	/**
	 * Returns null rather than throwing when the queue is empty.
	 */
	String next() {
		if (pending.size() == 0) {
			return null;
		}

		return (String) pending.remove(0);
	}

	int load() {
		return resolve(url, null);
	}

	boolean hasNext() {
		return pending.size() > 0;
	}
}
