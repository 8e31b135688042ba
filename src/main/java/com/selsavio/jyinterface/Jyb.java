/*
 * Lazily builds one shared embedded Jython interpreter and the Python helper objects reached
 * through it. The constructor configures and creates the interpreter, then imports and
 * instantiates the Python Util class into the static Util field, so Util is null until getInstance
 * has run; OrderUtil waits for the first getOrderUtil call. Each step's time is logged via
 * CoreUtil.multiTock.
 */
package com.selsavio.jyinterface;

import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class Jyb {

    @NotNull
    private final PythonInterpreter interpreter;
    private static Jyb instance;
    public static PyUtil Util;
    private static PyOrderUtil OrderUtil;
    private PyObject utilClass;

    private static final boolean ACCESS_PRIVATE = false;

    public static Properties getDefaultProperties() {
        Properties props = new Properties();
        props.setProperty("python.cachedir", Native.getWriteableDataFolder());
        // Path entries are joined by the platform separator: a jar appended straight onto the
        // application path, lib/python and src_python under that path, then the same two folders
        // relative to the working directory.
        props.setProperty("python.path",
                ApplicationProvider.getInstance().getApplication().getPath() + "readyshipper.jar"
                        + File.pathSeparator + ApplicationProvider.getInstance().getApplication().getPath() + "/lib/python/" + File.pathSeparator + ApplicationProvider.getInstance().getApplication().getPath() + "/src_python/"
                        + File.pathSeparator
                        + "lib/python/" + File.pathSeparator + "src_python/");
        return props;
    }

    private Jyb() {

        long t = System.currentTimeMillis();
        // Runtime settings must be applied before the first PythonInterpreter is created; the
        // defaults are merged with the system properties, and the single argument becomes
        // sys.argv.
        PythonInterpreter.initialize(System.getProperties(), getDefaultProperties(),
                new String[]{"jython"});

        this.interpreter = new PythonInterpreter();

        CoreUtil.multiTock(t, "PythonInterpreter.initialize");
        t = System.currentTimeMillis();
        initUtil();
        CoreUtil.multiTock(t, "initUtil");
    }

    public PyOrderUtil getOrderUtil() {
        if (OrderUtil == null) {
            long t = System.currentTimeMillis();
            // The Python object must convert to PyOrderUtil; if __tojava__ can't convert it, the
            // cast throws.
            OrderUtil = (PyOrderUtil) findClass("OrderUtil").__call__().__tojava__(PyOrderUtil.class);
            CoreUtil.multiTock(t, "Initialize OrderUtil");

        }
        return OrderUtil;
    }

    private void initUtil() {
        utilClass = findClass("Util");
        PyObject r = utilClass.__call__();
        Util = (PyUtil) r.__tojava__(PyUtil.class);
    }

    public static PythonInterpreter getInterpreter() {
        return getInstance().interpreter;
    }

    @NotNull
    public static synchronized Jyb getInstance() {
        if (instance == null)
            instance = new Jyb();


        return instance;
    }

    public PyObject findClass(String pyClass) {
        // Imports a class from the module of the same name, e.g. findClass("Util") runs "from Util
        // import Util" and returns that binding.
        interpreter.exec(String.format("from %s import %s", pyClass, pyClass));
        return interpreter.get(pyClass);
    }
}
