// Stand-in for the host platform's Path: a path made of string components.
package com.garvozo.ignition.common;

public interface Path {

    String getLastPathComponent();
}
