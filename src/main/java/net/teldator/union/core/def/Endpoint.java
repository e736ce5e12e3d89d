/*
 * Holds an ip and port as text; two endpoints are equal when both match, and the hash comes from
 * the same ip:port string.
 */
package net.teldator.union.core.def;

public class Endpoint {
	private String ip;
	private String port;

	public String getIp() {
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public String getPort() {
		return port;
	}
	
	public void setPort(String port) {
		this.port = port;
	}	

	public String toString() {
		return ip + ":" + port;
	}

	public boolean equals(Object obj) {
		if(obj instanceof Endpoint) {
			Endpoint ep = (Endpoint)obj;
			// The other endpoint's ip and port must both be set here, otherwise calling equals on
			// them throws NullPointerException.
			if(ep.ip.equals(ip) && ep.port.equals(port))
				return true;
		}
		return false;
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
