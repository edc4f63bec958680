// Stand-in for the host platform's ScriptManager: runs Python (Jython) code. Each manager has its
// own Python system state, so modules added with addScriptModule (e.g. "system.report") are seen
// only by the scripts and functions of this manager.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;

public class ScriptManager {

    private static final Pattern FIRST_DEF = Pattern.compile("^def\\s+([A-Za-z_]\\w*)\\s*\\(", Pattern.MULTILINE);

    static {
        Properties props = new Properties();
        props.setProperty("python.import.site", "false");
        props.setProperty("python.cachedir.skip", "true");
        PySystemState.initialize(System.getProperties(), props, new String[0]);
    }

    private final PySystemState sys = new PySystemState();
    /** Top-level modules (e.g. "system"), put into the namespace of every script. */
    private final Map<String, PyObject> topModules = new ConcurrentHashMap<>();

    public ScriptManager() {
    }

    /**
     * Makes {@code module} reachable from scripts under the dotted name, e.g. "system.report". The
     * object's public methods are the functions; a method of the form (PyObject[] args, String[]
     * keywords) receives keyword arguments too.
     */
    public synchronized void addScriptModule(String dottedName, Object module, PropertiesFileDocProvider docs) {
        String[] parts = dottedName.split("\\.");
        PyObject value = Py.java2py(module);
        if (parts.length == 1) {
            topModules.put(dottedName, value);
            sys.modules.__setitem__(dottedName, value);
            return;
        }
        PyObject parent = topModules.computeIfAbsent(parts[0], this::newModule);
        String path = parts[0];
        for (int i = 1; i < parts.length - 1; i++) {
            path = path + "." + parts[i];
            PyObject child = parent.__findattr__(parts[i]);
            if (child == null) {
                child = newModule(path);
                parent.__setattr__(parts[i], child);
            }
            parent = child;
        }
        parent.__setattr__(parts[parts.length - 1], value);
    }

    private PyModule newModule(String dottedName) {
        PyModule module = new PyModule(dottedName, new PyStringMap());
        sys.modules.__setitem__(dottedName, module);
        return module;
    }

    /**
     * Runs {@code source} (which must define a function at the top level) in a fresh namespace and
     * returns its first top-level function.
     */
    public ScriptFunction compileFunction(String source) throws Exception {
        Matcher def = FIRST_DEF.matcher(source);
        if (!def.find()) {
            throw new IllegalArgumentException("The script defines no function");
        }
        String name = def.group(1);
        PyStringMap namespace = newNamespace();
        run(source, "<function " + name + ">", namespace);
        PyObject function = namespace.__finditem__(name);
        return args -> {
            PySystemState previous = Py.setSystemState(sys);
            try {
                return function.__call__(args);
            } finally {
                Py.setSystemState(previous);
            }
        };
    }

    /** Runs a whole script, e.g. a project's startup script; Python errors are thrown. */
    public void runScript(String source, String fileName) {
        run(source, fileName, newNamespace());
    }

    private PyStringMap newNamespace() {
        PyStringMap namespace = new PyStringMap();
        namespace.__setitem__("__name__", Py.newString("__main__"));
        topModules.forEach(namespace::__setitem__);
        return namespace;
    }

    private void run(String source, String fileName, PyStringMap namespace) {
        PySystemState previous = Py.setSystemState(sys);
        try {
            Py.runCode(Py.compile_flags(source.replace("\r\n", "\n"), fileName, CompileMode.exec, new CompilerFlags()),
                namespace, namespace);
        } finally {
            Py.setSystemState(previous);
        }
    }
}
