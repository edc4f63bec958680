// Stand-in for the report engine's shell class: its package names the engine's preferences node.
package com.garvozo.rm;

public class Shell {
}
