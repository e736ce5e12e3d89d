package net.teldator.union.security;

/**
 * The details of one ban: the banned address, when it was banned (milliseconds), for how long
 * (seconds; Integer.MAX_VALUE is permanent) and why.
 */
public class BannedDetails {
	private String address;
	private long bannedAt;
	private int duration;
	private String reason;

	public BannedDetails(String p_address, long p_bannedAt, int p_duration, String p_reason) {
		address = p_address;
		bannedAt = p_bannedAt;
		duration = p_duration;
		reason = p_reason;
	}

	public String getAddress() {
		return address;
	}

	public long getBannedAt() {
		return bannedAt;
	}

	public int getDuration() {
		return duration;
	}

	public String getReason() {
		return reason;
	}
}
