/*
 * Implements the client operations over SFTP with JSch, and also acts as the session's UserInfo
 * callback, so it supplies the password and answers JSch's prompts. connect only records the host,
 * while login opens the session and an sftp channel. login must therefore run before any directory
 * or file call, because each of those goes through the shared sftp field. Listing and deletion
 * first read the current remote directory into lastPwd and work from that path.
 */
package com.selsavio.util.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class FTPTalkSFTPClient implements FTPTalkClient, UserInfo {
    private static final Logger trace = Logger.getLogger("trace");
    private JSch jsch = new JSch();
    @Nullable private String hostToConnect;
    private ChannelSftp sftp;
    @Nullable private Session session;
    private String passwordToUse;
    private String lastPwd;
    /**
     * The default of -1 makes login call the getSession overload without a port, so JSch uses the
     * standard SSH port.
     */
    private int port = -1;
    /**
     * Set to true by each login so that promptPassword accepts just one password prompt; later
     * prompts in that login are refused, so a wrong password is not retried.
     */
    private boolean firstPasswordPrompt;

    @Override
    public void connect(String host) throws FTPTalkException {
        // Only stored here; no network traffic happens until login.
        hostToConnect = host;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void disconnect() throws FTPTalkException {
        // Clears the stored host only; the SSH session stays open until logout.
        hostToConnect = null;
    }

    @Override
    public void changeDir(String dir) throws FTPTalkException {
        try {
            sftp.cd(dir);
        } catch (SftpException e) {
            throw new FTPTalkException(e);
        }
    }

    @Override
    public void logout() {
        // session is null until login has run, so logout must follow a login.
        session.disconnect();
    }

    /** This will initiate the connection at that point */
    @Override
    public LoginResult login(String username, String password) throws IOException, FTPTalkException {
        this.passwordToUse = password;
        session = null;
        firstPasswordPrompt = true;
        try {
            // Host keys are checked against the user's known hosts, the file OpenSSH reads.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            session = port == -1 ? jsch.getSession(username, hostToConnect) :
                            jsch.getSession(username, hostToConnect, port);

            session.setUserInfo(this);
            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp) channel;
            System.out.println("SFTP protocol version: " + sftp.version());
        } catch (JSchException e) {
            // Failures whose message mentions auth become an unsuccessful LoginResult carrying the
            // message; any other JSch failure, such as a refused host key, is thrown as an
            // FTPTalkException.
            if (e.getMessage().toLowerCase().contains("auth")) {
                LoginResult login = new LoginResult();
                login.success = false;
                login.errorMessage = e.getMessage();
                return login;
            }
            throw new FTPTalkException(e);
        }
        LoginResult login = new LoginResult();
        login.success = true;
        return login;
    }

    @Override
    public FTPFile[] listFiles() throws FTPTalkException {
        try {
            ArrayList<FTPFile> ftpFiles = new ArrayList<FTPFile>();
            // ls is given the path that pwd returns, so the listing shows the directory last
            // chosen with changeDir.
            updatePwd();
            Vector<ChannelSftp.LsEntry> list = sftp.ls(lastPwd);
            for (ChannelSftp.LsEntry lsEntry : list) {
                // Names starting with a dot are skipped, which also drops the . and .. entries.
                if (!lsEntry.getFilename().startsWith(".")) {
                    ftpFiles.add(toFTPFile(lsEntry));
                }
            }
            return ftpFiles.toArray(new FTPFile[0]);
        } catch (SftpException e) {
            throw new FTPTalkException(e);
        }
    }

    private void updatePwd() throws FTPTalkException {
        try {
            lastPwd = sftp.pwd();
            trace.debug("PWD: " + lastPwd);
        } catch (SftpException e) {
            throw new FTPTalkException(e);
        }
    }

    private FTPFile toFTPFile(ChannelSftp.LsEntry lsEntry) {
        FTPFile f = new FTPFile();
        f.setName(lsEntry.getFilename());
        // The directory test runs first; an entry that is neither a directory nor a link becomes a
        // plain file. Only the name and type are copied, so size and dates stay unset.
        if (lsEntry.getAttrs().isDir()) {
            f.setType(FTPFile.DIRECTORY_TYPE);
        } else if (lsEntry.getAttrs().isLink()) {
            f.setType(FTPFile.SYMBOLIC_LINK_TYPE);
        } else {
            f.setType(FTPFile.FILE_TYPE);
        }
        return f;
    }
    
    @Override
    public void downloadFileTo(FTPFile file, File destinationLocalFile) throws FTPTalkException {
        try {
            // The remote name is relative, so it resolves against the channel's current directory.
            sftp.get(file.getName(), destinationLocalFile.getAbsolutePath());
        } catch (SftpException e) {
            throw new FTPTalkException(e);
        }
    }

    @Override
    public void delete(FTPFile file) throws FTPTalkException {
        updatePwd();
        try {
            sftp.rm(lastPwd + "/" + file.getName());
        } catch (SftpException e) {
            throw new FTPTalkException(e);
        }
    }

    @Override
    public void enterLocalPassiveMode() {
        //Not needed for SFTP
    }

    @Override
    public String getPassphrase() {
        // No key passphrase is offered, and promptPassphrase refuses every request for one.
        return null;
    }

    @Override
    public String getPassword() {
        // JSch reads this password after promptPassword has accepted the prompt.
        return passwordToUse;
    }

    @Override
    public boolean promptPassword(String message) {
        if (firstPasswordPrompt) {
            firstPasswordPrompt = false;
            trace.debug("Accepting: " + message);
            return true;
        } else {
            trace.debug("Rejecting " + message);
            return false;
        }
    }

    @Override
    public boolean promptPassphrase(String message) {
        trace.debug("Rejecting: " + message);
        return false;
    }

    @Override
    public boolean promptYesNo(String message) {
        // Asked only about an unknown or changed host key, which is refused.
        trace.debug("Rejecting: " + message);
        return false;
    }

    @Override
    public void showMessage(String message) {
        trace.info(message);
    }

    public void uploadFile(File file, String destination) throws FTPTalkException {
        try {
            // destination is passed as given, so a relative path resolves against the current
            // remote directory.
            sftp.put(file.getAbsolutePath(), destination);
        } catch (SftpException e) {
            throw new FTPTalkException(e);
        }
    }
}
