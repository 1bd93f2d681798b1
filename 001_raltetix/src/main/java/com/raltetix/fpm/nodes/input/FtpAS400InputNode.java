/*
 * On each event, downloads one file over FTP from the configured server, directory and name. The
 * file is buffered fully in memory and passed as a stream to the output node, and its name is
 * stored as a context attribute. Failures in connecting, login or transfer go to the exception
 * node. The connection is closed in a finally block, and the after-process node is then called
 * with the event whether or not the download succeeded.
 */
package com.raltetix.fpm.nodes.input;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.InputNodeSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

@NodeBeautifier(
		description="FTP AS400",
		category="FTP",
		smallIcon="../icons/ftp_node_16.gif",
		largeIcon="../icons/ftp_node_32.gif"
)
public class FtpAS400InputNode extends InputNodeSupport<Event> {
	
	private static final Logger logger_=Logger.getLogger(FtpAS400InputNode.class);
	
	private static final String ATTRIBUTE_FILE_NAME = "fileName";
	
	private OutputConnectable<? super InputStream> nodeConnectedToOut_;
	private OutputConnectable<? super Event> afterProcess_;
	
	private String serverName_;
	private int port_ = 21;
	private String userId_;
	private String password_;
	
	private String directory_;
	private String fileName_;
	
	private int timeout_;
	
	private boolean passiveMode_ = true;
	
	
	protected void processEvent(Event event) throws Exception {
		
		// A new client is created per event, so no connection state is kept between events.
		FTPClient ftpClient = new FTPClient();
		try{
			// Limits the wait on the data connection; timeout_ defaults to 0 when never set.
			ftpClient.setDataTimeout(timeout_);
			if(passiveMode_)
				ftpClient.enterLocalPassiveMode();
			else
				ftpClient.enterLocalActiveMode();
			ftpClient.connect(serverName_, port_);
			// A refused login is turned into an IOException so it reaches the exception node like
			// other failures.
			if(!ftpClient.login(userId_, password_))
				throw new IOException("Login of " + userId_ + " refused by " + serverName_);
			if(ftpClient.isConnected()){
				InputStream is = null;
				try{
					// The remote path is the directory and the file name joined with a slash.
					is=ftpClient.retrieveFileStream(directory_+"/"+fileName_);
					getBusinessProcess().setContextAttribute(ATTRIBUTE_FILE_NAME, fileName_);
					// the transfer ends once its data is read: only then can the command complete
					byte[] content=IOUtils.toByteArray(is);
					is.close();
					// Buffering lets the FTP stream be closed and the command completed before
					// downstream processing, which then reads from memory and does not depend on
					// the connection.
					is=new ByteArrayInputStream(content);
					ftpClient.completePendingCommand();
					getNodeConnectedToOut().process(is);
				}finally{
					// Closes whichever stream is current: the memory copy, or the FTP stream if a
					// failure came before it was replaced.
					if(is!=null)
						is.close();
				}
			}else{
				logger_.warn("Unabled to connect ftp server: "+serverName_);
			}
			
			
		}catch (Exception e) {
			try{
				// If the exception node itself throws, the error is logged and the exception node
				// is called once more with that new exception. A second failure propagates out of
				// processEvent and skips the after-process step.
				getNodeConnectedToException().processException(e, event);
			}catch (Exception e1) {
				logger_.error("Unmanaged exception in process '"+getBusinessProcess().getId()+"'", e1);
				getNodeConnectedToException().processException(e1, event);
			}
		}finally{
			ftpClient.disconnect();
		}
			
		try{
			// Runs after the download block regardless of its outcome, with the same event and the
			// same two-stage exception handling.
			getNodeConnectedToAfterProcess().process(event);
		}catch (Exception e) {
			try{
				getNodeConnectedToException().processException(e, event);
			}catch (Exception e1) {
				logger_.error("Unmanaged exception in process '"+getBusinessProcess().getId()+"'", e1);
				getNodeConnectedToException().processException(e1, event);
			}
		}
	}
	
	
	@ConfigParam(
			required=false
	)
	public String getDirectory() {
		return directory_;
	}

	public void setDirectory(String directory) {
		this.directory_ = directory;
	}

	@ConfigParam(
			required=true
	)
	public String getFileName() {
		return fileName_;
	}

	public void setFileName(String fileName) {
		this.fileName_ = fileName;
	}

	@ConfigParam(
			required=true
	)
	public String getServerName() {
		return serverName_;
	}

	public void setServerName(String host) {
		this.serverName_ = host;
	}

	@ConfigParam(
			required=false,
			defaultValue="21"
	)
	public int getPort() {
		return port_;
	}

	public void setPort(int port) {
		this.port_ = port;
	}

	@ConfigParam(
			required=true
	)
	public String getUserId() {
		return userId_;
	}

	public void setUserId(String login) {
		this.userId_ = login;
	}

	@ConfigParam(
			required=true
	)
	public String getPassword() {
		return password_;
	}

	public void setPassword(String password) {
		this.password_ = password;
	}
	
	
	@ConfigParam(
			required=false
	)
	public int getTimeout() {
		return timeout_;
	}

	public void setTimeout(int timeout) {
		this.timeout_ = timeout;
	}

	@ConfigParam(
			required=false,
			defaultValue="true"
	)
	public boolean isPassiveMode() {
		return passiveMode_;
	}

	public void setPassiveMode(boolean passiveModeOnSend) {
		this.passiveMode_ = passiveModeOnSend;
	}
	
	public OutputConnectable<? super InputStream> getNodeConnectedToOut() {
		return nodeConnectedToOut_;
	}
	
	public void connectNodeToOut(OutputConnectable<? super InputStream> nodeConnectedToOut) {
		this.nodeConnectedToOut_ = nodeConnectedToOut;
	}
	
	public void connectNodeToAfterProcess(OutputConnectable<? super Event> node) {
		this.afterProcess_ = node;
	}
	
	public OutputConnectable<? super Event> getNodeConnectedToAfterProcess() {
		return afterProcess_;
	}

}
