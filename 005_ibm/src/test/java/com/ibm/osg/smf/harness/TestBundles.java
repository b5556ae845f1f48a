package com.ibm.osg.smf.harness;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Builds the test bundles of src/test/bundles/&lt;name&gt; (in the module whose tests run) at run
 * time, so that their classes stay off the test class path: MANIFEST.MF is the manifest, .java files are compiled (against
 * the test class path and the classes of the bundles named as dependencies), other files are
 * copied, and a folder whose name ends in ".jar" becomes a jar inside the bundle.
 */
public class TestBundles {
    static final File SOURCES = new File("src/test/bundles");

    static final File OUT = new File("target/test-bundles");

    /** Builds the bundle; returns its jar. */
    public static File build(String name, String... dependencies) throws IOException {
        File dir = new File(SOURCES, name);
        File jar = new File(OUT, name + ".jar");
        OUT.mkdirs();
        try (OutputStream out = new FileOutputStream(jar);
             JarOutputStream jout = new JarOutputStream(out, new Manifest(new FileInputStream(new File(dir, "MANIFEST.MF"))))) {
            pack(dir, compile(name, dir, dependencies), jout, dependencies);
        }
        return jar;
    }

    /** Compiles the .java files below dir (not inside nested jar folders); returns the classes folder. */
    static File compile(String name, File dir, String... dependencies) throws IOException {
        File classes = new File(OUT, name + ".classes/" + dir.getName());
        List<String> sources = new ArrayList<>();
        collect(dir, sources);
        if (sources.isEmpty())
            return classes;
        classes.mkdirs();
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (String dependency : dependencies)
            cp.append(File.pathSeparator).append(new File(OUT, dependency + ".classes/" + dependency));
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", classes.getPath(), "-cp", cp.toString()));
        args.addAll(sources);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IOException("compiling " + dir + " failed");
        return classes;
    }

    static void collect(File dir, List<String> sources) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory() && !f.getName().endsWith(".jar"))
                collect(f, sources);
            else if (f.getName().endsWith(".java"))
                sources.add(f.getPath());
        }
    }

    /** Adds the classes and the other files of dir; nested jar folders become jars. */
    static void pack(File dir, File classes, JarOutputStream jout, String... dependencies) throws IOException {
        add(classes, "", jout, false);
        add(dir, "", jout, true);
        addNested(dir, "", jout, dependencies);
    }

    static void addNested(File dir, String prefix, JarOutputStream jout, String... dependencies) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory() && f.getName().endsWith(".jar")) {
                File nested = File.createTempFile("nested", ".jar");
                try (JarOutputStream nout = new JarOutputStream(new FileOutputStream(nested))) {
                    pack(f, compile(dir.getName(), f, dependencies), nout, dependencies);
                }
                jout.putNextEntry(new JarEntry(prefix + f.getName()));
                jout.write(Files.readAllBytes(nested.toPath()));
                nested.delete();
            } else if (f.isDirectory()) {
                addNested(f, prefix + f.getName() + "/", jout, dependencies);
            }
        }
    }

    /** Adds the files below dir; for sources, all but .java, MANIFEST.MF and nested jar folders. */
    static void add(File dir, String prefix, JarOutputStream jout, boolean sources) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                if (!(sources && f.getName().endsWith(".jar")))
                    add(f, name + "/", jout, sources);
            } else if (!sources || !(name.endsWith(".java") || name.equals("MANIFEST.MF"))) {
                jout.putNextEntry(new JarEntry(name));
                jout.write(Files.readAllBytes(f.toPath()));
            }
        }
    }
}
