/*
 * Gives the resource framework logged-in FTP connections. getNewInstance connects to the
 * configured server and port and logs in; closeInstance logs out and then disconnects. In
 * ResourceSupport, getCurrentInstance calls getNewInstance once per thread, and
 * releaseCurrentInstance hands the held client to closeInstance. test opens and closes one
 * connection to check the settings.
 */
package com.raltetix.fpm.resources.ftp;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.resources.support.ResourceSupport;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * An FTP server: each instance is a client connected and logged in; closing it logs out and disconnects.
 */
public class FtpResource extends ResourceSupport<FTPClient> {

	private String serverName_;
	/**
	 * Matches the defaultValue declared on getPort, so an unset port and the documented default
	 * agree.
	 */
	private int port_ = 21;
	private String userId_;
	private String password_;

	public FtpResource(String id) {
		super(id);
	}

	public FTPClient getNewInstance() throws IOException {
		FTPClient client = new FTPClient();
		client.connect(serverName_, port_);
		// Login runs inside the try so that a refused or failed login disconnects the socket that
		// connect has already opened before the error is rethrown.
		try {
			// login reports a refusal by returning false rather than throwing, so the refusal is
			// turned into an IOException that names the user, server and port.
			if (!client.login(userId_, password_)) {
				throw new IOException("Login of " + userId_ + " refused by " + serverName_ + ":" + port_);
			}
		} catch (IOException exc) {
			client.disconnect();
			throw exc;
		}
		return client;
	}

	@Override
	protected void closeInstance(FTPClient instance) throws IOException {
		try {
			instance.logout();
		} finally {
			instance.disconnect();
		}
	}

	public void init() {
	}

	public void terminate() {
	}

	public void test() throws Exception {
		closeInstance(getNewInstance());
	}

	@ConfigParam(required = true)
	public String getServerName() {
		return serverName_;
	}

	public void setServerName(String serverName) {
		serverName_ = serverName;
	}

	@ConfigParam(required = false, defaultValue = "21")
	public int getPort() {
		return port_;
	}

	public void setPort(int port) {
		port_ = port;
	}

	@ConfigParam(required = true)
	public String getUserId() {
		return userId_;
	}

	public void setUserId(String userId) {
		userId_ = userId;
	}

	@ConfigParam(required = true)
	public String getPassword() {
		return password_;
	}

	public void setPassword(String password) {
		password_ = password;
	}
}
