// Stand-in for the legacy editor's application class; its package names the legacy editor's preferences.
package com.reportmill;

public class Shell {
}
