package buycomserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A stand-in for Buy.com's seller FTP server, as the program's Buy.com module uses it, on
 * 127.0.0.1, served by Apache FtpServer. One seller logs in to a folder that holds the Orders
 * folder (the order files that the program downloads) and the Fulfillment folder. Each file
 * uploaded to Fulfillment (tab-separated shipment lines under a header: receipt-id,
 * receipt-item-id, quantity, tracking-type, tracking-number, Ship-date) is answered with a file
 * of the same name, .resp for .txt, in Fulfillment/Archive: one line an item, item id, TAB,
 * status, TAB, message. A line with a tracking number is accepted (status 1), one without is
 * refused (status 0).
 * Usage: {@code java -cp "target/classes:$(cat target/classpath.txt)" buycomserver.BuyComFtpServer
 * PORT USER PASSWORD FOLDER}; the program connects to the Buy.com account's FTP URL at port 21.
 */
public class BuyComFtpServer extends DefaultFtplet {

	private static final String FULFILLMENT = "/Fulfillment/";

	public static void main(String[] args) throws FtpException {
		if (args.length != 4) {
			System.err.println("usage: BuyComFtpServer PORT USER PASSWORD FOLDER");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("Buy.com stand-in: FTP URL 127.0.0.1, port " + args[0]);
	}

	/** Starts the server at the port with one seller, whose folder is home. */
	public static FtpServer start(int port, String user, String password, File home) throws FtpException {
		new File(home, "Orders").mkdirs();
		new File(home, "Fulfillment/Archive").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser seller = new BaseUser();
		seller.setName(user);
		seller.setPassword(password);
		seller.setHomeDirectory(home.getPath());
		seller.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(seller);
		factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("buycom", new BuyComFtpServer())));
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@Override
	public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
		FtpFile file = session.getFileSystemView().getFile(request.getArgument());
		String path = file.getAbsolutePath();
		if (!path.startsWith(FULFILLMENT) || path.indexOf('/', FULFILLMENT.length()) >= 0)
			return FtpletResult.DEFAULT;
		File home = new File(session.getUser().getHomeDirectory());
		List<String> lines = Files.readAllLines(new File(home, path).toPath(), StandardCharsets.UTF_8);
		StringBuilder answer = new StringBuilder();
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			if (line.trim().isEmpty())
				continue;
			String[] columns = line.split("\t", -1);
			String item = columns.length > 1 ? columns[1] : columns[0];
			if (columns.length > 4 && !columns[4].trim().isEmpty())
				answer.append(item).append("\t1\tAccepted\n");
			else
				answer.append(item).append("\t0\tNo tracking number.\n");
		}
		String name = file.getName().replace(".txt", ".resp");
		Files.write(new File(home, "Fulfillment/Archive/" + name).toPath(), answer.toString().getBytes(StandardCharsets.UTF_8));
		return FtpletResult.DEFAULT;
	}
}
