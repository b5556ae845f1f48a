package com.ibm.osg.sample.jcsissl;

import com.dstc.security.keymanage.PKCS8EncryptedPrivateKey;
import com.dstc.security.keymanage.PKCS8Exception;
import com.dstc.security.pkibase.PathValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Exports a JCSI SSL SocketFactory class
 */
public class JCSISSLBundleActivator implements BundleActivator
{
    /**
     * Password that decrypts the PKCS#8 key in /key.file; it must match the one the key was
     * encrypted with.
     */
    private static final char[] keyPass = "KEY_PASSWORD_PLACEHOLDER".toCharArray();

    ServiceRegistration registration;

    BundleContext context;

    /**
     * see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start( BundleContext context ) throws Exception
    {
        this.context = context;

        // insert the DSTC provider to support PKCS8 and others
        addDSTCProvider();

        // create an instance of the ServerSocketFactory to register as a service
        SSLServerSocketFactory factory = createSocketFactory();

        // set the service properties
        Hashtable props = new Hashtable();
        props.put( "service.vendor", "ExampleVendor" ); //$NON-NLS-1$//$NON-NLS-2$
        props.put( "service.description", Messages.getString( "JCSI_SERVICE_DESC" ) ); //$NON-NLS-1$//$NON-NLS-2$

        // register the factory object as a service
        registration = context.registerService( sslServerSocketFactoryClass == null ? ( sslServerSocketFactoryClass = classForName( "javax.net.ssl.SSLServerSocketFactory" ) ).getName() : sslServerSocketFactoryClass.getName(), factory, props ); //$NON-NLS-1$
        System.out.println( Messages.getString( "JCSI_REG_SERVICE" ) ); //$NON-NLS-1$
    }

    /**
     * see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop( BundleContext context ) throws Exception
    {
        // de-register the factory service.
        registration.unregister();
        registration = null;
        System.out.println( Messages.getString( "JCSI_UNREG_SERVICE" ) ); //$NON-NLS-1$
        this.context = null;

    }

    private void addDSTCProvider()
    {
        try
        {
            Provider p = (Provider) Class.forName( "com.dstc.security.provider.DSTC" ).newInstance(); //$NON-NLS-1$
            // Positions are 1-based, so DSTC goes second and the first provider keeps priority.
            // Any failure is swallowed, so a missing provider shows up later as an IOException
            // from createSocketFactory.
            Security.insertProviderAt( p, 2 );
        }
        catch( Throwable t )
        {
            // Ignore any failure to load or install the provider
        }
    }

    private SSLServerSocketFactory createSocketFactory() throws IOException
    {
        try
        {
            X509Certificate[] cert = getCertificates();
            PrivateKey privKey = getPrivateKey();
            return com.dstc.security.ssl.SSLServerSocketFactory.getInstance( null, privKey, cert, (PathValidator) null, null );
        }
        catch( Exception e )
        {
            // Every failure, checked or not, becomes an IOException carrying only the original's
            // text; the cause is not attached.
            throw new IOException( e.toString() );
        }
    }

    private X509Certificate[] getCertificates() throws CertificateException, IOException
    {
        // The bundle must contain /cert.file; it may hold several certificates back to back.
        InputStream is = context.getBundle().getResource( "/cert.file" ).openStream(); //$NON-NLS-1$
        InputStream source = is;
        try
        {
            is = markableInputStream( is ); // create a markable InputStream if necessary
            Vector v = new Vector();
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" ); //$NON-NLS-1$
            // isEOF needs mark and reset, hence the markable stream; each pass parses one certificate
            // until no bytes remain.
            while( !isEOF( is ) )
            {
                X509Certificate cert = (X509Certificate) cf.generateCertificate( is );
                v.add( cert );
            }
            // convert the vector into an array
            X509Certificate[] certs = new X509Certificate[v.size()];
            v.toArray( certs );
            return certs;
        }
        finally
        {
            source.close();
        }
    }

    private PrivateKey getPrivateKey() throws PKCS8Exception, IOException
    {
        InputStream is = context.getBundle().getResource( "/key.file" ).openStream(); //$NON-NLS-1$
        try
        {
            PKCS8EncryptedPrivateKey pkcs8key = new PKCS8EncryptedPrivateKey( is );
            pkcs8key.decrypt( keyPass );
            return pkcs8key.getPrivateKey();
        }
        finally
        {
            is.close();
        }
    }

    // create and return a markable input stream
    static InputStream markableInputStream( InputStream is ) throws IOException
    {
        // Streams that already support mark pass through unchanged; others are read fully into
        // memory.
        if( is.markSupported() )
            return is;
        // create a ByteArrayOutputStream to read in the data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int size;
        // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
        while( ( size = is.read( b ) ) > 0 )
        {
            baos.write( b, 0, size );
        }
        // create and return a new ByteArrayInputStream
        return new ByteArrayInputStream( baos.toByteArray() );
    }

    // tests for EOF - uses mark to restore the offset
    static boolean isEOF( InputStream is ) throws IOException
    {
        // One byte of read-ahead is all that is consumed before reset, so a limit of 1 suffices.
        is.mark( 1 );
        if( is.read() < 0 )
            return true;
        is.reset();
        return false;
    }

    /**
     * Filled on the first start and reused on later starts.
     */
    static Class sslServerSocketFactoryClass;

    /*
     * Wrapper for Class.forName() that turns a missing class into an error
     *
     * @param  className
     * @return Class
     * @throws NoClassDefFoundError
     */
    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException cnfe )
        {
            // Rethrown as an Error so callers need not declare a checked exception.
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }
}
