package com.ea.bf3bl.phone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings a host once with the system's ping program.
 */
public class PingHelper {
	private static final Pattern ROUND_TRIP = Pattern.compile("time=([0-9.]+) ?ms");

	/**
	 * @return the round trip in milliseconds, as text
	 * @throws IOException when the host gives no reply or can't be resolved
	 */
	public static String ping(String host) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("ping", "-c", "1", "-W", "2", host).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		Matcher matcher = ROUND_TRIP.matcher(output);
		if (process.waitFor() != 0 || !matcher.find()) {
			throw new IOException("No reply from \"" + host + "\": " + output.toString().trim());
		}
		return matcher.group(1);
	}
}
