package app.player;

public final class SourceConfig {

	public int kind;
	public String host;
	public String username;
	public String password;
	public String domain;
	public String accessToken = null;
	public String root;

	public SourceConfig(int kind, String host, String username, String password, String domain, String root) {
		this.kind = kind;
		this.host = host;
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.root = root;
	}

	/**
	 * The second argument is stored in username. Host, password, domain, root and accessToken stay null.
	 */
	public SourceConfig(int kind, String refreshToken) {
		this.kind = kind;
		this.username = refreshToken;
	}
}
