// Stand-in for the report engine's marker of shapes whose children the designer's tree does not list.
package com.garvozo.rm.nav;

public interface Unexpandable {
}
