// Stand-in for the host platform's PropertiesFileDocProvider: the documentation source of a
// script module's functions. The stand-in host shows no script documentation, so it holds nothing.
package com.garvozo.ignition.common.script.hints;

public class PropertiesFileDocProvider {

    public PropertiesFileDocProvider() {
    }
}
