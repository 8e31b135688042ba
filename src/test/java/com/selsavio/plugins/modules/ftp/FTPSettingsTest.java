package com.selsavio.plugins.modules.ftp;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The upload address of the FTP export, made from the settings of the FTP settings dialog, whose
 * host field holds the scheme (ftp:// by default, or sftp://).
 */
public class FTPSettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void uploadUrlKeepsTheSchemeOfTheHostSetting() throws Exception {
		FTPSettings.setFTPdata("shipper", "secret", "ftp://127.0.0.1", "2121", "out");
		assertEquals("ftp://shipper:secret@127.0.0.1:2121/out/orders.csv;type=i",
				FTPSettings.getUploadURL("orders.csv").toString());

		FTPSettings.setFTPdata("shipper", "secret", "sftp://127.0.0.1", "", "out");
		assertEquals("sftp://shipper:secret@127.0.0.1/out/orders.csv", FTPSettings.getUploadURL("orders.csv").toString());
	}
}
