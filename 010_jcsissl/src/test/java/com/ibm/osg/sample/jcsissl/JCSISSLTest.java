/*
 * Starts the JCSI stub and the 010_jcsissl bundle, takes the SSLServerSocketFactory service the
 * bundle registers, and proves a TLS round trip through a server socket made by that factory. The
 * client trusts only the certificate read from the bundle's /cert.file, so a successful handshake
 * shows that the server presents that certificate. A background thread accepts one connection and
 * sends back the received byte plus one; the main thread sends 41 and expects 42. Stopping the
 * bundle must then withdraw the service and print the unregistered message.
 */
package com.ibm.osg.sample.jcsissl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** The SSLServerSocketFactory service made from the bundle's /cert.file and /key.file. */
public class JCSISSLTest {

    @Test
    public void factoryServiceAcceptsTlsConnections() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            smf.start("stubs/jcsi");
            Bundle bundle = smf.start("010_jcsissl");
            assertTrue(smf.output(), smf.output().contains("JCSI SSL server socket factory service registered"));
            BundleContext ctx = smf.context();
            ServiceReference ref = ctx.getServiceReference(SSLServerSocketFactory.class.getName());
            assertEquals("ExampleVendor", ref.getProperty("service.vendor"));
            SSLServerSocketFactory factory = (SSLServerSocketFactory) ctx.getService(ref);

            Certificate cert;
            try (InputStream in = bundle.getResource("/cert.file").openStream()) {
                cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            // An in-memory keystore, created empty by load(null, null), that holds only the server
            // certificate as a trust anchor.
            KeyStore trusted = KeyStore.getInstance("JKS");
            trusted.load(null, null);
            trusted.setCertificateEntry("server", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate of its own.
            client.init(null, tmf.getTrustManagers(), null);

            // Port 0 lets the system pick a free port; the backlog is 1 and the socket is bound to
            // loopback.
            try (ServerSocket server = factory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // The accept runs on its own thread because the client's connect and handshake
                // below need the server side answering at the same time.
                Thread accept = new Thread(() -> {
                    try (Socket s = server.accept()) {
                        // The byte read is 41, so 42 goes back; the TLS handshake completes during
                        // these first reads.
                        s.getOutputStream().write(s.getInputStream().read() + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                accept.start();
                try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                    s.getOutputStream().write(41);
                    assertEquals(42, s.getInputStream().read());
                    // The first entry of the peer chain is the server's own certificate, which
                    // must equal the one loaded from /cert.file.
                    assertEquals(cert, s.getSession().getPeerCertificates()[0]);
                }
                // Waits for the server thread to finish before the server socket is closed.
                accept.join();
            }

            bundle.stop();
            assertTrue(smf.output(), smf.output().contains("JCSI SSL server socket factory service unregistered"));
            assertNull(ctx.getServiceReference(SSLServerSocketFactory.class.getName()));
        } finally {
            smf.shutdown();
        }
    }
}
