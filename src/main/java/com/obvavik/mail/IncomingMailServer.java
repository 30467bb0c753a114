package com.obvavik.mail;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Incoming SMTP server creating the handlers for the incoming emails.
 *
 * <p>This server includes TLS support when a key and certificate are configured.
 */
public final class IncomingMailServer implements MessageHandlerFactory {

  /**
   * General logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailServer.class);

  /**
   * The single instance of this class.
   */
  private static final IncomingMailServer INSTANCE = new IncomingMailServer();

  /**
   * Internal key password used when loading the certificate.
   */
  private static final String INTERNAL_KEY_PASSWORD = "INTERNAL_KEY_PASSWORD_PLACEHOLDER";

  /**
   * The actual SMTP Server itself
   */
  private SMTPServer server = null;

  /**
   * Reason why the incoming mail server is disabled
   */
  private String disabledMessage = null;

  /**
   * Do not allow to create instances of this class
   */
  private IncomingMailServer() {
  }

  /**
   * @return the single instance of this class, which can be used to stop and start the server.
   */
  public static IncomingMailServer getInstance() {
    // Eagerly created singleton; start and stop always act on this one instance.
    return INSTANCE;
  }

  /**
   * @return the reason why the incoming mail server is disabled; returns null if it's not disabled.
   */
  public @Nullable String getDisabledMessage() {
    return this.disabledMessage;
  }

  /**
   * Start the incoming email server if enabled.
   *
   * <p>To control the incoming mail server, look at the global-properties.xml properties:
   * <ul>
   *   <li>Set to "false" <tt>mailServer</tt> prevents the server from starting.</li>
   *   <li>Set <tt>emailDomain</tt> to the domain used for all the groups emails.</li>
   *   <li>If using "pshosts" for the <tt>emailDomain</tt>, the <tt>webSiteAddress</tt> is used as the
   *   hostname of the server.</li>
   *   <li>If you wish to bind to a specific network adapter, set <tt>mailIp</tt> to its IP address.</li>
   *   <li>See below for the TLS settings.</li>
   * </ul>
   */
  public void start() {
    // Reset disabled message
    this.disabledMessage = null;

    // Do we start the incoming mail server?
    boolean enabled = !"false".equals(GlobalSettings.getString("mailServer", "true"));
    if (!enabled) {
      // Only the exact value "false" disables the server; a missing property defaults to "true".
      this.disabledMessage = "Incoming emails are disabled: the mailServer global property is set to false";
      LOGGER.info(this.disabledMessage);
      return;
    }

    // Basic parameters
    int port = GlobalSettings.getInt("mailPort", 25);
    String domain = GlobalSettings.get("emailDomain");
    String mailIp = GlobalSettings.get("mailIp");

    // TLS parameters
    String tlsKey = GlobalSettings.get("mailTlsKey");
    String tlsCertificate = GlobalSettings.get("mailTlsCertificate");
    // TLS is enforced only when the property is exactly "true".
    boolean tlsRequired = "true".equals(GlobalSettings.get("mailTlsRequired"));

    // Default domain
    if (Strings.isEmpty(domain)) {
      this.disabledMessage = "Incoming emails are disabled: the emailDomain global property is not set";
      LOGGER.info(this.disabledMessage);
      return;
    }

    // Detect the mail server to use
    String mailHostname = "pshosts".equals(domain) ? GlobalSettings.get("webSiteAddress") : domain;

    // Resolve the address to bind to
    InetAddress address = null;
    // With no mailIp, no bind address is set on the builder and the server's default binding is
    // used.
    if (!Strings.isEmpty(mailIp)) {
      try {
        address = InetAddress.getByName(mailIp);
      } catch (UnknownHostException ex) {
        this.disabledMessage = "Incoming emails are disabled: invalid mailIp global property: "+mailIp;
        LOGGER.error(this.disabledMessage, ex);
        return;
      }
    }

    // Build the server
    try {
      // A size limit of 0 is passed on to the SMTP library unchanged, and the server accepts at
      // most 20 connections and 20 recipients per message.
      SMTPServer.Builder builder = SMTPServer.port(port)
        .connectionTimeout(1, TimeUnit.MINUTES)
        .backlog(100)
        .maxMessageSize(0)
        .maxConnections(20)
        .maxRecipients(20)
        .messageHandlerFactory(this)
        .softwareName("ObvaVik")
        .serverThreadName("Incoming mail server")
        .hostName(mailHostname);
      if (address != null) {
        builder.bindAddress(address);
      }
      // TLS settings if all parameters are defined:
      if (!Strings.isEmpty(tlsKey) && !Strings.isEmpty(tlsCertificate)) {

        // Configure with an SSL context built from the PEM key and certificates
        builder.startTlsSocketFactory(loadSSLContext());

        // Enable the TLS support at all
        builder.enableTLS(true);

        // Lastly set to enforce it (if true)
        builder.requireTLS(tlsRequired);

      }
      this.server = builder.build();
    } catch (IOException ex) {
      this.disabledMessage = "Incoming emails are disabled: "+ex.getMessage();
      LOGGER.error(this.disabledMessage, ex);
      return;
    }

    // Start the server
    IncomingMailHandler.shutdown = false;
    this.server.start();
    LOGGER.info("Incoming mail server started successfully");
  }

  /**
   * Builds a TLS context whose key and trust material both come from the same in-memory keystore
   * built from the PEM files.
   */
  private SSLContext loadSSLContext() throws IOException {
    KeyStore ks = loadKeyStore();
    try {
      // Create and Initialize a Trust store from the keystore
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(ks);

      // Create and initialize a Key store from the keystore
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      // The password must match the one used to store the key entry in loadKeyStore.
      kmf.init(ks, INTERNAL_KEY_PASSWORD.toCharArray());

      // Use the Key Managers and Trust managers to create and initialize the SSL Context
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
      return sslContext;
    } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException ex) {
      throw new IOException("Unable to create key manager: "+ex.getMessage(), ex);
    }
  }

  /**
   * Builds a JKS keystore in memory holding each certificate plus the private key, with the whole
   * certificate list as its chain.
   */
  private KeyStore loadKeyStore() throws IOException {
    // Load the private key
    PrivateKey key = loadPrivateKey();

    // Load the certificates
    List<Certificate> certs = loadCertificates();

    // Generate the key store in memory using an internal private key password
    try {
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // Loading with null gives an empty keystore instead of reading one from a stream.
      keyStore.load(null, null);
      for (int i = 0; i < certs.size(); i++) {
        keyStore.setCertificateEntry("cert_"+i, certs.get(i));
      }
      // The certificates are used in file order as the key's chain, so the PEM file should list
      // the server certificate first.
      keyStore.setKeyEntry("client-key", key, INTERNAL_KEY_PASSWORD.toCharArray(), certs.toArray(new Certificate[certs.size()]));
      return keyStore;
    } catch (GeneralSecurityException ex) {
      throw new IOException("Cannot build keystore: "+ex.getMessage(), ex);
    }
  }

  /**
   * Only the first PEM object is read; both PKCS#8 keys and key pairs are accepted.
   */
  private static PrivateKey loadPrivateKey() throws IOException {
    try (InputStream is = new FileInputStream(GlobalSettings.getString("mailTlsKey", ""))) {
      PEMParser pr = new PEMParser(new InputStreamReader(is));
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

      Object o = pr.readObject();
      if (o instanceof PrivateKeyInfo) {
        return converter.getPrivateKey((PrivateKeyInfo)o);
      } else if (o instanceof PEMKeyPair) {
        return converter.getKeyPair((PEMKeyPair)o).getPrivate();
      } else {
        // An empty file makes readObject return null, so o.getClass() then throws a
        // NullPointerException instead of this message.
        throw new IOException("Private key format not supported: "+o.getClass().getName());
      }
    }
  }

  private static List<Certificate> loadCertificates() throws IOException {
    // open PEM file
    try (InputStream is = new FileInputStream(GlobalSettings.getString("mailTlsCertificate", ""))) {
      List<Certificate> certs = new ArrayList<>();
      PEMParser pr = new PEMParser(new InputStreamReader(is));
      JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
      Object o;
      // Every object in the file must be a certificate; one non-certificate entry fails the whole
      // load.
      while ((o = pr.readObject()) != null) {
        if (o instanceof X509CertificateHolder) {
          certs.add(converter.getCertificate((X509CertificateHolder)o));
        } else {
          throw new IOException("Certificates must be in X509 format");
        }
      }
      return certs;
    } catch (CertificateException ex) {
      throw new IOException("Unable to load private key:"+ex.getMessage(), ex);
    }
  }

  /**
   * Stops the incoming mail server
   */
  public void stop() {
    // Prevent the server from processing emails until it shuts down completely
    IncomingMailHandler.shutdown = true;
    if (this.server != null) {
      this.server.stop();
      LOGGER.info("Incoming mail server stopped");
    }
  }

  @Override
  public MessageHandler create(MessageContext ctx) {
    return new IncomingMailHandler();
  }
}
