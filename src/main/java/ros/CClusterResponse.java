package ros;

// The answer of a remote cluster server, kept in CClusterManager.querycache with the time it arrived.
public class CClusterResponse {
	public final long created;
	public final String response;

	public CClusterResponse(long created, String response) {
		this.created = created;
		this.response = response;
	}
}
