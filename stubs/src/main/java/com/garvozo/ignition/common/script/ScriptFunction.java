// Stand-in for the host platform's ScriptFunction: a compiled Python function.
package com.garvozo.ignition.common.script;

import org.python.core.PyObject;

public interface ScriptFunction {

    PyObject invoke(PyObject... args) throws Exception;
}
