/*
 * Client for the talk HTTP API. Every POST goes through sendRequest, which records the call in a
 * rate window and signs the JSON body when a signer is set. It also corrects the signing clock
 * from each response's Date header. The pairing and registration methods only build request maps
 * for sendRequest, and fetchLatestApp is an unsigned GET that still updates the clock offset.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class TalkApiClient {
	/** The API base and the allowed WebSocket host; the system property talk.server ("host:port") points both at another server. */
	public static volatile String base = System.getProperty("talk.server") != null ? "https://" + System.getProperty("talk.server") : "https://api.example";
	public static volatile String wsHost = System.getProperty("talk.server") != null ? java.net.URI.create("https://" + System.getProperty("talk.server")).getHost() : "talk.example";
	public final RateWindow rateWindow;
	public final HttpsTransport transport;
	public volatile long clockOffset;
	public volatile PairingIdentity signer;

	/**
	 * Expired timestamps are pruned first, so the count covers only the current window.
	 */
	public final synchronized int recentRequestCount() {
		this.rateWindow.prune(System.currentTimeMillis());
		return this.rateWindow.timestamps.size();
	}

	public final long now() {
		return System.currentTimeMillis() + this.clockOffset;
	}

	public final boolean updateClockOffset(String date) {
		// A missing or unparseable header leaves -1, and the method then returns false.
		long serverTime = -1;
		if (date != null) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				serverTime = simpleDateFormat.parse(date.trim()).getTime();
			} catch (Exception ex) {
			}
		}
		if (serverTime > 0) {
			// The Date header has one-second precision, so 500 ms is added as a midpoint. A server
			// time of 10:00:10 against a local 10:00:00.000 gives 10500. With an offset of 0 that
			// exceeds the 5000 ms threshold, so the new offset is stored and true is returned.
			long candidate = (serverTime + 500) - System.currentTimeMillis();
			if (Math.abs(candidate - this.clockOffset) > 5000) {
				this.clockOffset = candidate;
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps an error to a short key. Status 0 gives network and 503 gives unavailable. 429 gives
	 * qr_required when the server asked for it, otherwise rate_limited. Other reasons pass through
	 * unless they start with http_, in which case they become generic.
	 */
	public static String errorReason(NetworkException apiException) {
		int c = apiException.httpStatus;
		String reason = apiException.reason;
		if (c == 0) {
			return "network";
		}
		if (c == 503) {
			return "unavailable";
		}
		if (c == 429) {
			if (apiException.qrRequired) {
				return "qr_required";
			} else {
				return "rate_limited";
			}
		}
		return reason.startsWith("http_") ? "generic" : reason;
	}

	public final Map fetchLatestApp() throws NetworkException {
		RequestCallback response;
		try {
			response = transport.requestJson("GET", base + "/api/talk/app/latest", new LinkedHashMap<>(), null);
		} catch (IOException ex) {
			throw new NetworkException(0, "network");
		}
		// Transport results reuse RequestCallback: id holds the status, request holds the Date
		// header and client holds the body bytes.
		int status = response.id;
		this.updateClockOffset((String) response.request);
		Map result = CryptoUtil.parseJson(new String((byte[]) response.client, TalkUtils.UTF_8));
		if (status < 200 || status > 299) {
			throw new NetworkException(status, CryptoUtil.getString(result, "error"));
		}
		if (result != null) {
			return result;
		}
		// A 2xx response whose body does not parse to a map yields an empty map.
		return CryptoUtil.mapOf();
	}

	public TalkApiClient(HttpsTransport httpsTransport, ResetFlowAction packetAction) {
		this.rateWindow = new RateWindow();
		this.transport = httpsTransport;
		this.signer = null;
	}

	public final Map sendRequest(final String path, final Map map, boolean reauth) throws NetworkException {
			synchronized (this) {
				long currentTime = System.currentTimeMillis();
				rateWindow.prune(currentTime);
				if (rateWindow.timestamps.size() < Integer.MAX_VALUE) {
					rateWindow.timestamps.addLast(currentTime);
				}
			}
			final Charset charset = TalkUtils.UTF_8;
			byte[] bytes = CryptoUtil.toJson(map).getBytes(charset);
			// The signer is read once, so signing and the retry check use the same value even if
			// another thread replaces it.
			final PairingIdentity currentSigner = this.signer;
			LinkedHashMap headers;
			try {
				if (currentSigner == null) {
					headers = new LinkedHashMap<>();
				} else {
					headers = CryptoUtil.signRequest(currentSigner, path, bytes, now());
				}
			} catch (Exception ex2) {
				throw new NetworkException(0, "sign");
			}
			headers.put("Content-Type", "application/json");
			final RequestCallback response;
			try {
				response = transport.requestJson("POST", base + path, headers, bytes);
			} catch (IOException ex3) {
				throw new NetworkException(0, "network");
			}
			final boolean clockMoved = this.updateClockOffset((String) response.request);
			final Map result = CryptoUtil.parseJson(new String((byte[]) response.client, charset));
			int status = response.id;
			if (status >= 200 && status <= 299) {
				if (result != null) {
					return result;
				}
				return CryptoUtil.mapOf();
			}
			// Only one retry is made, and only for a signed 401 whose response just moved the
			// clock offset, because the signature was made with the old offset. Passing false
			// stops any further retries.
			if (!reauth || currentSigner == null || status != 401 || !clockMoved) {
				final NetworkException ex = new NetworkException(response.id, CryptoUtil.getString(result, "error"));
				ex.qrRequired = CryptoUtil.getBoolean(result, "qr_required");
				throw ex;
			}
			return this.sendRequest(path, map, false);
	}

	public final void register(String name) throws NetworkException {
		final Map<String, Object> body = CryptoUtil.mapOf("name", name, "app", Boolean.TRUE);
		this.sendRequest("/api/talk/register", body, true);
	}

	public final Map joinPairing(String pairCode, String name, String pub, String token, boolean multi) throws NetworkException {
		// This reads the signer's id, so a signer must be set before joining.
		final Map<String, Object> body = CryptoUtil.mapOf("pair_code", pairCode, "name", name, "pub", pub, "sig_pub", this.signer.id, "app", Boolean.TRUE);
		if (token != null && token.length() > 0) {
			body.put("token", token);
		}
		if (multi) {
			body.put("multi", Boolean.TRUE);
		}
		return this.sendRequest("/api/talk/join", body, true);
	}

	public final Map confirmPairing(String session, String pairCode, boolean accept) throws NetworkException {
		final Map<String, Object> body = CryptoUtil.mapOf("session", session, "pair_code", pairCode);
		body.put("accept", accept);
		return this.sendRequest("/api/talk/pair/confirm", body, true);
	}

	public final void cancelPairing(String session, String pairCode) throws NetworkException {
		final Map<String, Object> body = CryptoUtil.mapOf("session", session, "pair_code", pairCode);
		this.sendRequest("/api/talk/pair/cancel", body, true);
	}
}
