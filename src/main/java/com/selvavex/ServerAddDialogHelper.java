/*
 * Backs the dialog for adding or editing a source. bindView wires the fields and, when editing,
 * fills them from the SourceConfig registered under DirList.editingAlias. onPositive validates the
 * input and derives a missing alias, then either stores a server source and opens it or starts a
 * sign-in. serverType starts at 1 to match spinner position 0; ServerTypeSpinnerListener changes
 * it while adding, and bindView sets it from the stored config when editing.
 */
package com.selvavex;

import app.player.DialogContent;
import app.player.MediaUtils;
import app.player.SmbFile;
import app.player.SourceConfig;
import app.player.SourceRegistry;
import app.player.WebDavFile;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class ServerAddDialogHelper extends DialogContent {
	public final DirList dirList;
	public final boolean adding;
	public int serverType = 1;
	public EditText nameField;
	public EditText serverField;
	public EditText domainField;
	public EditText userField;
	public EditText passwordField;
	public View serverLayout;
	public Button webDavSecureButton;
	public CheckBox fastPlaylistBox;

	public ServerAddDialogHelper(DirList dirList, boolean adding) {
		super(0);
		this.dirList = dirList;
		this.adding = adding;
	}

	@Override
	public final void bindView(View view) {
		final View sambaLayout = view.findViewById(R.id.samba_layout);
		Spinner filesystemSpinner = view.findViewById(R.id.filesystem_spinner);
		filesystemSpinner.setSelection(0);
		nameField = view.findViewById(R.id.samba_name);
		serverField = view.findViewById(R.id.samba_server);
		domainField = view.findViewById(R.id.samba_domain);
		userField = view.findViewById(R.id.samba_user);
		passwordField = view.findViewById(R.id.samba_password);
		serverLayout = view.findViewById(R.id.filesystem_server);
		webDavSecureButton = view.findViewById(R.id.filesystem_webdav_secure);
		fastPlaylistBox = view.findViewById(R.id.webdav_fast_playlist);

		// When adding, the fast playlist box starts checked and the spinner drives serverType;
		// when editing, the name and the type are fixed.
		if (adding) {
			fastPlaylistBox.setChecked(true);
			filesystemSpinner.setOnItemSelectedListener(new ServerTypeSpinnerListener(this, sambaLayout));
		} else {
			nameField.setText(dirList.editingAlias);
			nameField.setEnabled(false);
			filesystemSpinner.setEnabled(false);
			SourceConfig info = SourceRegistry.getSource(dirList.editingAlias);
			if (info != null) {
				serverType = info.kind;
				if (serverType == 5) {
					filesystemSpinner.setSelection(1);
					serverField.setHint(null);
					// For kind 5 the root field holds the fast playlist flag, where "1" means
					// checked.
					fastPlaylistBox.setChecked("1".equals(info.root));
				}
				if (info.host != null) {
					String server = info.host;
					if (serverType == 5) {
						// the scheme is shown on the button, not in the field
						if (server.startsWith("https://")) {
							webDavSecureButton.setText("https://");
							server = server.substring(8);
						} else {
							webDavSecureButton.setText("http://");
							server = server.substring(7);
						}
					}
					serverField.setText(server);
				}
				if (info.domain != null) domainField.setText(info.domain);
				if (info.username != null) userField.setText(info.username);
				if (info.password != null) passwordField.setText(info.password);
			}
		}

		// Kind 5 hides the server layout; every other kind hides the scheme button and the fast
		// playlist box.
		if (serverType == 5) {
			serverLayout.setVisibility(View.GONE);
		} else {
			webDavSecureButton.setVisibility(View.GONE);
			fastPlaylistBox.setVisibility(View.GONE);
		}
	}

	@Override
	public final boolean onPositive() {
		String name = nameField.getText().toString();
		String domain = null;
		String user = null;
		String password = null;
		String server = null;
		// Only kinds 1 and 5 read the server form, and both require a non-empty server.
		if (serverType == 1 || serverType == 5) {
			server = serverField.getText().toString();
			domain = domainField.getText().toString();
			user = userField.getText().toString();
			password = passwordField.getText().toString();

			if (server.length() == 0) {
				MediaUtils.showMessage(dirList, "Invalid server");
				return false;
			}

			if (name.length() == 0) {
				// derive the alias from the server address
				int pos = server.indexOf('/');
				// Example: server nas:445/media gives pos 3 and the alias nas:445; a leading slash
				// gives pos 0 and is rejected.
				if (pos == 0) {
					MediaUtils.showMessage(dirList, "Invalid alias name");
					return false;
				}
				if (pos > 0) {
					name = server.substring(0, pos);
				} else name = server;
				// For kind 5 a dotted host is shortened: with two parts the first is kept, so
				// files.net gives files; with three parts the middle one is kept, so dav.files.net
				// gives files; any other count keeps the whole host.
				if (serverType == 5) {
					String[] tokens = name.split("\\.");
					if (tokens.length == 2) {
						if (tokens[0].length() > 0) {
							name = tokens[0];
						}
					} else if (tokens.length == 3) {
						if (tokens[1].length() > 0) {
							name = tokens[1];
						}
					}
				}
			}
			if (serverType == 5) {
				// The server string saved for kind 5 begins with the scheme shown on the button.
				server = webDavSecureButton.getText().toString() + server;
			}
		} else if (name.length() == 0) {
			// Dropbox or Google Drive
			if (serverType == 2) {
				name = "dropbox";
			} else name = "gdrive";
		}

		// Applies to typed and derived names alike.
		if (name.indexOf('/') >= 0) {
			MediaUtils.showMessage(dirList, "Invalid alias name");
			return false;
		}

		// Only adding checks for a clash; editing keeps the existing name.
		if (adding && SourceRegistry.hasSource(name)) {
			MediaUtils.showMessage(dirList, "Alias name already exists");
			return false;
		}

		if (serverType == 1 || serverType == 5) {
			// Empty fields are stored as null.
			if (domain.length() == 0) domain = null;
			if (user.length() == 0) user = null;
			if (password.length() == 0) password = null;

			String root = null;
			if (serverType == 5) {
				root = fastPlaylistBox.isChecked()? "1" : "0";
			}
			SourceConfig sourceInfo = new SourceConfig(serverType, server, user, password, domain, root);
			final PlayerService service = PlayerService.getInstance();
			if (service != null) {
				if (adding) {
					service.bookmarkDb.saveSource(name, sourceInfo, true);
				} else {
					service.bookmarkDb.saveSource(name, sourceInfo, false);
				}
			}
			// The in-memory registry is updated whether or not the service's database was written.
			synchronized (SourceRegistry.instance) {
				SourceRegistry.instance.sources.put(name, sourceInfo);
			}
			if (serverType == 1) {
				dirList.navigateTo(new SmbFile(name), true);
			} else {
				dirList.navigateTo(new WebDavFile(name), true);
			}
		} else if (serverType == 2) {
			DirList.startDropboxAuth(dirList, name);
		} else {
			DirList.startOpenIdAuth(dirList, name);
		}
		return true;
	}
}
