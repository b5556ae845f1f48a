/*
 * Satisfies the JspCompilationContext interface without holding any state, for callers that need a
 * context object but no real compilation. Every getter returns null or false, except
 * getMappedJSPEncoding, which hands back its argument unchanged. Every setter discards its value,
 * so nothing set here can be read back later. Anything that relies on a compiler, class loader,
 * reader, writer or resource from this context will get null.
 */
package com.ibm.osg.wab;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.jasper.JasperException;
import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.JspReader;
import org.apache.jasper.compiler.ServletWriter;

/**
 * Stubbed out Compilation context.
 */
class StubCompilationContext implements JspCompilationContext
{
    public org.apache.jasper.compiler.Compiler createCompiler() throws JasperException
    {
        return null;
    }

    public ClassLoader getClassLoader()
    {
        return null;
    }

    public String getClassPath()
    {
        return null;
    }

    public String getContentType()
    {
        return null;
    }

    /**
     * Returning the argument means any encoding passed in is used as-is, with no mapping applied.
     */
    public String getMappedJSPEncoding(String encoding)
    {
        return encoding;
    }

    public String getJavacOutputDir()
    {
        return null;
    }

    public String getJspFile()
    {
        return null;
    }

    public Options getOptions()
    {
        return null;
    }

    public String getOutputDir()
    {
        return null;
    }

    public JspReader getReader()
    {
        return null;
    }

    public String getRealPath(String path)
    {
        return null;
    }

    public URL getResource(String path) throws MalformedURLException
    {
        return null;
    }

    public InputStream getResourceAsStream(String path)
    {
        return null;
    }

    public String getServletClassName()
    {
        return null;
    }

    public String getServletJavaFileName()
    {
        return null;
    }

    public String getServletPackageName()
    {
        return null;
    }

    public String[] getTldLocation(String uri) throws JasperException
    {
        return null;
    }

    public ServletWriter getWriter()
    {
        return null;
    }

    public boolean isErrorPage()
    {
        return false;
    }

    public boolean keepGenerated()
    {
        return false;
    }

    public String resolveRelativeUri(String s)
    {
        return null;
    }

    /**
     * Setters are no-ops, so getContentType still returns null after this call.
     */
    public void setContentType(String ct)
    {
    }

    public void setErrorPage(boolean flag)
    {
    }

    public void setReader(JspReader r)
    {
    }

    public void setServletClassName(String name)
    {
    }

    public void setServletJavaFileName(String name)
    {
    }

    public void setServletPackageName(String name)
    {
    }

    public void setWriter(ServletWriter w)
    {
    }
}
